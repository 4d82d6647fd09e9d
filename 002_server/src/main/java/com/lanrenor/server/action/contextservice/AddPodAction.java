/*
 * Creates a POD through the context service and exposes the new POD's id to the call flow. The
 * getter methods describe the element to its host: its name, its folder, three string settings and
 * a single element-data key. doAction gets an AddPodUtil from newUtil and hands actionData to its
 * service method. It then passes the returned ContextServiceResult to populateElementData, which
 * writes pod_id as element data and PodId as session data.
 */
package com.lanrenor.server.action.contextservice;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.action.contextservice.util.AddPodUtil;
import com.lanrenor.server.action.contextservice.util.BaseUtil;
import com.lanrenor.server.action.contextservice.util.ContextServiceResult;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;

public class AddPodAction extends ActionElementBase implements LanrenorElement, ContextService {
	private static final String CLASS_NAME = "AddPodAction.";
	static final String ELEMENT_NAME = "POD_Add";
	static final String ELEMENT_DESCRIPTION = "This action element invokes the Cloud context REST service URL for creating POD for a"
			+ "particular customer. The response will be stored as element data.";
	
	//Setting constants
	public static final String CUSTOMER_ID = "customerId";
	static final String CUSTOMER_ID_DISPLAY_NAME = "Customer ID";
	public static final String TAGS = "tags";
	static final String TAGS_DISPLAY_NAME = "Tags";
	public static final String FIELD_SETS = "fieldsets";
	static final String FIELD_SETS_DISPLAY_NAME = "Field Sets";
	
	//Tool tips
	private static final String CUSTOMER_REF_TOOLTIP = "Optional Customer ID setting while invoking Cloud context API " 
			+ "for creating POD.";
	private static final String TAGS_TOOLTIP 		 = "A comma separated list of tags to be associated with the POD." ;
	private static final String FIELD_SETS_TOOLTIP   = "A comma separated list of field sets.";
		
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getDisplayFolderName() {
		return ContextService.ELEMENT_FOLDER;
	}

	@Override
	public String getDescription() {
		return ELEMENT_DESCRIPTION;
	}

	@Override
	public Setting[] getSettings() throws ElementException {
	
		// The three settings are all STRING and differ only in the first flag, which is true for
		// fieldsets and false for customerId and tags.
		Setting[] result = new Setting[3];
		
		result[0] = new Setting(CUSTOMER_ID, CUSTOMER_ID_DISPLAY_NAME, CUSTOMER_REF_TOOLTIP, false, true, true, Setting.STRING);
		result[1] = new Setting(TAGS, TAGS_DISPLAY_NAME, TAGS_TOOLTIP, false, true, true, Setting.STRING);
		result[2] = new Setting(FIELD_SETS, FIELD_SETS_DISPLAY_NAME, FIELD_SETS_TOOLTIP, true, true, true, Setting.STRING);
	
		return result;
	}

	@Override
	public ElementData[] getElementData() throws ElementException {
		return new ElementData[] {
				new ElementData(ELEMENT_DATA_POD_ID, "This is actual response received from "
						+ "the Create POD REST endpoint.") };
	}

	@Override
	public void doAction(String name, ActionElementData actionData) throws Exception {
			// If service throws, the exception leaves doAction before populateElementData runs, so
			// no element or session data is written.
			BaseUtil util = newUtil(actionData);
			populateElementData(actionData, util.service(actionData));
	}
	
	/**
	 * The argument is not used. Each call returns a new AddPodUtil, so calls share no util state,
	 * and being package-private lets same-package code supply another BaseUtil.
	 */
	BaseUtil newUtil(ActionElementData actionData){
		return new AddPodUtil();
	}
	
	private void populateElementData(ActionElementData actionData, ContextServiceResult result) throws LanrenorException{
		final String METHOD_NAME = CLASS_NAME + "populateElementData(): ";
		
		// An empty pod id is not written as element data, so pod_id stays unset. The PodId session
		// entry below is still written, even when the id is empty.
		if (!result.getPodId().isEmpty()){
			actionData.setElementData(ELEMENT_DATA_POD_ID, result.getPodId());
		}
		
		// Checking willTrace first skips building the trace string when level-1 tracing is off.
		if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
			SvcMgrUtil.getSvcMgr().trace("MESSAGE",   METHOD_NAME + "Pod Id :" + result.getPodId());
		}
		//also setting the PodId in the session data
		actionData.setSessionData("PodId", result.getPodId());
		
		// This runs after both writes, so the traced toString of actionData already includes them.
		if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
			SvcMgrUtil.getSvcMgr().trace("MESSAGE",   "Action data  :" + actionData.toString());
		}
	}
}
