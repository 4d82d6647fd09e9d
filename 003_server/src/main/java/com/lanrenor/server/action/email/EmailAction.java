/*
 * Describes an action element that sends an email. It reports the element's name, description,
 * folder and eleven settings, and passes execution to EmailActionUtil.doAction. The setting keys
 * declared here are the same strings EmailActionUtil reads through its key constants, so renaming
 * a key on one side alone leaves that value unread.
 */
package com.lanrenor.server.action.email;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;

/**
 * This class is the VoiceElement object to the server for this element.
 */

public class EmailAction extends ActionElementBase implements LanrenorElement {

	public String getElementName() {
		return "Email";
	}

	public String getDescription() {
		return "This action element sends an email.";
	}

	public String getDisplayFolderName() {
		return "Notification";
	}

	/**
	 * Builds a new array on each call. Index order only sets the order in which the settings are
	 * listed. EmailActionUtil reads to, cc, bcc and attachment as multiple values and reads every
	 * other key as a single value.
	 */
	public Setting[] getSettings() throws ElementException {
		final Setting[] settingArray = new Setting[11];
		settingArray[0] = new Setting("jndiName", "JNDI Name", "The configured JNDI datasource for mail sessions under the java application server.",
				true, true, true, Setting.STRING);
		settingArray[1] = new Setting("to", "To", "The email address this message will be sent to.", false, false,
				true, Setting.STRING);
		// The value is a session data key, not an address. EmailActionUtil expects a ResultSetList
		// under that key and takes addresses from its first column.
		settingArray[2] = new Setting("toList", "To List", "The name of a session data variable holding a list of email addresses this message will be sent to.", false, true, true, Setting.STRING);
		settingArray[3] = new Setting("from", "From", "The email address this message will be sent from.", true, true, true, Setting.STRING);
		settingArray[4] = new Setting("cc", "Cc", "The email address this message will be cc'ed to.", false, false,
				true, Setting.STRING);
		settingArray[5] = new Setting("ccList", "Cc List", "The name of a session data variable holding a list of email addresses this message will be cc'ed to.", false, true, true, Setting.STRING);
		settingArray[6] = new Setting("bcc", "Bcc", "The email address this message will be bcc'ed to.", false, false,
				true, Setting.STRING);
		settingArray[7] = new Setting("bccList", "Bcc List", "The name of a session data variable holding a list of email addresses this message will be bcc'ed to.", false, true, true, Setting.STRING);
		settingArray[8] = new Setting("subject", "Subject", "Subject field of the email.", false, true, true, Setting.STRING);
		settingArray[9] = new Setting("attachment", "Attachment", "Full local path of the file to be attached.", false,
				false, true, Setting.STRING);
		settingArray[10] = new Setting("messageBody", "Message Body", "The message body of the email.", true, true, true, Setting.TEXT);
		return settingArray;
	}

	public ElementData[] getElementData() throws ElementException {
		return null;
	}

	/**
	 * A failed mail session lookup reaches the caller as LanrenorException, while send failures
	 * are only logged as warnings.
	 */
	public void doAction(String name, ActionElementData actionData) throws LanrenorException {
		EmailActionUtil.doAction(name, actionData);
	}
}
