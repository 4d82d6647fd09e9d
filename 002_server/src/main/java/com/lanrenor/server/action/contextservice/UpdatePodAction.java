/*
 * Updates an existing POD through the context service, identified by its POD id, with an optional
 * customer id, tags and field sets. doAction gets an UpdatePodUtil from newUtil, calls its service
 * method with actionData, and passes the result to populateElementData. That method writes the
 * returned pod id as element data and traces it. Unlike AddPodAction, it sets no session data.
 */
package com.lanrenor.server.action.contextservice;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.action.contextservice.util.ContextServiceResult;
import com.lanrenor.server.action.contextservice.util.UpdatePodUtil;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;

public class UpdatePodAction extends ActionElementBase implements LanrenorElement, ContextService {
	private static final String CLASS_NAME = "UpdatePodAction.";
	private static final String ELEMENT_NAME = "POD_Update";
	private static final String ELEMENT_DESCRIPTION = "This action element invokes the Cloud context REST service URL for particular POD. The response will be stored as element data.";
	
	//Setting constants
	public static final String POD_ID = "podId";
	private static final String POD_ID_DISPLAY_NAME = "POD ID";
	public static final String CUSTOMER_ID = "customerId";
	private static final String CUSTOMER_ID_DISPLAY_NAME = "Customer ID";
	public static final String TAGS = "tags";
	private static final String TAGS_DISPLAY_NAME = "Tags";
	public static final String FIELD_SETS = "fieldsets";
	static final String FIELD_SETS_DISPLAY_NAME = "Field Sets";
	
	//Tool tips
	private static final String POD_REF_TOOLTIP = "POD ID of POD to be updated.";
	private static final String CUSTOMER_ID_TOOLTIP = "Optional Customer ID if it needs to be updated.";
	private static final String TAGS_TOOLTIP = "A comma separated list of tags to be associated with the POD.";
	private static final String FIELD_SETS_TOOLTIP = "A comma separated list of field sets.";
			
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getDescription() {
		return ELEMENT_DESCRIPTION;
	}

	@Override
	public String getDisplayFolderName() {
		// Same literal as ContextService.ELEMENT_FOLDER, written out here, so a change to that
		// constant does not reach this element.
		return "Cisco\\Context Service";
	}

	@Override
	public Setting[] getSettings() throws ElementException {
		// Four STRING settings. Only podId has the first flag true, and the customerId tooltip
		// calls that field optional.
		Setting[] result = new Setting[4];
		
		result[0] = new Setting(POD_ID, POD_ID_DISPLAY_NAME, POD_REF_TOOLTIP, true, true, true, Setting.STRING);
		result[1] = new Setting(CUSTOMER_ID, CUSTOMER_ID_DISPLAY_NAME, CUSTOMER_ID_TOOLTIP, false, true, true, Setting.STRING);
		result[2] = new Setting(TAGS, TAGS_DISPLAY_NAME, TAGS_TOOLTIP, false, true, true, Setting.STRING);
		result[3] = new Setting(FIELD_SETS, FIELD_SETS_DISPLAY_NAME, FIELD_SETS_TOOLTIP, false, true, true, Setting.STRING);
	
		return result;
	}

	@Override
	public ElementData[] getElementData() throws ElementException {
		// Declares only pod_id, the one key populateElementData writes.
		return new ElementData[] {
				new ElementData(ELEMENT_DATA_POD_ID, "This is actual response received from "
						+ "the Create POD REST endpoint.") };
	}

	@Override
	public void doAction(String name, ActionElementData actionData) throws Exception {
			// An exception from service propagates, and no element data is written.
			UpdatePodUtil util = newUtil(actionData);
			populateElementData(actionData, util.service(actionData));
	}
	
	/**
	 * The argument is not used; each call returns a new UpdatePodUtil, and being package-private
	 * lets same-package code swap it.
	 */
	UpdatePodUtil newUtil(ActionElementData actionData){
		return new UpdatePodUtil();
	}
	
	private void populateElementData(ActionElementData actionData, ContextServiceResult result) throws ElementException{
		final String METHOD_NAME = CLASS_NAME + "populateElementData(): ";
		
		// An empty pod id is skipped as element data. The trace below still runs and logs the id,
		// even when it is empty.
		if (!result.getPodId().isEmpty()){
			actionData.setElementData(ELEMENT_DATA_POD_ID, result.getPodId());
		}
		
		if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
			SvcMgrUtil.getSvcMgr().trace("MESSAGE",   METHOD_NAME + "Pod id :" + result.getPodId());
		}
	}
}
