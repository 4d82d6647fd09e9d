package com.lanrenor.server.voiceElement.currency;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VEvent;
import com.lanrenor.core.vfc.util.VGrammar;
import com.lanrenor.core.vfc.util.VIfGroup;
import com.lanrenor.core.vfc.util.VLink;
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
import java.util.Locale;

/**
 * Voice element that first captures a currency amount and then asks the caller to confirm it. Each
 * call to addXmlBody renders one step, and the step is chosen by the "state" scratch value. With
 * no state the currency form is built and the state becomes "currency". In "currency" the amount
 * is stored and the confirm form is built. In "confirm" the element either exits or goes back to
 * currency capture.
 */
public class MBasicCurrencyWithConfirm
    extends VoiceElementBase
    implements LanrenorElement {
    protected static final String FORM_NAME = "currencyWCMainForm";
    protected static final String CONFIRM_FORM_NAME = "currencyWCConfirmForm";
    private static final String CURRENCY_FIELD_NAME = "currency_capture_fld";
    private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
    private static final String DEFAULT_CURRENCY_CONFIDENCE = "0.4";          //default currency confidence
    private static final String CONFIRM_FIELD_NAME = "currency_confirm_fld";
    private static final String SUBMIT_CONFIRM_FIELD_NAME_SCRATCH = "the_confirm_field_name";
    private static final String DEFAULT_CONFIRM_CONFIDENCE = "0.5";          //default confirm confidence
    private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";              //default timeout


    public String getElementName() {
        return "Currency_With_Confirm";
    }

    public String getDescription() {
        return "The Currency_With_Confirm voice element captures a currency amount entered by the caller and then presents a confirmation menu allowing the caller to re-enter the currency if so desired. Currently, only currency amounts in dollars and cents are supported.";
    }

    public String getDisplayFolderName() {
        return "Commerce";
    }

    /**
     * The array indexes matter. The defaults and dependencies below address settings by position,
     * and getAudioGroups reads index 0 as the inputmode setting. Reordering the array means
     * updating every indexed use as well.
     */
    public Setting[] getSettings() throws ElementException {
        //The settings array.
        Setting settingArray[] = new Setting[12];

        //Construct the settings.
        settingArray[0] = new Setting(Setting.INPUTMODE); //inputmode
        settingArray[1] = new Setting(Setting.NOINPUT_TIMEOUT); //noinput timeout
        settingArray[2] = new Setting("currency_max_noinput_count", "Currency Max NoInput Count", "The maximum number of noinput events allowed during currency capture. Possible values: int >= 0. 0 = infinite noinputs. Default = 3.", true, true, true, new Integer(0), null);
        settingArray[3] = new Setting("currency_max_nomatch_count", "Currency Max NoMatch Count", "The maximum number of nomatch events allowed during currency capture. Possible values: int >= 0. 0 = infinite nomatches. Default = 3.", true, true, true, new Integer(0), null);
        settingArray[4] = new Setting("confirm_max_noinput_count", "Confirm Max NoInput Count", "The maximum number of noinput events allowed during confirmation. Possible values: int >= 0. 0 = infinite noinputs. Default = 3.", true, true, true, new Integer(0), null);
        settingArray[5] = new Setting("confirm_max_nomatch_count", "Confirm Max NoMatch Count", "The maximum number of nomatch events allowed during confirmation. Possible values: int >= 0. 0 = infinite nomatches. Default = 3. ", true, true, true, new Integer(0), null);
        settingArray[6] = new Setting("max_disconfirmed_count", "Max Disconfirmed Count", "The maximum number of times a captured input can be disconfirmed. Possible values: int >= 0. 0 = infinite disconfirmations. Default = 3.", true, true, true, new Integer(0), null);
        settingArray[7] = new Setting("currency_confidence_level", "Currency Confidence Level", "The confidence level threshold to use during currency capture. Possible values: decimal (0.0 - 1.0). Default = 0.40. ", true, true, true, new Float(0.0f), new Float(1.0f));
        settingArray[8] = new Setting("confirm_confidence_level", "Confirm Confidence Level", "The confidence level threshold to use during confirmation. Possible values: decimal (0.0 - 1.0). Default = 0.50.", true, true, true, new Float(0.0f), new Float(1.0f));                               //confirm confidence level
        settingArray[9] = new Setting("modal", "Disable Hotlinks", "Whether or not to disable all Hotlink elements and Local Hotlinks for the duration of this element.", true, true, true, Setting.BOOLEAN);
        settingArray[10] = new Setting("secure_logging", "Secure Logging", "Whether or not to enable logging of potentially sensitive data of the Currency_With_Confirm element. If set to true, the element's potentially sensitive data will not log. Default = false.", true, true, true, Setting.BOOLEAN); //secure_logging
        settingArray[11] = new Setting("maxnbest", "Maxnbest", "Specifies the maximum number of speech recognition results that can be generated per voice input. Possible values: int >= 1. Default = 1.", true, true, true, Integer.valueOf(1), null); 
 
        //Set the default values.
        settingArray[0].setDefaultValue("both");
        settingArray[1].setDefaultValue("5s");
        settingArray[2].setDefaultValue("3");
        settingArray[3].setDefaultValue("3");
        settingArray[4].setDefaultValue("3");
        settingArray[5].setDefaultValue("3");
        settingArray[6].setDefaultValue("3");
        settingArray[7].setDefaultValue("0.40");
        settingArray[8].setDefaultValue("0.50");
        settingArray[9].setDefaultValue("false");
        settingArray[10].setDefaultValue("false");
        settingArray[11].setDefaultValue("1");
 
        //Set the dependencies.
        Dependency dep1 = new Dependency(settingArray[0].getRealName(), "both", Dependency.EQUAL);
        Dependency dep2 = new Dependency(settingArray[0].getRealName(), "voice", Dependency.EQUAL);
        
        Dependency[] depArray1 = {dep1, dep2};

        settingArray[7].setDependencies(depArray1);
        settingArray[8].setDependencies(depArray1);
        settingArray[11].setDependencies(depArray1);

        return settingArray;
    }

    /**
     * These names must match the keys put into the map by getAudioGroups, or a group would have no
     * display slot.
     */
    public String[] getAudioGroupDisplayOrder() {
        String[] audioGroupDisplayOrder = new String[3];
        audioGroupDisplayOrder[0] = "Currency Capture";
        audioGroupDisplayOrder[1] = "Currency Confirm";                
        audioGroupDisplayOrder[2] = "End";

        return audioGroupDisplayOrder;
    }

    public HashMap getAudioGroups() throws ElementException {
        HashMap audioGroups = new HashMap(3);
        AudioGroup[] currencyCaptureArray = new AudioGroup[4];
        AudioGroup[] currencyConfirmArray = new AudioGroup[5];
        AudioGroup[] endArray = new AudioGroup[1];

        currencyCaptureArray[0] = new AudioGroup("currency_initial_audio_group", "Currency Initial", "This audio group will be played on entry into the voice element.", true, true);
        currencyCaptureArray[1] = new AudioGroup("currency_nomatch_audio_group", "Currency NoMatch", "This audio group will be played when the caller enters an invalid currency value.", false, false);
        currencyCaptureArray[2] = new AudioGroup("currency_noinput_audio_group", "Currency NoInput", "This audio group will be played when the caller does not respond to the audio group to enter a currency value.", false, false);
        currencyCaptureArray[3] = new AudioGroup("currency_help_audio_group", "Currency Help", "This audio group will be played when the caller says 'help' after being prompted to enter a currency value.", false, false);
        currencyConfirmArray[0] = new AudioGroup("confirm_initial_audio_group", "Confirm Initial", "This audio group will be played after the caller enters a currency value, requesting the caller's confirmation of that number.", true, true);
        currencyConfirmArray[1] = new AudioGroup("confirm_nomatch_audio_group", "Confirm NoMatch", "This audio group will be played when the caller enters an invalid confirmation.", false, false);
        currencyConfirmArray[2] = new AudioGroup("confirm_noinput_audio_group", "Confirm NoInput", "This audio group will be played when the caller does not respond to the audio group to verify the currency value entered.", false, false);
        currencyConfirmArray[3] = new AudioGroup("confirm_help_audio_group", "Confirm Help", "This audio group will be played when the caller says 'help' after being prompted to verify the currency value entered.", false, false);
        currencyConfirmArray[4] = new AudioGroup("disconfirmed_audio_group", "Disconfirmed", "This audio group will be played when the caller disconfirms the currency value entered.", false, false);
        endArray[0] = new AudioGroup("yes_audio_group", "Yes", "This audio group will be played when the caller confirms the currency value entered.", false, true);

        audioGroups.put("Currency Capture", currencyCaptureArray);
        audioGroups.put("Currency Confirm", currencyConfirmArray);                
        audioGroups.put("End", endArray);

        // Index 0 here is the inputmode setting, so the help groups are tied to the same
        // speech-capable modes as the confidence settings.
        Setting[] settingArray = getSettings();

        //Construct the dependencies.
        Dependency dep1 = new Dependency(settingArray[0].getRealName(), "both", Dependency.EQUAL);
        Dependency dep2 = new Dependency(settingArray[0].getRealName(), "voice", Dependency.EQUAL);

        //Store the dependencies.
        Dependency[] depArray1 = {dep1, dep2};
        // Help is only reachable by saying "help", so the help groups depend on a speech-capable
        // input mode.
        currencyCaptureArray[3].setDependencies(depArray1);
        currencyConfirmArray[3].setDependencies(depArray1);

        return audioGroups;
    }

    public ExitState[] getExitStates() throws ElementException {
        ExitState[] exitStateArray = new ExitState[4];
        exitStateArray[0] = new ExitState(ExitState.DONE);
        exitStateArray[1] = new ExitState(ExitState.MAX_NOMATCH);
        exitStateArray[2] = new ExitState(ExitState.MAX_NOINPUT);
        exitStateArray[3] = new ExitState(ExitState.MAX_DISCONFIRMED);

        return exitStateArray;
    }

    public ElementData[] getElementData() throws ElementException {
        ElementData[] elementDataArray = new ElementData[3];
        elementDataArray[0] = new ElementData(ElementData.VALUE);
        elementDataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
        elementDataArray[2] = new ElementData(ElementData.CONFIRM_CONFIDENCE);

        return elementDataArray;
    }

   /**
    * Returns null when another VoiceXML page must be rendered for this element, and returns an
    * exit state name when the element is finished.
    */
   public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md)
            throws VException, ElementException {
        //Set helpful references.
        VoiceElementConfig config = md.getVoiceElementConfig();
        VPreference pref = md.getPreference();
        VProperty prop = vxml.getProperties();

        //Get the noinput timeout value.
        String timeout = config.getSettingValue("noinput_timeout", md);
        // If the noinput_timeout setting is absent, DEFAULT_NOINPUT_TIMEOUT is used.
        if (timeout == null) {
            prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
        } else {
            prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
        }
        
        //Get the element_data_created. May be null, may be empty.
        String elementDataCreated = md.getElementData(md.getCurrentElement(), "element_data_created");
        // A null list of created element data becomes empty, so later appends and the non-empty
        // check in promptForCurrency behave the same on the first visit.
        if (elementDataCreated == null) {
            elementDataCreated = "";
        }
        
        //Check the user submissions.
        if (reqParameters.get("maxNoMatch") != null) {
            return "max_nomatch";
        }
        if (reqParameters.get("maxNoInput") != null) {
            return "max_noinput";
        }
        if (reqParameters.get("maxDisconfirmed") != null) {
            return "max_disconfirmed";
        }       
        
        //Get the recognition type, interpret it to see if DTMF or voice was specified.
        String inputmode = config.getSettingValue("inputmode", md);

        //If the inputmode setting was not found...
        if (inputmode == null) {
            // If there is no inputmode setting, the "recognition" setting is used in its place,
            // and "both" is the final fallback.
            inputmode = config.getSettingValue("recognition", md);
        } //end if the inputmode setting was not found.
        
        //If the recognition type wasn't found, use the default.
        if (inputmode == null) {
            inputmode = "both";
        }

        //Determine if there's a disconfirm limit.
        boolean disconfirmLimitExists = false;

        //Get the max_disconfirmed_count setting's value, then determine if there's a disconfirm_limit.
        int maxDisconfirm = 3;
        // This must be a plain integer string, or parseInt throws. A value of 0 or less means
        // disconfirmations are unlimited.
        String maxDisconfirmStr = config.getSettingValue("max_disconfirmed_count", md);
        if (maxDisconfirmStr != null) {
            maxDisconfirm = Integer.parseInt(maxDisconfirmStr);
        }
        if (maxDisconfirm > 0) {
            disconfirmLimitExists = true;
        }

        //Create a disconfirmCount scratch variable if needed.
        String disconfirmCountStr = (String)md.getScratchData("disconfirmCount");
        // The count starts at "0" on the first visit and lives in scratch data so that it survives
        // between renderings.
        if (disconfirmCountStr == null) {
            md.setScratchData("disconfirmCount", "0");
        }

        //Get the disconfirm count.
        int disconfirmCount = Integer.parseInt((String)md.getScratchData("disconfirmCount"));        

        //The input mode decision.
        int vInputMode;

        // The mapping is 1 = DTMF, 2 = speech ("voice" or "asr"), and 3 = both. Any unrecognised
        // value is treated as both.
        if ("dtmf".equalsIgnoreCase(inputmode)) {
            vInputMode = 1; //DTMF
        } else if ("voice".equalsIgnoreCase(inputmode) || "asr".equalsIgnoreCase(inputmode)) {
            vInputMode = 2; //speech
        } else { //"both"
            vInputMode = 3;            
        }
        
        //Get the disconfirm action.
        VAction disconfirmAction = VoiceElementUtil.getAudioGroupInteractionAssignment("disconfirmed_audio_group", pref);
        // This action flags maxDisconfirmed and submits it back. The next request then exits with
        // "max_disconfirmed" through the check near the top of this method.
        disconfirmAction.add(VAction.VAR, "maxDisconfirmed", "true" , true);
        disconfirmAction.add(getSubmitURL(), "lanrenor_vxmlLog maxDisconfirmed");

        //Get the state scratch data variable. May be null.
        String state = (String)md.getScratchData("state");
        
        //Get the submit's confirm field name.
        String submittedConfirmFieldName = (String)md.getScratchData("the_confirm_field_name");
        
        //Declare the confirm value.
        String confirmVal = null;
        
        //Set the confirmVal to the confirm value if appropriate.
        if (submittedConfirmFieldName != null) {
            // confirmVal is only non-null once a confirm form has been rendered and its field came
            // back in the request.
            confirmVal = (String)reqParameters.get(submittedConfirmFieldName);
        }

        //Secure logging.
        boolean secureLogging = config.getBooleanSettingValue("secure_logging", 
            false, md);  
        // When secure logging is on, the captured value is stored without being logged, and a
        // masked copy is logged instead.
        boolean turnOnLogging = true;
        if (secureLogging) {
           turnOnLogging = false;
        }
       
        //Use the elementDataCreatedStrBuff to get more appendage efficiency.
        StringBuffer elementDataCreatedStrBuff = new StringBuffer(elementDataCreated);
        
        //If this is the first rendering...
        if (state == null) { 
            //Update the state variable.
            md.setScratchData("state", "currency");
                                     
            //Do this in another method.
            elementDataCreatedStrBuff = promptForCurrency(vxml, md, vInputMode, null, elementDataCreatedStrBuff);
            
            //Store the elementDataCreatedStrBuff as element_data_created.
            VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);            
            
            //We are done.
            return null;
        } else if (state.equals("currency")) { //This is the second rendering.
            //Get the main field name.
            String submittedMainFieldName = (String)md.getScratchData("the_main_field_name");
             
            //Declare the currency.
            String currency = "";        
                               
            //Get the user response...the currency entered by the caller. Check for null and set to empty string
			// as needed.
            if(submittedMainFieldName != null) {
				// The field name saved by the previous rendering is used to find the caller's
				// answer. A missing answer becomes "" so the parsing below never sees null.
				currency = (String)reqParameters.get(submittedMainFieldName);
				
				if(currency == null)	//Just to ensure no NullPointerExceptions will occur.
				{
				currency = "";
				}
			}
 
            //Get the currency_confidence from the request parameters.
            String currencyConfidence = (String)reqParameters.get("currency_confidence");
            
            //Check for the completeNBestStr request parameter.
            String completeNBestStr = (String)reqParameters.get("completeNBestStr");            
                     
            // Make sure all letters are converted to upper case since
            // a lower case letter might be captured when the complete
            // speech string is used (e.g. $.utterance).
            currency = currency.toUpperCase(Locale.getDefault());
            
            // Make sure the value is properly formatted with currency symbols and commas in the right places
            currency = MiscVoiceElementUtil.getParsedCurrencyValue(pref.getBrowserType(), currency);
                                           
            //Append "0" to the value if needed, for example if the value is "$14.5", make it "$14.50"
            int j = currency.indexOf('.'); //get the index of '.'
            // Pads to two decimal places. For example "$14" becomes "$14.00" and "$14.5" becomes
            // "$14.50". A value that already has two or more decimals is left unchanged.
            if(j < 0)   //not found
            {
				currency = currency + ".00";	//add.00
			}
			else	//found
			{
			String afterDecimal = currency.substring(j+1);   
			if(afterDecimal.length() == 1)	//only 1 digit after '.'
			{
			currency = currency + "0";		//add '0'
			}
			}               
                         
            //Set the element data.
            md.setElementData("value", currency, 2, turnOnLogging);
            
            //Check to replace logging.
            if (secureLogging) {
                // The masked value is logged under a separate name. Its name is added to the
                // created list so it gets removed if the caller re-enters the amount.
                md.setElementData("value_secureLogging", "*****", 0, true);  
                elementDataCreatedStrBuff.append("value").append("_secureLogging").append(",");
            }  
            
            // currencyConfidence may be null if the request lacked it, for example with DTMF input
            // where no confidence is submitted.
            md.setElementData("value_confidence", currencyConfidence, 2, true);
            
            //Save the element_data_created.
            elementDataCreatedStrBuff.append("value,value_confidence");
            
            //Parse the nbest results and log needed data to the element data.
            if (completeNBestStr != null) {
                // The n-best results are only present when the capture form's script produced
                // them. Each name it logs is appended to the created list.
                VoiceElementUtil.parseAndLogCompleteNBestStr(completeNBestStr, md, elementDataCreatedStrBuff, turnOnLogging);
            } //end if...completeNBestStr isn't null            
            
            //Update the state variable.
            md.setScratchData("state", "confirm");             
            
            //Now present the confirm main dialog.
            promptForConfirm(vxml, md, vInputMode);
            
            //Store the elementDataCreatedStrBuff as element_data_created.
            VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);            
            
            // Returning null makes the confirm form built above the next page sent to the browser.
            return null;
         } else { //This part handles confirmation            
            //Check the "confirmvalue", which will only be set when confirmation occurs.            
            //If the caller said "yes" or "correct" or some other such value...
            if ("true".equals(confirmVal)) {
                //Set the element data.
                md.setElementData("confirm_value", confirmVal, 3, true);
                // confirm_confidence is read straight from the request and may be null.
                md.setElementData("confirm_confidence", (String)reqParameters.get("confirm_confidence"), 2, true);  
                
                //Save the element_data_created.
                elementDataCreatedStrBuff.append("confirm_value,confirm_confidence");                

                //Store the elementDataCreatedStrBuff as element_data_created.
                VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);                  
                
                 // Exits with "done". The disconfirm count is left as is.
                 return "done";
             } else {    //Otherwise, disconfirmed!                 
                //Set the element data.
                md.setElementData("confirm_value", confirmVal, 3, true);
                // The disconfirm branch logs the same confirm data as the yes branch, so the
                // created list lines up either way.
                md.setElementData("confirm_confidence", (String)reqParameters.get("confirm_confidence"), 2, true);  
                
                //Save the element_data_created.
                elementDataCreatedStrBuff.append("confirm_value,confirm_confidence");

                //Increment the disconfirm count.
                disconfirmCount++;
    
                //Store the updated disconfirm count.
                md.setScratchData("disconfirmCount", Integer.toString(disconfirmCount));
   
                //Get the audio to play on disconfirmed.
                VAudio disconfirmAud = VoiceElementUtil.getDisconfirmAud(md, config, disconfirmCount);

                //Check whether the disconfirm limit was reached.
                if (disconfirmLimitExists && disconfirmCount == maxDisconfirm) {
                   //Disconfirm limit was reached but there wasn't a maxdisconfirmed_audio_group.
                   if (disconfirmAud == null) {
                      //Store the elementDataCreatedStrBuff as element_data_created.
                      VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);                         
                      
                      // The limit is reached when the count equals the maximum exactly. For
                      // example, with max_disconfirmed_count = 3, the third "no" ends here. With
                      // no limit audio, the element exits at once.
                      return "max_disconfirmed";
                   }                    
                                     
                   //Disconfirm limit was reached and there was a maxdisconfirmed_audio_group.
                   VoiceElementUtil.playMaxDisconfirmAud(vxml, md, vInputMode, disconfirmAud, disconfirmAction);
                   
                   //Store the elementDataCreatedStrBuff as element_data_created.
                   VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);                                                 
                   
                   // A limit audio exists, so it is played first. Its action then submits
                   // maxDisconfirmed, and that request returns the exit state.
                   return null;                                     
                } //end if the disconfirm limit was reached.
                
                //Update the state variable.
                md.setScratchData("state", "currency");
                
                //Go ahead and present the currency dialog to get the revised currency.
                elementDataCreatedStrBuff = promptForCurrency(vxml, md, vInputMode, disconfirmAud, elementDataCreatedStrBuff);

                //Store the elementDataCreatedStrBuff as element_data_created.
                VoiceElementUtil.setElementDataCreatedAsElementData(elementDataCreatedStrBuff, md);                 
                //Return null so that the updated dialog is presented.                                 
                return null;
            }
        } 
    }

    /**
     * Builds the currency capture form and returns the buffer the caller must keep using. The
     * returned buffer may be a new object, because prior element data is cleared when the caller
     * re-enters the amount.
     */
    private StringBuffer promptForCurrency(VMain vxml, VoiceElementData md, int inputMode, VAudio disconfirmAud, StringBuffer elementDataCreatedStrBuff) throws VException, ElementException {
        //Remove the old element data, if necessary.
        String elementDataCreated = elementDataCreatedStrBuff.toString();
        // A non-empty list means this is a re-entry after a disconfirmation. The earlier value,
        // confidence and n-best data are removed so stale entries are not left behind with the new
        // amount.
        if (!"".equals(elementDataCreated)) {
            //Remove the old element data.
            VoiceElementUtil.removePriorElementData(md, elementDataCreated);
            elementDataCreated = null;
            elementDataCreatedStrBuff = new StringBuffer(64);
            elementDataCreatedStrBuff.append("");
        }
        //Set helpful Lanrenor contexts and pointers.
        VPreference pref = md.getPreference();
        VoiceElementConfig config = md.getVoiceElementConfig();
        VProperty prop = vxml.getProperties();
        
        //Default max nomatch count.
        int defaultMaxNomatch = 3;

        //Default max noinput count.
        int defaultMaxNoinput = 3;
        
        //Set the state scratch data variable.
        md.setScratchData("state", "currency");

        //Add the confidence property from the currency_confidence_level setting supplied by the developer.
        VoiceElementUtil.addConfidenceProperty(vxml, inputMode, config.getSettingValue("currency_confidence_level", md), DEFAULT_CURRENCY_CONFIDENCE);
        
        //Create the form.
        VForm form = VForm.getNew(pref, "start");
        
        //Try to set the correct, unique form name.
        if (form.getUniqueFormNameFormat() != null) {
            // The fixed form name is only applied when the form supports unique names.
            form.setName(FORM_NAME);
        }
       
        //Create a built in field.
        VBuiltInField field = VBuiltInField.getNew(pref, VBuiltInField.CURRENCY, CURRENCY_FIELD_NAME, inputMode);

        //Check modal setting
        boolean modal = config.getBooleanSettingValue("modal", 
         false, md);       
        //Apply the modal attribute.
        field.setModal(modal);
        
        //Set the maxnbest property.
        if (inputMode != 1) {
            // maxnbest has no meaning for DTMF-only input, so it is only set when speech is
            // possible. For example, 0 or -2 becomes 1.
            int maxNBest = config.getIntSettingValue("maxnbest", 1, md);
            //Values below 1 fall back to 1.
            if (maxNBest <= 0) {
                maxNBest = 1;
            }            
            
            MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop, Integer.toString(maxNBest));
        } //end if not in DTMF mode   
        
        //Attach the field to the form.
        field.setParentFormName(form.getCompleteFormName());

        //Get the complete field name.
        String completeFieldName = field.getCompleteFormItemName();

        //Get the initial audio group of the currency capture menu.
        VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("currency_initial_audio_group", 1);
        VAudio aud = null;
        VAudio initialAud = null;

        // The disconfirm audio is put in front of the initial prompt by appending the initial
        // audio to it. The caller then hears why they are being asked again before the question.
        if (initialPrompt != null) {
            initialAud = initialPrompt.constructAudio(md);
            //If there was a disconfirm audio, play it before the initial audio.
            if (disconfirmAud != null) {
                disconfirmAud.add(initialAud);
                aud = disconfirmAud;    
            } else {
                aud = initialAud;       //Use the normal audio
            }

            //Add the audio group to the field.
            field.setPromptCount(1, aud);
        } else {    //The required audio group was not found.
            // The initial audio group is mandatory. Without it, rendering fails instead of
            // producing a field with no prompt.
            throw new ElementException("The " + "currency_initial_audio_group" + " is required for " + md.getCurrentElement() + ".");
        } //end if the audio group was not found

        //Add the nomatch prompt to the field.
        NoMatchPrompt nomatch = new NoMatchPrompt(md, "currency_nomatch_audio_group", "currency_max_nomatch_count", getSubmitURL(), defaultMaxNomatch);
        field.add(nomatch.getEvent());

        //Add the 'noinput' event to the field.
        NoInputPrompt noinput = new NoInputPrompt(md, "currency_noinput_audio_group", "currency_max_noinput_count", getSubmitURL(), defaultMaxNoinput);
        field.add(noinput.getEvent());       

        //Add the 'help' event if the 'help' audio group exists.
        List list = config.getAudioGroupList("currency_help_audio_group");
        // The help event is only added when the help group has entries, because help audio is
        // optional.
        if (list.size() > 0) {
            HelpPrompt help = new HelpPrompt(md, "currency_help_audio_group");   
            field.add(help.getEvent());    
        } //end if the audio group exists     
       
        //Action used when the captured value is invalid.
        VAction throwNomatch = VAction.getNew(pref, VAction.ASSIGN, completeFieldName, "undefined", false);
        throwNomatch.add(VAction.THROW, VAction.NOMATCH);
       
        //Check for secure logging.
        boolean secureLogging = config.getBooleanSettingValue("secure_logging", false, md);       
       
        //Get the interaction block that logs user interaction data for filled events.
        VAction finalAction = VoiceElementUtil.getUtteranceInteractionAssignment(completeFieldName + "$.utterance", completeFieldName + "$.inputmode", completeFieldName, completeFieldName + "$.confidence", pref, secureLogging);
        
        //Add a var element to hold the completeNBestStr request parameter.
        finalAction.add(VAction.getNew(pref, VAction.VAR, "completeNBestStr", "", true));    
        
        //Add the script that sets the completeNBestStr.
        finalAction.add(VAction.getNew(pref, VAction.SCRIPT, MiscVoiceElementUtil.getNBestScript(pref.getBrowserType())));
        
        //We just want the confidence logged, nothing more.
        finalAction.add(VAction.VAR, "currency_confidence", completeFieldName + "$.confidence", false);
        // Only the confidence and n-best values go back as named parameters. The value itself is
        // read from the field name stored at the end of this method.
        finalAction.add(getSubmitURL(), "lanrenor_vxmlLog currency_confidence completeNBestStr");
       
        //Check the captured value: throw a nomatch if it is invalid, otherwise submit it.
        field.add(MiscVoiceElementUtil.getCheckValueIfGroup(pref, completeFieldName, throwNomatch, finalAction));
             
        //Add the initial audio group log block in order to log all prompts, both TTS and Pre-Recorded.
        form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "currency_initial_audio_group", completeFieldName));            

        //Add the field to the form.
        form.add(field);
        
        //Add the form to the VXML.
        vxml.add(form);
        
        //Store the submit field names for later comparisons with the reqParameters in the next rendering.
        md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);  
         
        return elementDataCreatedStrBuff;
    }

    /**
     * Builds the yes/no confirmation form for the amount just captured. The caller's answer is
     * read back on the next request through SUBMIT_CONFIRM_FIELD_NAME_SCRATCH.
     */
    private void promptForConfirm(VMain vxml, VoiceElementData md, int inputMode)
        throws VException, ElementException {
        //Get helpful Lanrenor contexts and references.
        VPreference pref = md.getPreference();
        VoiceElementConfig config = md.getVoiceElementConfig();
        
        //Default max nomatch count.
        int defaultMaxNomatch = 3;

        //Default max noinput count.
        int defaultMaxNoinput = 3;
 
        //Set the state scratch data variable.
        md.setScratchData("state", "confirm");
        
        //Add the confidence property from the confirm_confidence_level.
        VoiceElementUtil.addConfidenceProperty(vxml, inputMode, config.getSettingValue("confirm_confidence_level", md), DEFAULT_CONFIRM_CONFIDENCE);
        
        //Create the form.
        VForm form = VForm.getNew(pref, "start");
        
        //Try to set the correct, unique form name.
        if (form.getUniqueFormNameFormat() != null) {
            form.setName(CONFIRM_FORM_NAME);
        }        
        
        //Create a built in field.
        VBuiltInField confirmField = VBuiltInField.getNew(pref, VBuiltInField.BOOLEAN, CONFIRM_FIELD_NAME, inputMode);  
        
        //Check modal setting
        boolean modal = config.getBooleanSettingValue("modal", 
         false, md);        
           
        //Apply the modal attribute.
        confirmField.setModal(modal);        
        
        //Attach the field to the form.
        confirmField.setParentFormName(form.getCompleteFormName());        

        //Get the complete field name.
        String completeFieldName = confirmField.getCompleteFormItemName();        
        
        //Create a VGrammar object.
        VGrammar confirmGram = VGrammar.getNew(pref, true);
        
        //Get the replay setting value.
        String replayStr = config.getSettingValue("replay", md);        
        
        //Default behavior is not to allow replay.
        boolean replay = false;      
        
        //If the replay is allowed...
        if (replayStr != null && replayStr.equalsIgnoreCase("true")) {
             // Replay is off unless the "replay" setting is exactly "true", ignoring case.
             replay = true;
        } //end if the replay is allowed

        //Create the event for repeating the confirm prompt.
        VEvent event = VEvent.getNew(pref, "replay_event");
        // The replay event reprompts the confirm form by going back to it by name, so the prompt
        // is played again without changing the state.
        event.addCount(1);
        event.setReprompt(1, false);
    
        //Force a re-render with the confirm form name.
        event.addItem(1, VAction.getNew(pref, VAction.GOTO_FORM, form.getCompleteFormName()));

        //If replay...
        if (replay) {
            //Declare the VLink object.
            VLink link = null;
           
            //Create the proper event, based on inputmode.
            if (inputMode == 1) {
                // The replay grammar follows the input mode: "3" for DTMF, "replay" for speech,
                // and both words for mixed mode.
                confirmGram.setDtmfInline(new String [] {"3"});

                //Create the link.
                link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
            } else if (inputMode == 2) {
                confirmGram.setSpeechInline(new String [] {"replay"});

                //Create the link.
                link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
            } else { //both
                confirmGram.setSpeechInline(new String [] {"replay"});
                confirmGram.setDtmfInline(new String [] {"3"});

                //Create the link.
                link = VLink.getNew(pref, VLink.THROW_EVENT, "replay_event", confirmGram);
            } //end if

            //Add the link to the field.
            confirmField.setLinks(link);
            // The event is only attached when replay is enabled, because nothing else throws
            // replay_event.
            confirmField.add(event);
        }
      
        //Get the initial audio group.
        VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("confirm_initial_audio_group", 1);

        // The confirm prompt is mandatory, just like the currency prompt.
        if (initialPrompt != null) {
            confirmField.setPromptCount(1, initialPrompt.constructAudio(md));            
        } else { //No confirm initial audio group.
            throw new ElementException("The " + "confirm_initial_audio_group" + " is required for " + md.getCurrentElement() + ".");
        } //end if the audio group was not found

        //Add the nomatch prompt to the field.
        NoMatchPrompt nomatch = new NoMatchPrompt(md, "confirm_nomatch_audio_group", "confirm_max_nomatch_count", getSubmitURL(), defaultMaxNomatch);
        confirmField.add(nomatch.getEvent());

        //Add the 'noinput' event to the field.
        NoInputPrompt noinput = new NoInputPrompt(md, "confirm_noinput_audio_group", "confirm_max_noinput_count", getSubmitURL(), defaultMaxNoinput);
        confirmField.add(noinput.getEvent());       

        //Add the 'help' event if the 'help' audio group exists.
        List list = config.getAudioGroupList("confirm_help_audio_group");
        // As with currency capture, help is only offered when the help group has entries.
        if (list.size() > 0) {
            HelpPrompt help = new HelpPrompt(md, "confirm_help_audio_group");        
            confirmField.add(help.getEvent());    
        } //end if the audio group exists      
    
        //Add the action block containing the utterance, inputmode and confidence values.
        confirmField.add(VoiceElementUtil.getUtteranceInteractionAssignment(completeFieldName + "$.utterance", completeFieldName + "$.inputmode", completeFieldName, completeFieldName + "$.confidence", pref));
        
        //Add the confirm yes menu to the field by presenting the "yes_audio_group" audio with a VIfGroup.
        VoiceElementConfig.AudioGroup yesPG = config.getAudioGroup("yes_audio_group", 1);
         
        //If the audio group exists.
        if (yesPG != null) {
            //Create a VIfGroup object.
            VIfGroup ifg = VIfGroup.getNew(pref);
           
            // The yes audio only plays when the answer is "true". A "no" answer gets its audio on
            // the next rendering, ahead of the new currency prompt.
            ifg.add(MiscVoiceElementUtil.getConfirmIfCondition(pref, completeFieldName, "true"), yesPG.constructAudio(md),
                VoiceElementUtil.getAudioGroupInteractionAssignment("yes_audio_group", pref));
            
           //Add the VIfGroup to the field.
           confirmField.add(ifg);           
        } //end if the audio group exists

      //Submit the confirm confidence.
        VAction finalAction = VAction.getNew(pref, VAction.VAR, "confirm_confidence", completeFieldName + "$.confidence", false);
        // The confirm value itself is read back through the field name stored at the end of this
        // method. Only the confidence is submitted as a named parameter.
        finalAction.add(getSubmitURL(), "lanrenor_vxmlLog confirm_confidence");
        confirmField.add(finalAction);   
     
        //Add the initial audio group log block in order to log all prompts, both TTS and Pre-Recorded.
        form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "confirm_initial_audio_group", completeFieldName));            

        //Add the field to the form.
        form.add(confirmField);
        
        //Add the form to the VXML.
        vxml.add(form);
        
        //Store the submit field names for later comparisons with the reqParameters in the next rendering.
        md.setScratchData(SUBMIT_CONFIRM_FIELD_NAME_SCRATCH, completeFieldName);        
    }
}
