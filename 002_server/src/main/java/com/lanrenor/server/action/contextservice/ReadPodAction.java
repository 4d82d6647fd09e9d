/*
 * Reads a POD from the context service, found by a customer id or a POD id, and copies its fields
 * into element data. The two settings choose the id type (Customer or POD, default Customer) and
 * give the id string. doAction gets a ReadPodUtil from newUtil and calls its service method with
 * actionData. populateElementData then writes each value only when present: the pod id, the search
 * JSON, five context fields taken from DataElements, the media type, the state and the tag names.
 * No session data is written.
 */
package com.lanrenor.server.action.contextservice;

import com.lanrenor.server.action.contextservice.util.ContextServiceResult;
import com.lanrenor.server.action.contextservice.util.ReadPodUtil;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;
import com.cisco.thunderhead.DataElement;
import com.cisco.thunderhead.tag.Tag;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ReadPodAction extends ActionElementBase implements LanrenorElement, ContextService{

	//ELEMENT_NAME Constants
	static final String ELEMENT_NAME = "POD_Read";
	static final String ELEMENT_DESCRIPTION = "This action element reads POD from the context service based on the given customer ID.";
		
	//Setting constants
	public static final String SETTING_ID_TYPE = "IDType";
	static final String SETTING_ID_TYPE_DISPLAY_NAME = "ID Type";
	public static final String SETTING_ID = "ID";
	static final String SETTING_ID_DISPLAY_NAME = "ID";
	
	//Tool tips
	private static final String ID_TYPE_TOOLTIP	= "Mandatory field to select the type of ID to be used";
	private static final String ID_TOOLTIP = "Mandatory field to enter Customer ID or POD ID.";
	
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
	
		// Both settings have the first flag true, and both tooltips call them mandatory. The id
		// type is a fixed two-choice list, and the id is free text.
		Setting[] result = new Setting[2];
		
		result[0] = new Setting(SETTING_ID_TYPE, SETTING_ID_TYPE_DISPLAY_NAME, ID_TYPE_TOOLTIP, true, true, false, new String[] { "Customer", "POD" });
		result[0].setDefaultValue("Customer");
		result[1] = new Setting(SETTING_ID, SETTING_ID_DISPLAY_NAME, ID_TOOLTIP, true, true, true, Setting.STRING);
	
		return result;
	}

	@Override
	public ElementData[] getElementData() throws ElementException {
		// Each of these ten keys may be left unset, because populateElementData skips empty or
		// absent values.
		return new ElementData[] {
				new ElementData(ContextService.ELEMENT_DATA_POD_ID, "This is the pod_id associated with the POD."),
				new ElementData(ContextService.ELEMENT_DATA_SEARCH_RESULT_AS_JSON, "This is the search result received from the context service endpoint in JSON format."),
				new ElementData(ContextService.ELEMENT_DATA_POD_CONTEXT_NOTES, "This is the Context_Notes data element associated with the POD."),
				new ElementData(ContextService.ELEMENT_DATA_POD_CONTEXT_POD_SOURCE_CUST_NAME, "This is the Context_POD_Source_Cust_Name data element associated with the POD."),
				new ElementData(ContextService.ELEMENT_DATA_POD_CONTEXT_POD_SOURCE_EMAIL, "This is the Context_POD_Source_Email data element associated with the POD."),
				new ElementData(ContextService.ELEMENT_DATA_POD_CONTEXT_POD_SOURCE_PHONE, "This is the Context_POD_Source_Phone data element associated with the POD."),
				new ElementData(ContextService.ELEMENT_DATA_POD_CONTEXT_POD_ACTIVITY_LINK, "This is the Context_POD_Activity_Link data element associated with the POD."),
				new ElementData(ContextService.ELEMENT_DATA_POD_TAGS, "This is the list of tags associated with the POD."),
				new ElementData(ContextService.ELEMENT_DATA_POD_MEDIA_TYPE, "This is the mediaType associated with the POD."),
				new ElementData(ContextService.ELEMENT_DATA_POD_STATE, "This is the state of the POD."),
				};
	}

	@Override
	public void doAction(String name, ActionElementData actionData) throws Exception {
		// Any exception from service propagates before any element data is written.
		ReadPodUtil util = newUtil(actionData);
		populateElementData(actionData, util.service(actionData));
	}
	
	/**
	 * The argument is not used; a new ReadPodUtil is created for every call.
	 */
	ReadPodUtil newUtil(ActionElementData actionData){
		return new ReadPodUtil();
	}
	
	private void populateElementData(ActionElementData actionData, ContextServiceResult result) throws ElementException{
	
		// Each scalar field is written only when it is non-empty, so a missing key means the
		// result had no value for it.
		if (!result.getPodId().isEmpty()){
			actionData.setElementData(ELEMENT_DATA_POD_ID, result.getPodId());
		}
		
		if (!result.getSearchResultAsJson().isEmpty()){
			actionData.setElementData(ELEMENT_DATA_SEARCH_RESULT_AS_JSON, result.getSearchResultAsJson());
		}
		
		Set<DataElement> dataElements = result.getDataElementSet();
		Iterator<DataElement> dataIter = dataElements.iterator();
		// Each element is tested against all five keys in separate if statements. The keys are
		// distinct, so at most one matches, and unlisted keys are ignored. For example, key
		// "Context_Notes" with value "callback" sets context_notes to "callback". The match is
		// exact and case-sensitive.
		while(dataIter.hasNext()){
			DataElement elemData = dataIter.next();
			
			if(elemData.getDataKey().equals("Context_Notes")){
				actionData.setElementData(ELEMENT_DATA_POD_CONTEXT_NOTES, elemData.getDataValue().toString());
			}
			
			if(elemData.getDataKey().equals("Context_POD_Source_Cust_Name")){
				actionData.setElementData(ELEMENT_DATA_POD_CONTEXT_POD_SOURCE_CUST_NAME, elemData.getDataValue().toString());
			}
			
			if(elemData.getDataKey().equals("Context_POD_Source_Email")){
				actionData.setElementData(ELEMENT_DATA_POD_CONTEXT_POD_SOURCE_EMAIL, elemData.getDataValue().toString());
			}
			
			if(elemData.getDataKey().equals("Context_POD_Source_Phone")){
				actionData.setElementData(ELEMENT_DATA_POD_CONTEXT_POD_SOURCE_PHONE, elemData.getDataValue().toString());
			}
			
			if(elemData.getDataKey().equals("Context_POD_Activity_Link")){
				actionData.setElementData(ELEMENT_DATA_POD_CONTEXT_POD_ACTIVITY_LINK, elemData.getDataValue().toString());
			}
		}
		
		// Media type and state follow the same skip-if-empty rule as the pod id.
		if (!result.getMediaType().isEmpty()){
			actionData.setElementData(ELEMENT_DATA_POD_MEDIA_TYPE, result.getMediaType());
		}
		
		if (!result.getState().isEmpty()){
			actionData.setElementData(ELEMENT_DATA_POD_STATE, result.getState());
		}
		
		// Tag names go into a HashSet, so duplicate names collapse and order is not kept. For
		// example, tags vip, vip and billing become the two-name set string "[vip, billing]" or
		// "[billing, vip]", from the standard collection toString.
		Set<Tag> tags = result.getTags();
		Set<String> tagsAsStrings = new HashSet<String>();
		for(Tag t: tags){
			tagsAsStrings.add(t.getName());
		}
		// When the POD has no tags, nothing is written, so the tags key stays unset rather than
		// "[]".
		if(tagsAsStrings.size() != 0){
			actionData.setElementData(ELEMENT_DATA_POD_TAGS, tagsAsStrings.toString());
		}	
	}
}
