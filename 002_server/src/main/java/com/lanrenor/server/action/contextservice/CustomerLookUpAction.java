/*
 * Searches the context service for customers and copies the outcome into element data. The
 * settings are a name/value table of query parameters and an AND/OR operator. getElementData
 * declares sixteen keys: customer id, count, search JSON and thirteen context_* fields. doAction
 * gets a CustomerLookupUtil from newUtil and calls its service method with actionData.
 * populateElementData writes the count, the customer id and the JSON, then hands each returned
 * DataElement to setElementData, which maps it to its context_* key. This element writes element
 * data only, never session data.
 */
package com.lanrenor.server.action.contextservice;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.action.contextservice.util.ContextServiceResult;
import com.lanrenor.server.action.contextservice.util.CustomerLookupUtil;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;
import com.cisco.thunderhead.DataElement;

import java.util.Iterator;
import java.util.Set;

public class CustomerLookUpAction extends ActionElementBase implements LanrenorElement, ContextService{
	private static final String CLASS_NAME = "CustomerLookUpAction.";
	
	//ELEMENT_NAME Constants
	static final String ELEMENT_NAME = "Customer_Lookup";
	static final String ELEMENT_DESCRIPTION = "This action element invokes the Context Service for searching customers based "
			+ "on the query parameters. The response will be stored as element data.";

	//Setting constants
	public static final String QUERY_PARAMETER = "QueryParameters";
	static final String QUERY_PARAMETER_DISPLAY_NAME = "Query Parameters";
	/**
	 * Used as both the setting name and its display name in getSettings.
	 */
	public static final String OPERATOR = "Operator";
	
	//Tool tips
	private static final String QUERY_PARAMETER_TOOLTIP = "Mandatory field to insert query parameters.";
	private static final String OPERATOR_TOOLTIP 		= "Optional field to select operations like AND or OR to be performed "
			+ "on the query parameters.";

	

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
	
		// Only two settings. Their flags and types differ, so they cannot share one constructor
		// pattern.
		Setting[] result = new Setting[2];
		
		// NAME_VALUE_TABLE lets the designer enter query parameters as name/value pairs. The first
		// flag is true here, and the tooltip calls the field mandatory.
		result[0] = new Setting(QUERY_PARAMETER, QUERY_PARAMETER_DISPLAY_NAME, QUERY_PARAMETER_TOOLTIP, true, true, true, Setting.NAME_VALUE_TABLE);
		// Unlike the query setting, this one takes a fixed list of exactly two choices and has its
		// third flag false.
		result[1] = new Setting(OPERATOR, OPERATOR, OPERATOR_TOOLTIP, false, true, false, new String[] { "AND", "OR" });
		result[1].setDefaultValue("AND");
		
		return result;
	}

	@Override
	public ElementData[] getElementData() throws ElementException {
		// populateElementData writes the first three keys on every run. Each context_* key is
		// written only when the result carries a DataElement with the matching key.
		return new ElementData[] {
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_ID, "This is the Customer ID of the first customer returned for the search criteria."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_COUNT, "The count of customers returned for the search criteria."),
				new ElementData(ContextService.ELEMENT_DATA_SEARCH_RESULT_AS_JSON, "This is the result in JSON format for the list of customers returned for the search criteria."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_FIRST_NAME, "This is the Context_First_Name data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_LAST_NAME, "This is the Context_Last_Name data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_STREET_ADDRESS_1, "This is the Context_Street_Address_1 data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_STREET_ADDRESS_2, "This is the Context_Street_Address_2 data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_CITY, "This is the Context_City data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_STATE, "This is the Context_State data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_ZIP, "This is the Context_ZIP data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_COUNTRY, "This is the Context_Country data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_HOME_PHONE, "This is the Context_Home_Phone data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_MOBILE_PHONE, "This is the Context_Mobile_Phone data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_HOME_EMAIL, "This is the Context_Home_Email data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_WORK_EMAIL, "This is the Context_Work_Email data element associated with the Customer."),
				new ElementData(ContextService.ELEMENT_DATA_CUSTOMER_CONTEXT_CUSTOMER_EXTERNAL_ID, "This is the Context_Customer_External_ID data element associated with the Customer."),
				};
	}

	@Override
	public void doAction(String name, ActionElementData actionData) throws Exception {
		// newUtil is the package-private hook that picks the util. An exception from service
		// propagates, and nothing is written.
		CustomerLookupUtil util = newUtil(actionData);
		populateElementData(actionData, util.service(actionData));
	}

	/**
	 * The argument is not used; a new CustomerLookupUtil is created for every call.
	 */
	CustomerLookupUtil newUtil(ActionElementData actionData) {
		return new CustomerLookupUtil();
	}
	
	//this method is used to populate all details retrieved from Context Service in the element data and session
	private void populateElementData(ActionElementData actionData, ContextServiceResult result) throws Exception{
		final String METHOD_NAME = CLASS_NAME + "extractElementSettings(): ";
		
		// String.valueOf turns the count into text, so an empty search is written as "0". These
		// first three writes happen even for an empty result, unlike the POD elements, which skip
		// empty values.
		actionData.setElementData(ELEMENT_DATA_CUSTOMER_COUNT, String.valueOf(result.getCustomerCount()));
		// The willTrace guard avoids building the trace arguments when level-1 tracing is off.
		if (SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.trace(METHOD_NAME + "Customer Count : ", ELEMENT_DATA_CUSTOMER_COUNT, String.valueOf(result.getCustomerCount()));
		
		// Per the declared description, this is the id of the first customer returned.
		actionData.setElementData(ELEMENT_DATA_CUSTOMER_ID, result.getCustomerId());
		if (SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.trace("Customer ID : ", ELEMENT_DATA_CUSTOMER_ID, result.getCustomerId());
		
		actionData.setElementData(ELEMENT_DATA_SEARCH_RESULT_AS_JSON, result.getSearchResultAsJson());
		if (SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.trace("Search Result as json :  ", ELEMENT_DATA_SEARCH_RESULT_AS_JSON, result.getSearchResultAsJson());
		
		// Each DataElement is mapped on its own, so elements with unlisted keys simply add
		// nothing.
		Set<DataElement> dataElements = result.getDataElementSet();
		Iterator<DataElement> dataIter = dataElements.iterator();
		while(dataIter.hasNext()){
			DataElement elemData = dataIter.next();
			setElementData(actionData, elemData);
		}
	}

	/**
	 * Matches the key exactly and case-sensitively, then writes the value's toString under the
	 * mapped element-data name. For example, key "Context_City" with value "Austin" sets
	 * context_city to "Austin", while "context_city" matches no case. Keys without a case fall
	 * through with no effect. Switching on a null String throws NullPointerException.
	 */
	private void setElementData(ActionElementData actionData, DataElement elemData) throws ElementException {
		switch (elemData.getDataKey()) {
		case "Context_First_Name":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_FIRST_NAME, elemData.getDataValue().toString());
			break;
		case "Context_Last_Name":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_LAST_NAME, elemData.getDataValue().toString());
			break;
		case "Context_Street_Address_1":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_STREET_ADDRESS_1, elemData.getDataValue().toString());
			break;
		case "Context_Street_Address_2":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_STREET_ADDRESS_2, elemData.getDataValue().toString());
			break;
		case "Context_City":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_CITY, elemData.getDataValue().toString());
			break;
		case "Context_State":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_STATE, elemData.getDataValue().toString());
			break;
		case "Context_ZIP":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_ZIP, elemData.getDataValue().toString());
			break;
		case "Context_Country":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_COUNTRY, elemData.getDataValue().toString());
			break;
		case "Context_Home_Phone":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_HOME_PHONE, elemData.getDataValue().toString());
			break;
		case "Context_Mobile_Phone":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_MOBILE_PHONE, elemData.getDataValue().toString());
			break;
		case "Context_Home_Email":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_HOME_EMAIL, elemData.getDataValue().toString());
			break;
		case "Context_Work_Email":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_WORK_EMAIL, elemData.getDataValue().toString());
			break;
		// This is the last mapping. A new customer field needs a case here, a key constant in
		// ContextService and an entry in getElementData.
		case "Context_Customer_External_ID":
			actionData.setElementData(ELEMENT_DATA_CUSTOMER_CONTEXT_CUSTOMER_EXTERNAL_ID, elemData.getDataValue().toString());
			break;
		}
		
	}
}
