/*
 * Stand-in for the outside serviceability message catalogue (no registry serves it): the
 * message ids the callers log with. Each pattern is its first argument.
 */
package com.cisco.cvp.serviceability;

import com.cisco.ccbu.infra.serviceability.LogMsg;

public class CVPLogMessages
{
	public static final LogMsg VXML_INFO = new LogMsg("VXML_INFO", "{0}");
	public static final LogMsg VXML_NOTICE = new LogMsg("VXML_NOTICE", "{0}");
	public static final LogMsg VXML_ALERT = new LogMsg("VXML_ALERT", "{0}");
	public static final LogMsg VXML_CALL_ERROR = new LogMsg("VXML_CALL_ERROR", "{0}");
	public static final LogMsg VXML_SERVER_ALERT = new LogMsg("VXML_SERVER_ALERT", "{0}");
	public static final LogMsg VXML_SERVER_ALERT_ELEMENT_MSG_01 = new LogMsg("VXML_SERVER_ALERT_ELEMENT_MSG_01", "{0}");
	public static final LogMsg VXML_SERVER_ALERT_ELEMENT_MSG_02 = new LogMsg("VXML_SERVER_ALERT_ELEMENT_MSG_02", "{0}");
	public static final LogMsg VXML_SERVER_ALERT_ELEMENT_MSG_03 = new LogMsg("VXML_SERVER_ALERT_ELEMENT_MSG_03", "{0}");
	public static final LogMsg VXML_SERVER_ALERT_ELEMENT_MSG_04 = new LogMsg("VXML_SERVER_ALERT_ELEMENT_MSG_04", "{0}");
}
