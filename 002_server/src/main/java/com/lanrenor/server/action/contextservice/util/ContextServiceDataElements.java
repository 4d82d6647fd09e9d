/*
 * Shared string keys for context service data elements, in one group for pod fields and one for
 * customer fields; the class holds only these names and no logic.
 */
package com.lanrenor.server.action.contextservice.util;

public class ContextServiceDataElements 
{
	/**
	 * {@summary This class contains the tenant defined elements which is used throughout the implementation of CS SDK (Context service).
	 *}
	 */
	public static final String DATA_ELEMENT_POD_CONTEXT_NOTES = "Context_Notes";
	public static final String DATA_ELEMENT_POD_CONTEXT_POD_SOURCE_CUST_NAME = "Context_POD_Source_Cust_Name";
	public static final String DATA_ELEMENT_POD_CONTEXT_POD_SOURCE_EMAIL = "Context_POD_Source_Email";
	/**
	 * Same text as the key AddPodUtil uses when it stores the caller's number from the ANI, so the
	 * two must stay identical for a configured value to override the ANI.
	 */
	public static final String DATA_ELEMENT_POD_CONTEXT_POD_SOURCE_PHONE = "Context_POD_Source_Phone";
	public static final String DATA_ELEMENT_POD_CONTEXT_POD_ACTIVITY_LINK = "Context_POD_Activity_Link";
	
	/**
	 * Customer group keys; as public constants they are read by name and must match the stored
	 * data keys exactly, including case.
	 */
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_FIRST_NAME = "Context_First_Name";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_LAST_NAME = "Context_Last_Name";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_STREET_ADDRESS_1 = "Context_Street_Address_1";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_STREET_ADDRESS_2 = "Context_Street_Address_2";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_CITY = "Context_City";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_STATE = "Context_State";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_ZIP = "Context_ZIP";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_COUNTRY = "Context_Country";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_HOME_PHONE = "Context_Home_Phone";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_MOBILE_PHONE = "Context_Mobile_Phone";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_HOME_EMAIL = "Context_Home_Email";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_WORK_EMAIL = "Context_Work_Email";
	public static final String DATA_ELEMENT_CUSTOMER_CONTEXT_CUSTOMER_EXTERNAL_ID = "Context_Customer_External_ID";
}
