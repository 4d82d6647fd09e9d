package com.lanrenor.server.action.alert;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.xml.ActionElementConfig;
import com.cisco.ccbu.infra.serviceability.LogMsg;
import com.cisco.cvp.serviceability.CVPLogMessages;

/**
 * This is an Lanrenor action element that generates an SNMP/Syslog alert when this element is visited.
 */
public class AlertAction extends ActionElementBase implements LanrenorElement {

    /**
     * Name of this element: "Alert"
     */
    public static final String ALERT_ELEMENT_NAME = "Alert";

    /**
     * Describes the purpose of this action element: "This action element generates SNMP/Syslog alerts based on settings whenever it is visited."
     */
    public static final String ALERT_ELEMENT_DESCRIPTION = "This action element generates SNMP/Syslog alerts based on settings whenever it is visited.";

    /**
     * Name of the folder in which to display this element on the Lanrenor Builder palette:
     * "Notification"
     */
    public static final String ALERT_ELEMENT_FOLDER = "Notification";

    /**
     * Key for the SNMP setting: "SNMP"
     */
    public static final String SNMP = "SNMP";

    /**
     * Key for the Syslog setting: "Syslog"
     */
    public static final String SYSLOG = "Syslog";

    /**
     * Key for the Message setting: "Message"
     */
    public static final String MESSAGE = "Message";

    /**
     * Tool tip for the SNMP setting: "This setting specifies whether SNMP 
     * alert should be generated or not."
     */
    private static final String SNMP_TOOLTIP = "This setting specifies whether SNMP alert should be generated or not.";

    /**
     * Tool tip for the Syslog setting: "This setting specifies whether syslog
     * alert should be generated or not."
     */
    private static final String SYSLOG_TOOLTIP = "This setting specifies whether syslog alert should be generated or not.";

    /**
     * Tool tip for the Message setting: 
     * "This setting specifies the alert message."
     */
    private static final String MESSAGE_TOOLTIP = "This setting specifies the alert message.";

    /**
     * Delimiter in the message.
     */
    private static final String DELIMITER = ":";

    public String getElementName() {
        return ALERT_ELEMENT_NAME;
    }

    public String getDescription() {
        return ALERT_ELEMENT_DESCRIPTION;
    }

    public String getDisplayFolderName() {
        return ALERT_ELEMENT_FOLDER;
    }

    public Setting[] getSettings() throws ElementException {
        Setting[] settingArray = new Setting[3];

        // Defaults are stored as text and read back through Boolean.valueOf in doAction, so they
        // must stay "true" or "false".
        settingArray[0] = new Setting(SNMP, SNMP, SNMP_TOOLTIP, true, true, false, Setting.BOOLEAN);
        settingArray[0].setDefaultValue("true");

        settingArray[1] = new Setting(SYSLOG, SYSLOG, SYSLOG_TOOLTIP, true, true, false, Setting.BOOLEAN);
        settingArray[1].setDefaultValue("false");

        settingArray[2] = new Setting(MESSAGE, MESSAGE, MESSAGE_TOOLTIP, true, true, true, Setting.STRING);
        // With the empty default the alert text is just the application name and the delimiter,
        // e.g. "Billing:".
        settingArray[2].setDefaultValue("");

        return settingArray;
    }

    public ElementData[] getElementData() throws ElementException {
        return new ElementData[0];
    }

    /**
     * 
     * This method will be called each time this action element is visited.  This method is used to perform the logic of the action element, which
     * consists of raising an alert with the application name and the configured message.
     * 
     * @param id a String representing the element ID of this action element.
     * @param actionData the ActionElementData class for this action element that developers can use to perform the logic of this action element.
     * @throws LanrenorException if the settings cannot be read or the alert cannot be raised
     * 
     * @see ActionElementData
     * 
     */
    public void doAction(String id, ActionElementData actionData) throws LanrenorException {
        ActionElementConfig config = actionData.getActionElementConfig();
        // Boolean.valueOf yields true only for "true", ignoring case; a missing or any other value
        // means false, so an unset SNMP setting sends nothing to SNMP.
        boolean sendToSNMP = Boolean.valueOf(config.getSettingValue(SNMP, actionData)).booleanValue();
        boolean sendToSyslog = Boolean.valueOf(config.getSettingValue(SYSLOG, actionData)).booleanValue();
        // The alert text is application name, colon, message: application "Billing" with message
        // "DB down" gives "Billing:DB down". StringBuffer appends a null message as the text
        // "null".
        StringBuffer messageBuffer = new StringBuffer(actionData.getApplicationName());
        messageBuffer.append(DELIMITER);
        messageBuffer.append(config.getSettingValue(MESSAGE, actionData));        
        // The log message chosen from the two flags decides where the alert goes; the combined
        // text is its only argument.
        SvcMgrUtil.getSvcMgr().alert(getLogMessage(sendToSNMP, sendToSyslog), new Object[] { messageBuffer.toString() });
    }

    /**
     * Maps each of the four flag combinations to its own predefined message. With both flags false
     * a message is still returned, so an alert call is made on every visit.
     */
    private LogMsg getLogMessage(boolean sendToSNMP, boolean sendToSysLog) {

        LogMsg msg = null;
        if (sendToSNMP && sendToSysLog) {
            msg = CVPLogMessages.VXML_SERVER_ALERT_ELEMENT_MSG_01;
        } else if (sendToSNMP && !sendToSysLog) {
            msg = CVPLogMessages.VXML_SERVER_ALERT_ELEMENT_MSG_02;
        } else if (!sendToSNMP && sendToSysLog) {
            msg = CVPLogMessages.VXML_SERVER_ALERT_ELEMENT_MSG_03;
        } else {
            msg = CVPLogMessages.VXML_SERVER_ALERT_ELEMENT_MSG_04;
        }
        return msg;
    }    
}
