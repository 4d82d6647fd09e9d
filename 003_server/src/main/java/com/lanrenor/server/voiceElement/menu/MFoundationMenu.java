/*
 * Abstract base for menu voice elements whose option count, numOptions, is set by each subclass
 * constructor; settings, exit states and descriptions are all sized and named from that count. The
 * element runs over two requests tied together by scratch data. On the first, addXmlBody builds a
 * VoiceXML form holding a menu field assembled by getChoices from the per-option DTMF and voice
 * settings, then stores the field's complete name. On the next, it reads the caller's choice under
 * that stored name, matches it against the configured option values and returns the exit state
 * "optionN", optionally playing a done prompt first.
 */
package com.lanrenor.server.voiceElement.menu;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.form.VMenuField;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.core.vfc.util.VProperty;
import com.lanrenor.core.vfc.util.VoiceInput;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.AudioGroup;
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
 * The menu plugin voice element. This voice element has settings for your convenience
 * to configure exit states, element data, audio groups, etc.
 * The voice element can be configured to conditionally select menu options via a dtmf
 * keypress or voice keyword set by the user and returns a specified value that can be
 * mapped to a destination state via the state transition settings.
 */
public abstract class MFoundationMenu extends VoiceElementBase {

	/**
	 * Applied to the main form only when the form reports a unique-name format; otherwise the name
	 * from VForm.getNew is kept.
	 */
	protected static final String FORM_NAME = "menuMainForm";
	protected static final String DONE_FORM_NAME = "menuDoneForm";

	/** Number of options this menu offers; set by the subclasses. */
	protected int numOptions;
	
	/**
	 * Fallback passed with the configured confidence_level to
	 * VoiceElementUtil.addConfidenceProperty when the menu form is built.
	 */
	private static final String DEFAULT_CONFIDENCE = "0.4";

	/**
	 * Serves both as the setting default in getSettings and as the property value addXmlBody adds
	 * when noinput_timeout is not configured.
	 */
	private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";

	/**
	 * Every menu field this class creates uses this name; the form-qualified name is what gets
	 * stored in scratch.
	 */
	private static final String FIELD_NAME = "choice_fld";

	/**
	 * Scratch key holding the menu field's complete name after the first request; its absence is
	 * what makes addXmlBody build the form rather than read a choice.
	 */
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";

	/**
	 * Labels recorded per option in getChoices; each option's label must equal option 1's, so the
	 * strings only need to differ from each other.
	 */
	private static final String DTMF_ONLY = "dtmf only";
	private static final String VOICE_ONLY = "voice only";
	private static final String BOTH_DTMF_AND_VOICE = "both dtmf and voice";
	private static final String NEITHER_DTMF_NOR_VOICE = "neither dtmf nor voice";

	/**
	 * numOptions is still 0 here; each subclass constructor assigns it after this runs.
	 */
	public MFoundationMenu() {

	}


	/**
	 * The element name is built from the number of options.
	 * 
	 * @return java.lang.String
	 */
	public String getElementName() {

		// For example, a 3 option menu yields "3_Option_Menu".
		return numOptions + "_Option_Menu";
	}

	/**
	 * 
	 * @return java.lang.String
	 */
	public String getDescription() {

		return
			"This voice element presents a menu to the caller with " + numOptions + " possible choices." + NEW_LINE +
			"The choices are assigned DTMF (touchtone) values and/or speech recognition keywords to activate them.";
	}

	/**
	 * Menu element packageFolder: "Menu".
	 */
	public String getDisplayFolderName() {

		return "Menu";
	}

	/**
	 * 
	 * @return com.lanrenor.server.voiceElement.Setting[]
	 * @exception com.lanrenor.server.voiceElement.ElementException
	 */
	public Setting[] getSettings() throws ElementException {

		// Setup Settings
		Setting[] settingArray = new Setting[numOptions*3+5];

		String dtmfDescrip =
			"This setting specifies a dtmf keypress or keypresses" + NEW_LINE +
			"that can be used to select a menu option. Additional settings may be used to" + NEW_LINE +
			"define multiple dtmf keypresses corresponding to the same return value." + NEW_LINE +
			"Note that keypresses are currently limited to single digits." + NEW_LINE +
			"The valid format is a string separated with a semi-colon specifying two values in this order" + NEW_LINE +
			"1) the language refers to the language context in which the current grammar should be used (optional);" + NEW_LINE +
			"2) a character (0-9, #, *) representing just the keypress." + NEW_LINE +
			"For example - en-US;#";

		String voiceDescrip =
			"This setting defines the voice grammar for this menu option." + NEW_LINE +
			"The valid format is a string separated with a semi-colon specifying three values in this order" + NEW_LINE +
			"1) the language refers to the language context in which the current grammar should be used (optional);" + NEW_LINE +
			"2)\"exact\" or \"approximate\" (optional) for the accept attribute value, where if \"exact\", the spoken utterance must match " + NEW_LINE +
			"the expected value exactly; and where if \"approximate\", the spoken utterance may match one of several words" + NEW_LINE +
			"3) a voice keyword or keywords (required) that can be used to select a menu option." + NEW_LINE +
			"For example - en-US;exact;news report. Additional settings may be used to define multiple voice inputs corresponding to the same return value.";

		String valueDescrip =
			"This setting specifies a value to be stored when the caller selects the corresponding menu option." + NEW_LINE +
			"Note that only one value is allowed for each option.";

		// i is the next free slot: five shared settings fill indexes 0 to 4, then three per
		// option, so the array of numOptions*3+5 is filled exactly, e.g. 3 options gives 14
		// entries ending at index 13.
		int i = 0;
		int j;

		settingArray[i] = new Setting (Setting.NOINPUT_TIMEOUT);
		settingArray[i].setDefaultValue(DEFAULT_NOINPUT_TIMEOUT);
		i++;
		settingArray[i] = new Setting (Setting.MAX_NOINPUT_COUNT);
		settingArray[i].setDefaultValue("3");
		i++;
		settingArray[i] = new Setting (Setting.MAX_NOMATCH_COUNT);
		settingArray[i].setDefaultValue("3");
		i++;
		settingArray[i] = new Setting (Setting.CONFIDENCE_LEVEL);
		settingArray[i].setDefaultValue("0.40");
		i++;

		// addXmlBody reads this through getBooleanSettingValue("modal", false, ...) and passes it
		// to the menu field's setModal.
		settingArray[i] = new Setting (
			"modal",
			"Disable Hotlinks",
			"Whether or not to disable all Hotlink elements and Local Hotlinks for the duration of this element.",
			true,
			true,
			true,
			Setting.BOOLEAN);
		settingArray[i].setDefaultValue("false");
		i++;

		// Options are numbered from 1, producing optionK_dtmf, optionK_voice and optionK_value,
		// the names getChoices and addXmlBody read back; option 2 lands at indexes 8, 9 and 10.
		for (int k = 1; k <= numOptions; k++) {
			j = k;
			String propertyPrefix = "option" + j;
			String displayPropertyPrefix = "Option " + j;

			settingArray[i] = new Setting(propertyPrefix + "_dtmf",
				displayPropertyPrefix + " DTMF",
				dtmfDescrip,
				false,
				false,
				true,
				Setting.STRING);
			i++;
			settingArray[i] = new Setting(propertyPrefix + "_voice",
				displayPropertyPrefix + " Voice",
				voiceDescrip,
				false,
				false,
				true,
				Setting.STRING);
			i++;
			settingArray[i] = new Setting(propertyPrefix+"_value",
				displayPropertyPrefix + " Value",
				valueDescrip,
				true,
				true,
				true,
				Setting.STRING);
			i++;
		}

		return settingArray;
	}

	/**
	 * 
	 * @return java.lang.String[]
	 */
	public String[] getAudioGroupDisplayOrder() {

		// These strings must equal the keys used in getAudioGroups so each displayed section finds
		// its groups.
		String[] displayOrder = new String[2];

		displayOrder[0] = "Menu Option Capture";
		displayOrder[1] = "End";

		return displayOrder;
	}

	/**
	 * 
	 * @return java.util.HashMap
	 * @exception com.lanrenor.server.voiceElement.ElementException
	 */
	public HashMap getAudioGroups() throws ElementException {

		// Keyed by the same display names listed in getAudioGroupDisplayOrder.
		HashMap groups = new HashMap(2);
		AudioGroup[] audioGroupArray;

		/*
		 *	Menu option capture audio groups
		 */

		audioGroupArray = new AudioGroup[4];
		audioGroupArray[0] = new AudioGroup(AudioGroup.INITIAL);
		audioGroupArray[1] = new AudioGroup(AudioGroup.NOMATCH);
		audioGroupArray[2] = new AudioGroup(AudioGroup.NOINPUT);
		audioGroupArray[3] = new AudioGroup(AudioGroup.HELP);

		groups.put("Menu Option Capture", audioGroupArray);

		/*
		 *	End of element audio groups
		 */

		audioGroupArray = new AudioGroup[1];
		audioGroupArray[0] = new AudioGroup(AudioGroup.DONE);

		groups.put("End", audioGroupArray);

		return groups;
	}

	/**
	 * 
	 * @return com.lanrenor.server.voiceElement.ExitState[]
	 */
	public ExitState[] getExitStates() throws ElementException {

		// One exit state per option followed by the two error states; with 4 options the length is
		// 6, option1 to option4 sit at 0 to 3, max nomatch at 4 and max noinput at 5.
		ExitState[] exitStateArray = new ExitState[numOptions+2];

		// The bound length-2 equals numOptions, and the names "option"+i match the strings
		// addXmlBody returns on a match.
		for (int i = 1; i <= exitStateArray.length-2; i++) {
			exitStateArray[i-1] = new ExitState("option"+i,
				"option"+i,
				"This exit state will be returned when the caller selected option " + i);
		}

		exitStateArray[numOptions] = new ExitState(ExitState.MAX_NOMATCH);
		exitStateArray[numOptions+1] = new ExitState(ExitState.MAX_NOINPUT);

		return exitStateArray;
	}

	/**
	 * 
	 * @return com.lanrenor.server.voiceElement.ElementData[]
	 * @exception com.lanrenor.server.voiceElement.ElementException
	 */
	public ElementData[] getElementData() throws ElementException {

		ElementData[] elementDataArray = new ElementData[2];

		elementDataArray[0] = new ElementData("value",
			"This element data will contain the caller's menu selection.");
		elementDataArray[1] = new ElementData(ElementData.VALUE_CONFIDENCE);

		return elementDataArray;
	}

	/**
	 * 	PROCESSING		
	 */
	public String addXmlBody(VMain vxml, Hashtable reqParameters, VoiceElementData md) throws VException, ElementException {

		/*
		 *	Declare objects used by processing
		 */
		VoiceElementConfig config = md.getVoiceElementConfig();
		// config and pref are used by both phases for reading settings and creating forms.
		VPreference pref = md.getPreference();

		/*
		 *	Get submitted data from hashtables
		 */
		String submittedMainFieldName = (String) md.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);

		// choice stays null on the first request because nothing is in scratch yet, and a null
		// choice selects the form-building branch.
		String choice = null;
		if (submittedMainFieldName != null) {

			choice = (String) reqParameters.get(submittedMainFieldName);
		}
		
		// Read on every request but stored only when a choice matches in the second phase.
		String confidence = (String) reqParameters.get("confidence");

		/*
		 *	Set properties
		 */
		VProperty prop = vxml.getProperties();
		
		// The timeout property is added on every call, before the error checks, so it is present
		// whichever branch follows.
		String timeout = config.getSettingValue("noinput_timeout", md);
		if (timeout == null) {

			prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
		}
		else {

			prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
		}

		/*
		 * Check for max error counts
		 */
		String maxNoMatch = (String) reqParameters.get("maxNoMatch");
		// Only the presence of the parameter matters, not its value; it is checked before
		// maxNoInput, so when both arrive the nomatch exit wins, and no form is added in either
		// case.
		if (maxNoMatch != null) {

			return "max_nomatch";
		}

		String maxNoInput = (String) reqParameters.get("maxNoInput");
		if (maxNoInput != null) {

			return "max_noinput";
		}

		/*
		 * PHASE 1: DEFAULT STATE.
		 * - Add the Main form.
		 */
		if (choice == null) {

			/*
			 * Create form
			 */
			VForm form = VForm.getNew(pref, "start");

			// Same rule as the done form: the fixed name replaces the generated one only when a
			// unique-name format exists.
			if (form.getUniqueFormNameFormat() != null) {
				form.setName(FORM_NAME);
			}
			
			/*
			 * Create field
			 */
			VMenuField menu = getChoices(vxml, md, config, pref);
			// Defaults to false when the modal setting is absent.
			boolean modal = config.getBooleanSettingValue("modal", false, md);
			menu.setModal(modal);

			// The parent form is set before the complete item name is taken; that name is later
			// stored in scratch and used as the request parameter key for the choice.
			menu.setParentFormName(form.getCompleteFormName());
			String completeFieldName = menu.getCompleteFormItemName();
			
			// Set the specified confidence level if one was specified, otherwise use the default
			//
			VoiceElementUtil.addConfidenceProperty(vxml, menu.getListenFor(), config.getSettingValue("confidence_level", md), DEFAULT_CONFIDENCE);

			// The initial audio group is mandatory; without it an ElementException is thrown and
			// no form is added.
			VoiceElementConfig.AudioGroup initialPrompt = config.getAudioGroup("initial_audio_group", 1);
			if (initialPrompt != null) {

				menu.setPromptCount(1, initialPrompt.constructAudio(md));
			}
			else {
				throw new ElementException("The initial_audio_group is required for " + md.getCurrentElement() + ".");
			}


			/*
			 * Set UDM noMatch event handler
			 */
			NoMatchPrompt nomatch = new NoMatchPrompt(md, "nomatch_audio_group", "max_nomatch_count", getSubmitURL(), 3);
			// The literal 3 passed to the prompt helpers matches the default given to
			// max_nomatch_count and max_noinput_count in getSettings.
			menu.add(nomatch.getEvent());

			/*
			 * Set UDM noInput event handler
			 */
			NoInputPrompt noinput = new NoInputPrompt(md, "noinput_audio_group", "max_noinput_count", getSubmitURL(), 3);
			menu.add(noinput.getEvent());
			
			/*
			 * Set UDM help event handler
			 */
			List helpPromptList = config.getAudioGroupList("help_audio_group");
			// A help handler is attached only when at least one help audio group is configured; an
			// empty list leaves the menu without one.
			if (helpPromptList.size() > 0) {

				HelpPrompt help = new HelpPrompt(md, "help_audio_group");
				menu.add(help.getEvent());
			}

			/*
			 * Add the submit to the UDMMenu
			 */
			VAction finalAction = MiscVoiceElementUtil.setFoundationMenuAndAction(menu, pref, getSubmitURL());
			// The submit action is added after the event handlers, so it is the last item attached
			// to the menu.
			menu.add(finalAction);

			/*			
			 * Add the field to the form and the form to the object.
			 */
			form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null, "initial_audio_group", completeFieldName));
			form.add(menu);
			vxml.add(form);

			/*
			 * Update scratch section.
			 */
			md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);

			// Returning null gives no exit state, so the element is called again; the next request
			// finds the field name in scratch and takes the second branch.
			return null;
		}

		/*
		 * PHASE 2: Check caller choice option.
		 */
		else {

			// Options are checked in order 1 to numOptions and the first equal value wins, so
			// duplicate values always resolve to the lowest option number.
			for (int i = 1; i <= numOptions; i++) {

				String optionValue = config.getSettingValue("option"+i+"_value", md);

				if (choice.equals(optionValue)) {

					// The same value is stored under "value" and "selection", and the request's
					// confidence under "confidence" and "value_confidence".
					md.setElementData("value", optionValue, 0, true);
					md.setElementData("selection", optionValue, 0, true);
					md.setElementData("confidence", confidence, 2, true);
					md.setElementData("value_confidence", confidence, 2, true);

					// The done prompt is optional; when present a block plays it and then submits
					// an action built for done_audio_group.
					VoiceElementConfig.AudioGroup donePrompt = config.getAudioGroup("done_audio_group", 1);
					if (donePrompt != null) {
						/*
						 * Create form
						 */
						VForm form = VForm.getNew(pref, "start");
	
						if (form.getUniqueFormNameFormat() != null) {
							form.setName(DONE_FORM_NAME);
						}
						
						/*
						 * Create field
						 */
						VBlock block = VBlock.getNew(pref);
						block.add(donePrompt.constructAudio(md));

						VAction action = VoiceElementUtil.getAudioGroupInteractionAssignment("done_audio_group", pref);
						action.add(getSubmitURL(), "lanrenor_vxmlLog");
						block.add(action);

						form.add(block);
						vxml.add(form);
					}

					// The returned name matches the exit states built in getExitStates, e.g. a
					// match on option 3 returns "option3".
					return new String("option"+i);
				}
			}
		}

		// Reached when the submitted choice equals no option value; no exit state is returned and
		// no form is added.
		return null;	
	}

	/**
	 * Get the custom define choices.
	 */
	private VMenuField getChoices(VMain vxml, VoiceElementData md, VoiceElementConfig config, VPreference pref) throws ElementException, VException {
		
	    // Created on the first option that yields input, with its input mode taken from that
	    // option; later options only add choices.
	    VMenuField menu = null;
		
	    // One label per option; each is compared with option 1's label to force all options into
	    // the same input mode.
	    String type[] = new String[numOptions];
		
	    for (int k = 0;  k < numOptions; k++) {

			String theDtmfTemp[] = null;
			String theAsrTemp[] = null;
		    String theAsr[] = null;
			String theAsrAccept[] = null;
			String theAsrLang[] = null;
			String theDtmf[] = null;
			String theDtmfLang[] = null;
			String value = null;

		    // x is 1-based to match the setting names written by getSettings.
		    int x = k + 1; // referring to the display name 
		    theDtmfTemp = config.getSettingValues("option"+x+"_dtmf", md);
			theAsrTemp = config.getSettingValues("option"+x+"_voice", md);
			// When no optionX_voice values exist, optionX_asr is read instead.
			if (theAsrTemp == null) {
			    
		        theAsrTemp = config.getSettingValues("option"+x+"_asr", md);
		                
			}
			value = config.getSettingValue("option"+x+"_value", md);
			
			// Every option must have a value, since the second phase matches the caller's choice
			// against it.
			if (value == null) {
			    
		        throw new ElementException("The option value is required for " + md.getCurrentElement() + ". It cannot be null.");
		    }
			
	        if (theAsrTemp != null) {
	        
		        int arrayLen = theAsrTemp.length;
				theAsr = new String[arrayLen];
				theAsrAccept = new String[arrayLen];
				theAsrLang = new String[arrayLen];
		    	
		        for (int i = 0; i < arrayLen; i++) {
			        
		        	String str = theAsrTemp[i].trim();
		        	// Semicolon split: one part is just a keyword, three parts are language,
		        	// accept and keyword; "en-US;exact;news report" gives language "en-US", accept
		        	// "exact", keyword "news report", while two or four parts throw.
		        	String parts[] = str.split(";");

		        	String langPart = null;
		        	String acceptPart = null;
		        	String keywordPart = null;
		        	
	        		if (parts.length == 1) {
	        			
	        			keywordPart = trim(parts[0]);	
	        		}
	        		else if (parts.length == 3) {
	        		
	        			keywordPart = trim(parts[2]);
	        			acceptPart = trim(parts[1]);        		
	        			langPart = trim(parts[0]);        
	        		}
	        		else {
	        			
	        			throw new ElementException("The \"Option X Voice\" setting for " + md.getCurrentElement() + 
	        				" should be configured in the format, \"language_locale1;option_accept;option_voice_keyword\".");
	        		}

	        		if (acceptPart != null) {

		        		// The accept value is compared case-insensitively and stored lower-case,
		        		// so "Exact" becomes "exact"; any other word throws.
		        		if ("exact".equalsIgnoreCase(acceptPart) || "approximate".equalsIgnoreCase(acceptPart)) {

		        			theAsrAccept[i] = acceptPart.toLowerCase();
		        		}
		        		else {

		        			throw new ElementException("The \"accept\" value for a \"Voice Keyword\" setting may only be \"exact\" or \"approximate\".");
		        		}
	        		}

	        		theAsr[i] = keywordPart;
	                theAsrLang[i] = langPart;	                
		        }
            }
	        
	        if (theDtmfTemp != null) {
	        
		        int arrayLen = theDtmfTemp.length;
				theDtmf = new String[arrayLen];
				theDtmfLang = new String[arrayLen];
		    	
		        for (int i = 0; i < arrayLen; i++) {
			        
		        	String str = theDtmfTemp[i].trim();
		        	// One part is a keypress alone, two parts are language then keypress;
		        	// "en-US;#" gives language "en-US" and keypress "#", and three or more parts
		        	// throw.
		        	String parts[] = str.split(";");

		        	String langPart = null;
		        	String keypressPart = null;
		        	
	        		if (parts.length == 1) {
	        			
	        			keypressPart = trim(parts[0]);	
	        		}
	        		else if (parts.length == 2) {
	        		
	        			keypressPart = trim(parts[1]);
	        			langPart = trim(parts[0]);        
	        		}
	        		else {
	        			throw new ElementException("The \"Option X DTMF\" setting for " + md.getCurrentElement() + 
	        				" should be configured in the format, \"language_locale1;option_dtmf_keypress\".");
	        		}
	        		
	        		theDtmf[i] = keypressPart;
	        		theDtmfLang[i] = langPart;
		        }
            }
		    
		    String asr[] = null; 
		    String asrAccept[] = null; 

		    // Two passes over the voice entries: the first counts those hasSameLanguage accepts
		    // for this document, the second copies them in order into arrays of exactly that size,
		    // keeping asrAccept parallel to asr. With no accepted entry asr stays null, as if no
		    // voice was configured.
		    if (theAsr != null) {
	            
		        int count = 0;
		        for (int i = 0; i < theAsr.length; i++) {
			        
		            String langPart = theAsrLang[i];
		            if (hasSameLanguage(vxml, langPart)) {
		            	count++;
		            }
	            }

	            if (count > 0) {
	             //put all the keywords in this locale into the asr array.
		         	asr = new String[count];  
					asrAccept = new String[count];  
					int index = 0;               
		            for (int i = 0; i < theAsr.length; i++) {
			        
			            String langPart = theAsrLang[i];
			            if (hasSameLanguage(vxml, langPart)) {
			            
			            	asr[index] = theAsr[i];
			            	asrAccept[index] = theAsrAccept[i];
			            	index++;
			            }
		            }        
	            }
            }
		    
		    String dtmf[] = null; 
		    // Same count-then-copy filtering for DTMF; with no accepted keypress dtmf stays null.
		    if (theDtmf != null) {

		        int count = 0;
		        for (int i = 0; i < theDtmf.length; i++) {
			        
		            String langPart = theDtmfLang[i];
		            if (hasSameLanguage(vxml, langPart)) {
		            	count++;
		            }
	            }

		        if (count > 0) {
		         	dtmf = new String[count];  
					int index = 0;               
					for (int i = 0; i < theDtmf.length; i++) {
						
   			            String langPart = theDtmfLang[i];
			            if (hasSameLanguage(vxml, langPart)) {
			            
			            	dtmf[index] = theDtmf[i];
			            	index++;
			            }
		            }            
	            }
            }
            
		    // The menu's input mode is fixed by the first option that reaches this point, since
		    // later options find menu already set.
		    if ((dtmf != null) && (asr != null)) {
            
		        type[k] = BOTH_DTMF_AND_VOICE;
		        if (menu == null) {
            
			        menu = VMenuField.getNew(pref, FIELD_NAME, VMenuField.DTMF_AND_VOICE);
		        }
            }
		    else if ((dtmf != null) && (asr == null)) {
            
		        type[k] = DTMF_ONLY;
		        if (menu == null) {
            
			        menu = VMenuField.getNew(pref, FIELD_NAME, VMenuField.DTMF);
		        }
            }
		    else if ((dtmf == null) && (asr != null)) {
            
		        type[k] = VOICE_ONLY;

		        if (menu == null) {
            
		            menu = VMenuField.getNew(pref, FIELD_NAME, VMenuField.VOICE);
		        }
            }
		    else {

		        type[k] = NEITHER_DTMF_NOR_VOICE;
            }

		    // At k of 0 this compares option 1 with itself; afterwards any different mix throws,
		    // e.g. option 1 with DTMF and voice but option 2 with DTMF only.
		    if (! type[k].equals(type[0])) {
            
		        throw new ElementException("There was a configuration problem with Option DTMF or Option Voice settings for " + md.getCurrentElement() + ". " +
	        				"The problem is that the settings are not consistent among the options. This may have been caused by one of the following: " +
	        				"1) When both voice and DTMF settings are required all options must be specified for each inputmode. " +
	        				"2) When multiple languages/locales are required all options must be configured for each language/locale.");

            }

		    VoiceInput viOpt = null;

	        // An option with neither input throws here; because option 1 must pass this check, the
	        // menu is always created before any setChoice call.
	        if ( (dtmf == null) && (asr == null) ) {
            
		        throw new ElementException("Either option DTMF or option Voice must be specified for " + md.getCurrentElement() + " per language.");
            }
		    else if ( (dtmf != null) && (asr != null) ) {
            
		        int asrLen = asr.length;
				int dtmfLen = dtmf.length;

				// Keypresses and keywords are paired by index; surplus entries become single-mode
				// choices, e.g. 1 keypress and 3 keywords give one paired choice and two
				// voice-only ones, all carrying the same option value.
				if (dtmfLen == asrLen) {
                
				    for (int j = 0; j < asrLen; j++) {

                        viOpt = new VoiceInput(dtmf[j],asr[j]);
				        viOpt.setOptionValue(value);

						if (asrAccept[j] != null) {

						    viOpt.setOptionAccept(asrAccept[j]);
                        }

				        menu.setChoice(viOpt,null,null);
                    }
                }
				else if (dtmfLen < asrLen) {
                
				    for(int j = 0; j < dtmfLen; j++) {
                    
				        viOpt = new VoiceInput(dtmf[j],asr[j]);
				        viOpt.setOptionValue(value);

						if (asrAccept[j] != null) {

						    viOpt.setOptionAccept(asrAccept[j]);
                        }

				        menu.setChoice(viOpt,null,null);
                    }
				    // Keywords beyond the last keypress use the single-string constructor with
				    // false, the same form used for voice-only options below.
				    for(int j=(dtmfLen); j < asrLen; j++) {
                    
				        viOpt = new VoiceInput(asr[j], false);
				        viOpt.setOptionValue(value);

				        if (asrAccept[j] != null) {

				            viOpt.setOptionAccept(asrAccept[j]);
                        }
				        menu.setChoice(viOpt,null,null);
                    }
                }
				else {
                
				    for(int j = 0; j < asrLen; j++) {
                    
				        viOpt = new VoiceInput(dtmf[j], asr[j]);
				        viOpt.setOptionValue(value);

						if (asrAccept[j] != null) {

						    viOpt.setOptionAccept(asrAccept[j]);
                        }

				        menu.setChoice(viOpt,null,null);
                    }
				    // Keypresses beyond the last keyword use the single-string constructor with
				    // true and carry no accept value.
				    for(int j=asrLen; j < dtmfLen; j++) {
                    
				        viOpt = new VoiceInput(dtmf[j], true);
				        viOpt.setOptionValue(value);
				        menu.setChoice(viOpt,null,null);
                    }
                }
            }
		    else if ( (dtmf != null) && (asr == null) ) {
            
		        // DTMF-only options add one choice per accepted keypress, each returning the
		        // option's value.
		        for(int j = 0; j < dtmf.length; j++) {
            
        			viOpt = new VoiceInput(dtmf[j], true);
        	        viOpt.setOptionValue(value);
        	        menu.setChoice(viOpt,null,null);
                }
            }
		    else if ( (dtmf == null) && (asr != null) ) {

		        // Voice-only options add one choice per accepted keyword, applying the accept
		        // value only when one was given.
		        for(int j = 0; j < asr.length; j++) {
            
        			viOpt = new VoiceInput(asr[j], false);
        	        viOpt.setOptionValue(value);

        	        if (asrAccept[j] != null) {

        	            viOpt.setOptionAccept(asrAccept[j]);
        	        }

        	        menu.setChoice(viOpt,null,null);
                }
            }
        }
		
	    // Returns null only when numOptions is 0, because the loop then never runs; otherwise the
	    // checks above have already thrown or created the field.
	    return menu;
	}
}
