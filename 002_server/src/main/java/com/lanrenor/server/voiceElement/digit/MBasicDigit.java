/*
 * Implements a digit-capture voice element. The metadata methods describe its settings, audio
 * groups, exit states and element data. addXmlBody runs at request time in two passes. On the
 * first pass there is no captured value, so it emits a form with a built-in digits field and
 * stores that field's complete name in scratch data; the form submits back to the element. On the
 * return pass it uses the stored name to read the caller's value from the request parameters,
 * records value and confidence element data, optionally plays the done audio group, and returns
 * "done". Request flags for max nomatch or max noinput end the element early. getAudioGroups calls
 * getSettings so the help prompt can depend on the inputmode setting.
 */
package com.lanrenor.server.voiceElement.digit;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.core.vfc.util.VProperty;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.AudioGroup;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.Dependency;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.ExitState;
import com.lanrenor.server.voiceElement.MiscVoiceElementUtil;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.voiceElement.VoiceElementBase;
import com.lanrenor.server.voiceElement.util.HelpPrompt;
import com.lanrenor.server.voiceElement.util.NoInputPrompt;
import com.lanrenor.server.voiceElement.util.NoMatchPrompt;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * The element keeps no instance state. Everything carried between the first and return passes goes
 * through scratch data and element data on the object passed to addXmlBody.
 */
public class MBasicDigit
    extends VoiceElementBase
    implements LanrenorElement
{
    /**
     * Form names are applied only when the preference defines a unique form name format; otherwise
     * the form keeps the name given to VForm.getNew.
     */
    protected static final String FORM_NAME = "digitForm";
    protected static final String DONE_FORM_NAME = "digitDoneForm";
    
    /**
     * Base name of the built-in field. After the parent form name is set, its complete form-item
     * name is what the VXML expressions use and what is saved in scratch.
     */
    private static final String FIELD_NAME = "digit_capture_fld";
    /**
     * Scratch key for the complete field name saved on the first pass. On the next pass its value
     * names the request parameter that holds the captured digits.
     */
    private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = 
                                                "the_main_field_name";
    
    /**
     * Fallback passed to addConfidenceProperty when digits_confidence_level has no value.
     */
    private static final String DEFAULT_CONFIDENCE = "0.4";
    /**
     * Used when noinput_timeout resolves to null; it matches the default given to the predefined
     * timeout setting in getSettings.
     */
    private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";
    /**
     * Default for dtmf_overlay_interval. That setting is only read when dtmf_overlay is true.
     */
    private static final String DEFAULT_OVERLAY_INTERVAL = "1000ms"; 

    public MBasicDigit()
    {
    }

    /**
    * This method returns a string specifiying the element name.
    *
    * @return       element name string
    *
    */
    public String getElementName()
    {
        return "Digits";
    }

    /**
    * This method returns a string specifiying the element's description.
    *
    * @return       element description string
    *
    */
    public String getDescription()
    {
        return "The Digit voice element captures a number (which can include " +
               "a decimal) entered digit-by-digit by the caller.";
    }

    /**
    * This method returns a string specifiying the display folder name.
    *
    * @return       display folder name string
    *
    */
    public String getDisplayFolderName()
    {
       return "Number Capture";
    }

    /**
    * This method returns a list of Settings used for the element.
    *
    * @return       setting array
    *
    */
    public Setting [] getSettings()
            throws ElementException
    {
        // Positions matter. Index 0 must stay the inputmode setting, because the dependencies
        // below and getAudioGroups read its real name through settingArray[0].
        Setting [] settingArray = new Setting[12];

        // predefined input mode and noinput timeout settings
        settingArray[0] = new Setting(Setting.INPUTMODE);
        settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT);

        // The two trailing arguments act as bounds: 0 as the minimum and null for no maximum. The
        // description gives 0 the meaning of unlimited noinput events.
        settingArray[2] = new Setting(
                "max_noinput_count",
                "Digits Max NoInput Count",
                "The maximum number of noinput events allowed during " +
                    "digits capture. Possible values: int >= 0. 0 = " +
                    "infinite noinputs. Default = 3.",
                    true, true, true,
                    new Integer(0), null);

        // Same bounds as max_noinput_count. Both counts are handed by name to NoMatchPrompt and
        // NoInputPrompt in addXmlBody.
        settingArray[3] = new Setting(
                "max_nomatch_count",
                "Digits Max NoMatch Count",
                "The maximum number of nomatch events allowed during " +
                    "digits capture. Possible values: int >= 0. 0 = " +
                    "infinite nomatches. Default = 3.",
                    true, true, true,
                    new Integer(0), null);
        
        // Float bounds restrict the threshold to the range 0.0 to 1.0.
        settingArray[4] = new Setting(
                "digits_confidence_level",
                "Digits Confidence Level",
                "The confidence level threshold to use during " +
                    "digits capture. Possible values: decimal " +
                    "(0.0 - 1.0). Default = 0.40.",
                    true, true, true,
                    new Float(0), new Float(1));

        // No default is set for min_digit or max_digit. addXmlBody throws an ElementException if
        // either is missing or not greater than zero.
        settingArray[5] = new Setting(
        		"min_digit", 
        		"Min Digits", 
        		"This is the minimum number of digits permitted by the voice element.", 
        		true, 
        		true, 
        		true, 
        		Setting.INT);

        settingArray[6] = new Setting(
        		"max_digit", 
        		"Max Digits", 
        		"This is the maximum number of digit permitted by the voice element.", 
        		true, 
        		true, 
        		true, 
        		Setting.INT);
        
        // Read in addXmlBody as a boolean, falling back to false, and applied to the field with
        // setModal.
        settingArray[7] = new Setting(
                "modal",
                "Disable Hotlinks",
                "Whether or not to disable all Hotlink elements and " +
                    "Local Hotlinks for the duration of this element.",
                    true, true, true,
                    Setting.BOOLEAN);
        
        // When true, addXmlBody stores the real value without logging and adds a masked
        // value_secureLogging entry.
        settingArray[8] = new Setting(
                "secure_logging",
                "Secure Logging",
                "Whether or not to enable logging of potentially sensitive " +
                    "data of the Digits element. If set to true, the element's " +
                    "potentially sensitive data will not log. " +
                    "Default = false.",
                    true, true, true,
                    Setting.BOOLEAN);
        
        // Lower bound is 1. addXmlBody also resets any configured value of zero or less to 1
        // before using it.
        settingArray[9] = new Setting(
                "maxnbest",
                "Maxnbest",
                "Specifies the maximum number of speech recognition " +
                    "results that can be generated per voice input. " +
                    "Possible values: int >= 1. Default = 1.",
                    true, true, true, 
                    Integer.valueOf(1), null);

        // Read only when inputmode is not "voice", and turned into a field property on the
        // generated digits field.
        settingArray[10] = new Setting(
                "dtmf_overlay",
                "DTMF Overlay",
                "Generates random DTMF Digits tone at random duration " +
                    "while DTMF recognition in progress",
             true, true, true,
                        Setting.BOOLEAN);
        
        settingArray[11] = new Setting(
                "dtmf_overlay_interval",
                "DTMF Overlay Interval",
                "Time Interval (in ms) between two DTMF tones generation " +
                    "(+-25% of mentioned duration, e.g. between " +
                    "750ms - 1250ms for 1000ms)",
                         true, true, true, Setting.STRING);
        
        // Defaults are given as strings. Indices 5 and 6, the digit limits, get none, so they must
        // be configured. "0.40" here and DEFAULT_CONFIDENCE "0.4" are the same value.
        settingArray[0].setDefaultValue("both");
        settingArray[1].setDefaultValue(DEFAULT_NOINPUT_TIMEOUT);
        settingArray[2].setDefaultValue("3");
        settingArray[3].setDefaultValue("3");
        settingArray[4].setDefaultValue("0.40");
        settingArray[7].setDefaultValue("false");
        settingArray[8].setDefaultValue("false");
        settingArray[9].setDefaultValue("1");
        
        settingArray[10].setDefaultValue("false");
        settingArray[11].setDefaultValue(DEFAULT_OVERLAY_INTERVAL);

        // establish dependencies
        Dependency d1 = 
            new Dependency(settingArray[0].getRealName(), "both", 
                           Dependency.EQUAL);

        Dependency d2 = 
            new Dependency(settingArray[0].getRealName(), "voice", 
                           Dependency.EQUAL);
        
        Dependency d3 = 
                new Dependency(settingArray[0].getRealName(), "dtmf", 
                               Dependency.EQUAL);

        Dependency [] depArray1 = {d1,d2};
        Dependency [] depArray2 = {d1,d3};

        settingArray[4].setDependencies(depArray1);
        settingArray[9].setDependencies(depArray1);
        settingArray[10].setDependencies(depArray2);
        
        // The overlay interval is only relevant when dtmf_overlay equals "true", so it depends on
        // setting 10 instead of on inputmode.
        Dependency d4 = 
                new Dependency(settingArray[10].getRealName(), "true", 
                               Dependency.EQUAL);
        
        Dependency [] depArray3 = {d4};
        
        settingArray[11].setDependencies(depArray3);
        
        return settingArray;
    }

    /**
    * This method returns a list of audio group names displayed in the GUI
    * to the Administrator and in the order shown.
    *
    * @return       string array
    *
    */
    public String [] getAudioGroupDisplayOrder()
    {
        // These names must equal the keys put into the map by getAudioGroups.
        String [] displayOrder = new String[2];

        displayOrder[0] = "Digits Capture";
        displayOrder[1] = "End";

        return displayOrder;
    }

    /**
    * This method returns a list of AudioGroups as a HashMap with the element.
    * The key value is the audio group name and the data is an array
    * of AudioGroups.
    *
    * @return       hashmap
    *
    */
    public HashMap getAudioGroups() 
            throws ElementException
    {
        HashMap audioGroups = new HashMap(2);

        // Only the initial group is built with both flags true. addXmlBody enforces it at runtime,
        // throwing when initial_audio_group is absent.
        AudioGroup [] digitsCaptureArray = new AudioGroup[4];

        digitsCaptureArray[0] = new AudioGroup(
                "initial_audio_group",
                "Digits Initial",
                "This audio group will be played on entry into the " +
                    "voice element.",
                    true, true);

        // Used by NoMatchPrompt in addXmlBody, together with max_nomatch_count.
        digitsCaptureArray[1] = new AudioGroup(
                "nomatch_audio_group",
                "Digits NoMatch",
                "This audio group will be played when the " +
                    "caller enters an invalid number.",
                    false, false);

        digitsCaptureArray[2] = new AudioGroup(
                "noinput_audio_group",
                "Digits NoInput",
                "This audio group will be played when the caller " +
                    "does not respond to the audio group to enter " +
                    "a digit value.",
                    false, false);
        
        // Only attached in addXmlBody when the configured help_audio_group list is non-empty.
        digitsCaptureArray[3] = new AudioGroup(
                "help_audio_group",
                "Digits Help",
                "This audio group will be played when the caller " +
                    "says 'help' after being prompted to enter a " +
                    "digit value.",
                    false, false);

        // Key matches displayOrder[0], so the GUI order lines up with the groups.
        audioGroups.put("Digits Capture", digitsCaptureArray);

        AudioGroup [] endArray = new AudioGroup[1];

        // The End group holds the done audio group. addXmlBody looks it up as done_audio_group on
        // the return pass.
        endArray[0] = new AudioGroup(AudioGroup.DONE);

        audioGroups.put("End", endArray);

        // The whole settings array is rebuilt only to read the real name of the inputmode setting
        // at index 0.
        Setting [] settingArray = getSettings();

        Dependency d1 = 
            new Dependency(settingArray[0].getRealName(), "both", 
                           Dependency.EQUAL);

        Dependency d2 = 
            new Dependency(settingArray[0].getRealName(), "voice", 
                           Dependency.EQUAL);

        Dependency [] depArray1 = {d1,d2};

        // set dependency on the help prompt
        digitsCaptureArray[3].setDependencies(depArray1);

        return audioGroups;
    }

    /**
    * This method returns a list of exit states which the element
    * supports.
    *
    * @return       exit state array
    *
    */
    public ExitState [] getExitStates() 
            throws ElementException
    {
        // Each exit state matches a string addXmlBody can return: "done", "max_nomatch" or
        // "max_noinput".
        ExitState [] exitStateArray = new ExitState[3];

        exitStateArray[0] = new ExitState(ExitState.DONE);
        exitStateArray[1] = new ExitState(ExitState.MAX_NOMATCH);
        exitStateArray[2] = new ExitState(ExitState.MAX_NOINPUT);

        return exitStateArray;
    }

    /**
     * This method returns the element data the element creates.
     *
     * @return              element data array
     *
     */
    public ElementData[] getElementData()
            throws ElementException
    {
        // Matches the value and value_confidence entries addXmlBody writes. That method also
        // writes confidence, and value_secureLogging when secure logging is on, recording their
        // names in the element_data_created list.
        ElementData [] elementDataArray = new ElementData[2];

        elementDataArray[0] = new ElementData(ElementData.VALUE);
        elementDataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
     
        return elementDataArray;
    }
    /**
    * This method generates and returns the specific VXML stub for the element
    * that will be inserted into the application's main VXML file.
    *
    * @param              vxml - VXML object for the page
    * @param              reqParameters - the parameters passed to the element,
    *                                     if submitting to itself in a loop.
    * @param              md - common object to retrieve element information
    * @return             String - "done", "max_nomatch", "max_noinput"
    *                              or null.
    * @exception          VException
    * @exception          ElementException
    *
    */
    public String addXmlBody(VMain vxml, 
                             Hashtable reqParameters, 
                             VoiceElementData md)
            throws VException, ElementException
    {
        VoiceElementConfig config = md.getVoiceElementConfig();
        VPreference pref = md.getPreference();
        
        // get the main field name that was submitted, if there is one
        String submittedMainFieldName = (String)md.getScratchData(
                                            SUBMIT_MAIN_FIELD_NAME_SCRATCH);
        
        // get the value contained in the main field
        String digitCaptureField = null;
        if (submittedMainFieldName != null)
        {
            digitCaptureField = (String)reqParameters.get(
                                                    submittedMainFieldName);
        }
        
        // confidence and completeNBestStr are the variables named in the submit added through
        // finalAction on the first pass.
        String confidence = (String)reqParameters.get("confidence");
        
        String completeNBestStr = (String)reqParameters.get("completeNBestStr");
        
        // Comma-separated names of element data created earlier. Null becomes "" so the emptiness
        // test and the StringBuffer below both work.
        String elementDataCreated = md.getElementData(
                md.getCurrentElement(), "element_data_created");
        if (elementDataCreated == null)
        {
            elementDataCreated = "";
        }

        // set the noinput timeout property
        VProperty prop = vxml.getProperties();
        
        // The timeout property is added on every pass, before the exit checks below, so it is
        // present even when the element leaves early.
        String timeout = config.getSettingValue("noinput_timeout", md);
        if (timeout == null)
        {
            prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
        }
        else
        {
            prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
        }

        // check for max nomatches/max noinputs
        if (reqParameters.get("maxNoMatch") != null)
        {
            return "max_nomatch";
        }
        
        if (reqParameters.get("maxNoInput") != null)
        {
            return "max_noinput";
        }
        
        // turnOnLogging is always the opposite of secureLogging. It controls logging of the raw
        // value and of the parsed n-best data.
        boolean secureLogging = config.getBooleanSettingValue("secure_logging",
                                                              false, md);
        boolean turnOnLogging = true;
        if (secureLogging)
        {
            //Disabling logging of potentially sensitive data.
            turnOnLogging = false;
        }

        // First pass, or a re-entry with neither a captured value nor an n-best string: build the
        // capture form and wait for the submit.
        if ((digitCaptureField == null) && (completeNBestStr == null))
        {
            // clean up the element_data_created list if previous element data
            // elements were created back in the link page
            if (!"".equals(elementDataCreated))
            {
                VoiceElementUtil.removePriorElementData(md, elementDataCreated);
                elementDataCreated = "";
            }
    
            VForm form = VForm.getNew(pref, "start");
            if (form.getUniqueFormNameFormat() != null)
            {
                form.setName(FORM_NAME);
            }
    
            VBuiltInField field = null;
    
            String minStr = config.getSettingValue("min_digit", md);
            String maxStr = config.getSettingValue("max_digit",md);
            
    		// A missing setting fails here. A present but non-positive one, such as min_digit "0",
    		// fails at the next check. A non-numeric value makes parseInt throw
    		// NumberFormatException.
    		if (minStr == null || maxStr == null)
    		{
    			throw new ElementException("max_digit and min_digit cannot be zero or null for "
    					+ md.getCurrentElement() + ".");
    		}
    
            int minDigit = Integer.parseInt(minStr);
            int maxDigit = Integer.parseInt(maxStr);
    
    		if (minDigit <= 0 || maxDigit <= 0)
    		{
    			throw new ElementException("max_digit and min_digit value should be greater than zero for "
    					+ md.getCurrentElement() + ".");
    		}
    
            // set the digit vxml info
            String inputmode = config.getSettingValue("inputmode", md);
            
            // fall back to the older recognition setting
            if (inputmode == null)
            {
                // Only consulted when inputmode is not set.
                inputmode = config.getSettingValue("recognition", md);
            }
    
            // 3 stands for both, 1 for dtmf and 2 for voice. Any other inputmode, including null,
            // keeps 3 and falls to the DTMF_AND_VOICE branch. The value is only used to decide
            // whether maxnbest is set.
            int inputModeVar = 3;
            
            // set the confidence level if the dependency is met
            VoiceElementUtil.addConfidenceProperty(
                    vxml, inputmode, 
                    config.getSettingValue("digits_confidence_level", md), 
                    DEFAULT_CONFIDENCE);
    
            if ("dtmf".equalsIgnoreCase(inputmode))
            {
                inputModeVar = 1;
                
                // Equal limits pick the fixed-length overload; for example min 4 and max 4 asks
                // for exactly four digits. Min 4 and max 6 uses the range overload instead.
                if (minDigit == maxDigit)
                {
                    field = VBuiltInField.getNew(
                            pref,
                            FIELD_NAME,
                            VBuiltInField.DTMF,
                            minDigit);
                }
                else
                {
                    field = VBuiltInField.getNew(
                            pref,
                            FIELD_NAME,
                            VBuiltInField.DTMF,
                            minDigit, maxDigit);
                }
            }
            else if ("voice".equalsIgnoreCase(inputmode)
                    || "asr".equalsIgnoreCase(inputmode))
            {
                inputModeVar = 2;
                
                if (minDigit == maxDigit)
                {
                    field = VBuiltInField.getNew(
                            pref,
                            FIELD_NAME,
                            VBuiltInField.VOICE,
                            minDigit);
                }
                else 
                {
                    field = VBuiltInField.getNew(
                            pref,
                            FIELD_NAME,
                            VBuiltInField.VOICE,
                            minDigit, maxDigit);
                }
            }
            else
            {
                // for 'both' - this is the default
                if (minDigit == maxDigit)
                {
                    field = VBuiltInField.getNew(
                            pref,
                            FIELD_NAME,
                            VBuiltInField.DTMF_AND_VOICE,
                            minDigit);
                }
                else
                {
                    field = VBuiltInField.getNew(
                            pref,
                            FIELD_NAME,
                            VBuiltInField.DTMF_AND_VOICE,
                            minDigit, maxDigit);
                }
            }

            // Falls back to false when modal is not configured.
            boolean modal = config.getBooleanSettingValue(
                                "modal", false, md);
            field.setModal(modal);
            
            // A new field may have no property object. In that case one is created holding the
            // secure-logging flag; otherwise the flag is appended to the existing one.
            VProperty fieldProp = field.getProperties();
            if (fieldProp == null)
            {
                fieldProp = VProperty.getNew(pref, 
                        "com.cisco.secureLogging", 
                        secureLogging
                        ? "true" : "false");
                field.setProperties(fieldProp);
            }
            else
            {
                fieldProp.add("com.cisco.secureLogging", 
                        secureLogging
                        ? "true" : "false");
            }
            
            // Runs for every inputmode except "voice", including null, so dtmf and both captures
            // get the overlay properties.
            if (!"voice".equalsIgnoreCase(inputmode))
            {
                boolean dtmfOverlay = config.getBooleanSettingValue("dtmf_overlay", false, md);
                
                if (fieldProp == null)
                {
                    fieldProp = VProperty.getNew(pref, 
                            "com.cisco.dtmfoverlay", 
                            dtmfOverlay
                            ? "true" : "false");
                    field.setProperties(fieldProp);
                }
                else
                {
                    fieldProp.add("com.cisco.dtmfoverlay", 
                            dtmfOverlay
                            ? "true" : "false");
                }
                
                // The interval is added only when the overlay is on. Its value comes straight from
                // the setting, whose default is DEFAULT_OVERLAY_INTERVAL.
                if (dtmfOverlay)
                {
                    fieldProp.add("com.cisco.dtmfoverlayinterval", 
                            config.getSettingValue("dtmf_overlay_interval",md));
                }
            }
 
            // Applies to voice, asr and both modes. Pure dtmf skips the n-best property.
            if (inputModeVar != 1)
            {
                // add the maxnbest requirement
                int maxNBest = config.getIntSettingValue("maxnbest", 1, md);
                // A configured 0 or a negative value becomes 1, for example maxnbest 0 gives 1.
                if (maxNBest <= 0)
                {
                    maxNBest = 1;
                }
                // This is written to the page-level properties in prop, not to the field's own
                // properties.
                MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(),
                                                     prop,
                                                     Integer.toString(maxNBest));
            }
    
            // set the parent form name
            field.setParentFormName(form.getCompleteFormName());
            String completeFieldName = field.getCompleteFormItemName();
            
            // The first-count instance of the initial group becomes the field's count-1 prompt.
            // Without it the element throws instead of building a page.
            VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup(
                                            "initial_audio_group",
                                            1);
            
            if (initialPrompt != null)
            {
                field.setPromptCount(1, initialPrompt.constructAudio(md));
                
                // Nomatch and noinput handlers get the max-count setting names and the submit URL,
                // so reaching the limit returns to this element with the flags checked above.
                NoMatchPrompt nomatch = new NoMatchPrompt(
                            md,
                            "nomatch_audio_group",
                            "max_nomatch_count",
                            getSubmitURL(),
                            3);
                field.add(nomatch.getEvent());
        
                NoInputPrompt noinput = new NoInputPrompt(
                            md,
                            "noinput_audio_group",
                            "max_noinput_count",
                            getSubmitURL(),
                            3);
                field.add(noinput.getEvent());
                
                List helpPromptList = config.getAudioGroupList(
                                                    "help_audio_group");
                if (helpPromptList.size() > 0)
                {
                    HelpPrompt help = new HelpPrompt(md, "help_audio_group");
                    field.add(help.getEvent());
                }
                
                // Assigns the field's utterance, inputmode, value and confidence shadow variables
                // for interaction logging, respecting secureLogging.
                field.add(VoiceElementUtil.getUtteranceInteractionAssignment(
                        completeFieldName + "$.utterance",
                        completeFieldName + "$.inputmode",
                        completeFieldName,
                        completeFieldName + "$.confidence", pref,
                        secureLogging));
                
                // Declares completeNBestStr as empty, runs the browser-specific n-best script,
                // copies the field's confidence, and submits confidence and completeNBestStr back.
                // These are the parameters read at the top of the next pass.
                VAction finalAction = VAction.getNew(pref, VAction.VAR,
                        "completeNBestStr", "", true);
                finalAction.add(VAction.getNew(pref, VAction.SCRIPT,
                        	MiscVoiceElementUtil.getNBestScript(
                                                   pref.getBrowserType())));
                finalAction.add(VAction.getNew(pref, VAction.VAR,
                	"confidence", completeFieldName + "$.confidence", false));                
                finalAction.add(getSubmitURL(), "lanrenor_vxmlLog confidence completeNBestStr");                
                field.add(finalAction);
                
                // The initial-audio log block is added before the field, so it is the form's first
                // item.
                form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(
                        pref, null, "initial_audio_group", completeFieldName));
                
                form.add(field);

                vxml.add(form);
                
                // The created-list is saved and the complete field name is stored in scratch. Both
                // are needed on the next pass to find the value and clean up element data.
                VoiceElementUtil.setElementDataCreatedAsElementData(
                                    elementDataCreated, md);
                md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, 
                                    completeFieldName);
                
                // Null means no exit state yet; the element is expected to run again when the form
                // submits.
                return null;
            }
            else
            {
                throw new ElementException(
                        "The initial_audio_group is required for " +
                            md.getCurrentElement() + ".");
            }
        }
        else
        {
            // create the element data for the element
            StringBuffer elementDataCreatedStrBuff = 
                new StringBuffer(elementDataCreated);
            
            // The raw value is logged only when secure logging is off. A masked copy is stored
            // with logging on instead.
            md.setElementData("value", digitCaptureField, 
                              0, turnOnLogging);
            
            if (secureLogging)
            {
                //Disabling logging of potentially sensitive data.
                md.setElementData("value_secureLogging", "*****", 
                						0, true);
                
                // With secure logging and an empty prior list, the buffer ends as
                // "value_secureLogging,value,confidence,value_confidence" after the next append.
                elementDataCreatedStrBuff.append("value").
                							append("_secureLogging").append(",");
            }

            // The same confidence string is stored under both confidence and value_confidence.
            md.setElementData("confidence", confidence,
                              2, true);
            md.setElementData("value_confidence",
                              confidence, 2, true);
                     
            elementDataCreatedStrBuff.append("value,confidence,value_confidence"); 
    
            // parse & log the completeNBestStr if present
            if (completeNBestStr != null)
            {
                // using turnOnLogging to exclude potentially sensitive data
                VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md,
                        		elementDataCreatedStrBuff, turnOnLogging);
            }
            
            // create the done script
             VoiceElementConfig.AudioGroup donePrompt = 
                                    config.getAudioGroup(
                                        "done_audio_group",
                                        1);
             
            if (donePrompt != null)
            {
                // An optional done page plays the done audio group, assigns its interaction data
                // and submits back for logging. The exit state is "done" either way.
                VForm form = VForm.getNew(pref, "start");
        
                // if the unique form name format is specified, rename the form
                if (form.getUniqueFormNameFormat() != null)
                {
                    form.setName(DONE_FORM_NAME);
                }
                
                VBlock block = VBlock.getNew(pref);
                block.add(donePrompt.constructAudio(md));
                
                VAction action = VoiceElementUtil.getAudioGroupInteractionAssignment(
                            "done_audio_group", pref);
                action.add(getSubmitURL(), "lanrenor_vxmlLog");
                block.add(action);
                
                form.add(block);
                
                vxml.add(form);
            }
            
            // Saves the full list of names so the next page's first pass can remove these entries.
            VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);
            
            return new String("done");
        }
    }
}
