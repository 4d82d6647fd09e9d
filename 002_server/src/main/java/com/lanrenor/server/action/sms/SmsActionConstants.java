/*
 * Holds the setting names, labels, tooltips, element data names, response tokens and URL fragments
 * used by the SMS action. It also keeps package-visible static fields that SmsAction fills from
 * the element settings on each call and then reads to build and send the request. Because those
 * fields are static, one set of values is shared by every SMS invocation in the class loader, and
 * SmsAction locks on its own class while writing them and building the URL.
 */
package com.lanrenor.server.action.sms;

/**
 * Class which stores constants used for SMS actions
 */
public class SmsActionConstants
{

	// Element name - SMS
	static final String ELEMENT_NAME = "SMS";

	// Description about SMS element
	static final String ELEMENT_DESCRIPTION = "This action element helps to send SMS.";

	static String ELEMENT_FOLDER = "Cisco";

	// Constants for element settings

	public static final String APPLICATIONNAME = "applicationName";
	static final String APPLICATIONNAME_DISPLAY_NAME = "Application Name";

	public static final String DESTINATION = "destination";
	static final String DESTINATION_DISPLAY_NAME = "Destination";

	public static final String MESSAGE = "message";
	static final String MESSAGE_DISPLAY_NAME = "Message";

	public static final String CONNECTTIMEOUT = "connectTimeOut";
	static final String CONNECTTIMEOUT_DISPLAY_NAME = "Connect Timeout";

	public static final String READTIMEOUT = "readTimeOut";
	static final String READTIMEOUT_DISPLAY_NAME = "Response Timeout";

	// Tooltips for all the settings of the action "SMS"

	static final String APPLICATIONNAME_TOOLTIP = "Application name for which the SMS have to be sent.";

	static final String DESTINATION_TOOLTIP = "Destination number to which the SMS have to be sent.";

	static final String MESSAGE_TOOLTIP = "Message(SMS) to be sent.";

	static final String CONNECTTIMEOUT_TOOLTIP = "The conenct timeout interval,in milliseconds.If null or 0, then an interval of infinity is declared.";

	static final String READTIMEOUT_TOOLTIP = "The read timeout interval,in milliseconds.If null or 0, then an interval of infinity is declared.";

	// Element data names
	static final String RESPONSE_CODE = "response_code";
	static final String SMS_SENT_STATUS = "sms_sent_status";

	// Values read from the element settings
	static String applicationName = "";
	static String destination = "";
	static String message = "";
	/**
	 * Milliseconds; the initial 1000 equals TIME_OUT, the default offered to the editor for both
	 * timeout settings.
	 */
	static int connectTimeOut = 1000;
	static int readTimeOut = 1000;

	final static String TIME_OUT = "1000";

	/**
	 * Used both as the status value written to element data and as the word parseResponse looks
	 * for in each part of the response body.
	 */
	final static String SMS_SENT_SUCCESS = "success";
	final static String SMS_SENT_FAILED = "failed";

	final static String DELIMITER_AMPERSAND = "&";
	final static String DELIMITER_EQUAL = "=";
	final static String DELIMITER_COLON = ":";
	final static String DELIMITER_SEMICOLON = ";";
	/**
	 * Both fragments start with an ampersand because frameUrl appends them after the API key to
	 * add further query parameters.
	 */
	final static String PARAM_NUMBER_TO_DIAL = "&numberToDial=";
	final static String PARAM_MESSAGE = "&msg=";

	final static String TRUE = "true";

	// getters
	public String getElementName()
	{
		return ELEMENT_NAME;
	}

	public String getDisplayFolderName()
	{
		return ELEMENT_FOLDER;
	}

	public String getDescription()
	{
		return ELEMENT_DESCRIPTION;
	}

	public static String getDestination()
	{
		return destination;
	}

	public static String getMessage()
	{
		return message;
	}

}
