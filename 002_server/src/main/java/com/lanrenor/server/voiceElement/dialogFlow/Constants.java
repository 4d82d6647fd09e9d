/*
 * Holds the shared string keys and descriptions under which the Dialogflow voice element publishes
 * element data and reads and writes session data. The `_NAME` and plain keys are the stored names,
 * and the `_DESC` strings are the matching help texts.
 */
package com.lanrenor.server.voiceElement.dialogFlow;

public class Constants {
	
	/**
	 * Describes the value stored under ED_CONFIDENCE_NAME. The element writes that value from the
	 * parsed response, or writes null when a turn carries no confidence.
	 */
	public static final String ED_CONFIDENCE_DESC = "The intent detection confidence. Values range from 0.0 (completely uncertain) to 1.0 (completely certain)";
	public static final String ED_LANGUAGE_DESC = "The language that was triggered during recognition";	
	public static final String ED_CONFIDENCE_NAME = "confidence";
	public static final String ED_LANGUAGE_NAME = "language_code";
	public static final String ED_SENTIMENT_SCORE = "sentiment_score";
	public static final String ED_JSON = "json";
	public static final String ED_ASR_JSON = "asr_json";
	public static final String ED_QUERY_TEXT = "query_text";
	public static final String ED_FULFILLMENT_TEXT = "fulfillment_text";
	public static final String ED_INTENT = "intent";
	public static final String ED_ACTION = "action";
	public static final String ED_ISCOMPLETE = "is_complete";
	public static final String ED_VALUE = "value";
	public static final String ED_ORIGINAL_VALUE = "original_value";
	public static final String ED_INPUT_TYPE = "input_type";
	public static final String ED_SENTIMENT_SCORE_DESC = "Sentiment score of the user input";
	public static final String ED_IS_ENDOF_SESSION = "is_endof_session";
	public static final String ED_IS_AGENT_HANDOFF = "is_agent_handoff";
	public static final String ED_PARAMETERS = "parameters";

	/**
	 * These two keys and ED_ERROR_CODE are not read or written by MDialogflowCx.
	 */
	public static final String ED_END_SESSION = "end_session";
	public static final String ED_AGENT_HANDOFF = "agent_handoff";

	public static final String ED_ERROR_CODE = "error_code";
	/**
	 * Also used as a suffix on the config id to form a session-data key, for example
	 * "default_config_Idcustom_event_name".
	 */
	public static final String ED_CUSTOM_EVENT_NAME = "custom_event_name";
	public static final String ED_CUSTOM_PAYLOAD = "custom_payload";
	public static final String ED_IS_CUSTOM_EXIT = "is_custom_exit"; 	
}
