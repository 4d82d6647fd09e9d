package com.lanrenor.server.action.context;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.xml.ActionElementConfig;

/**
 * This is an Lanrenor action element that can be used to modify context variables and remove session data values at runtime in a voice application.
 * <p>
 * This action element cannot be used to add new session data values to the application session.  To set session data values, use the <b>setSessionData</b> method 
 * of the ActionElementData class in the <b>doAction</b> method of an action element.
 */
public class ApplicationModifier extends ActionElementBase implements LanrenorElement {
    public String getElementName() {
        return "Application_Modifier";
    }

    public String getDisplayFolderName() {
        return "Context";
    }

    public String getDescription() {
        return "This is an Lanrenor action element that can be used to modify context variables and remove session data values at runtime in a voice application.";
    }

    public Setting[] getSettings() throws ElementException {
        Setting[] settingArray = new Setting[5];

        settingArray[0] = new Setting(
            "maintainer",
            "Maintainer",
            "The e-mail address of the voice application administrator. This value is set in a VoiceXML <meta> tag.",
            false,
            true,
            true,
            Setting.STRING);

        settingArray[1] = new Setting(
            "language",
            "Language",
            "The language identifier to specify in each VoiceXML document's \"xml:lang\" attribute. This value is set in the <vxml> tag.",
            false,
            true,
            true,
            Setting.STRING);

        settingArray[2] =
            new Setting(
                "encoding",
                "Encoding",
                "The encoding to use when creating VoiceXML documents. This value is set in the <xml> tag.",
                false,
                true,
                true,
                Setting.STRING);

        settingArray[3] = new Setting(
            "default_audio_path",
            "Default Audio Path",
            "A partial URI to a path containing the audio content for this voice application.",
            false,
            true,
            true,
            Setting.STRING);

        settingArray[4] = new Setting(
            "remove_session_data",
            "Session Data to Remove",
            "The names of session data values to remove from this voice application.",
            false,
            false,
            true,
            Setting.STRING);

        return settingArray;
    }

    public ElementData[] getElementData() throws ElementException {
        // Returns null rather than an empty array; this element creates no element data of its
        // own.
        return null;
    }

    /**
     * 
     * This method will be called each time this action element is visited.  This method is used to perform the logic of the action element, which
     * consists of modifying context variables and removing session data values.
     * 
     * @param id a String representing the element ID of this action element.
     * @param actionData the ActionElementData class for this action element that developers can use to perform the logic of this action element.
     * @throws LanrenorException if the settings cannot be read or applied
     * 
     * @see ActionElementData
     * 
     */
    public void doAction(String id, ActionElementData actionData) throws LanrenorException {
        // Each context setting below is applied only when present, so an absent setting leaves the
        // current value unchanged. Each value is read twice, once for the null check and once to
        // apply it.
        ActionElementConfig config = actionData.getActionElementConfig();

        // Maintainer
        if (config.getSettingValue("maintainer", actionData) != null) {
            actionData.setMaintainer(config.getSettingValue("maintainer", actionData));
        }

        // Language
        if (config.getSettingValue("language", actionData) != null) {
            actionData.setDocumentLanguage(config.getSettingValue("language", actionData));
        }

        // Encoding
        if (config.getSettingValue("encoding", actionData) != null) {
            actionData.setDocumentEncoding(config.getSettingValue("encoding", actionData));
        }

        // Default Audio
        if (config.getSettingValue("default_audio_path", actionData) != null) {
            actionData.setDefaultAudioPath(config.getSettingValue("default_audio_path", actionData));
        }

        // Session Data To Remove
        String[] session_variables = config.getSettingValues("remove_session_data", actionData);
        if (session_variables != null) {
            for (int i = 0; i < session_variables.length; i++) {
                // Passing null is how a session data value is removed. Names that do not exist are
                // passed the same way, and this element is not meant to add values.
                actionData.setSessionData(session_variables[i], null);
            }
        }
    }

}
