/*
 * Holds the string constants shared by the context-service action elements: the display folder and
 * the keys under which they publish element data. Interface fields are implicitly public static
 * final, so the implementing classes use them without qualification, as AddPodAction does with
 * ELEMENT_DATA_POD_ID. The POD keys are written by AddPodAction, UpdatePodAction and
 * ReadPodAction, and the customer keys by CustomerLookUpAction. The getElementData arrays in those
 * classes must name the same constants for the designer to see the values they set.
 */
package com.lanrenor.server.action.contextservice;

/**
 *Created to use in common between all context service assets.
 */

public interface ContextService {
	/**
	 * Backslash-separated folder path returned by getDisplayFolderName. UpdatePodAction returns
	 * the same literal instead of this constant, so a change here does not reach it.
	 */
	static final String ELEMENT_FOLDER = "Cisco\\Context Service";
	
	//Element Data Constants
	static final String ELEMENT_DATA_POD_ID = "pod_id";
	/**
	 * This is the same string as the TAGS setting name in AddPodAction and UpdatePodAction. Here
	 * it is the element-data key under which ReadPodAction stores the tag names.
	 */
	static final String ELEMENT_DATA_POD_TAGS = "tags";
	static final String ELEMENT_DATA_POD_MEDIA_TYPE = "media_type";
	static final String ELEMENT_DATA_POD_STATE = "state";
	static final String ELEMENT_DATA_POD_CONTEXT_NOTES = "context_notes";
	static final String ELEMENT_DATA_POD_CONTEXT_POD_SOURCE_CUST_NAME = "context_pod_source_cust_name";
	static final String ELEMENT_DATA_POD_CONTEXT_POD_SOURCE_EMAIL = "context_pod_source_email";
	static final String ELEMENT_DATA_POD_CONTEXT_POD_SOURCE_PHONE = "context_pod_source_phone";
	static final String ELEMENT_DATA_POD_CONTEXT_POD_ACTIVITY_LINK = "context_pod_activity_link";
	/**
	 * From here to the end, the keys are filled by CustomerLookUpAction, and each context_* key
	 * comes from a returned DataElement with the matching key.
	 */
	static final String ELEMENT_DATA_CUSTOMER_ID = "customer_id";
	static final String ELEMENT_DATA_CUSTOMER_COUNT = "customer_count";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_FIRST_NAME = "context_first_name";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_LAST_NAME = "context_last_name";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_STREET_ADDRESS_1 = "context_street_address_1";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_STREET_ADDRESS_2 = "context_street_address_2";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_CITY = "context_city";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_STATE = "context_state";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_ZIP = "context_zip";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_COUNTRY = "context_country";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_HOME_PHONE = "context_home_phone";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_MOBILE_PHONE = "context_mobile_phone";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_HOME_EMAIL = "context_home_email";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_WORK_EMAIL = "context_work_email";
	static final String ELEMENT_DATA_CUSTOMER_CONTEXT_CUSTOMER_EXTERNAL_ID = "context_customer_external_id";
	/**
	 * Written by both CustomerLookUpAction and ReadPodAction. ReadPodAction skips it when the JSON
	 * is empty; CustomerLookUpAction always writes it.
	 */
	static final String ELEMENT_DATA_SEARCH_RESULT_AS_JSON = "search_result_as_json";
}
