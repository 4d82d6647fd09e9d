/*
 * Describes a date-capture voice element with a confirmation menu to the framework. A caller's
 * date is collected, then accepted or disconfirmed and re-entered. It has twelve settings with
 * defaults, covering capture and confirmation limits and their own confidence levels. Its audio
 * groups fall into capture, confirm and end sections, and it has four exit states, including one
 * for too many disconfirmations. The constructor fills the inherited form and field names, this
 * time including a confirm form. traverseCallFlow hands requests to the inherited confirming
 * traversal. getAudioGroups rebuilds the settings to read the input mode setting's real name.
 */
package com.lanrenor.server.voiceElement.date;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.AudioGroup;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.Dependency;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.ExitState;
import com.lanrenor.server.voiceElement.MBasicElement;
import com.lanrenor.server.voiceElement.Setting;

import java.util.HashMap;
import java.util.Hashtable;

public class MBasicDateWithConfirm extends MBasicElement 
    implements LanrenorElement
{
     
	/**
	 * Form names carry a "WC" part and so differ from the plain date element, while the two field
	 * names are the same strings that element uses.
	 */
	private static final String BASIC_DATE_MAIN_FORM = "dateWCMainForm";
	private static final String CONFIRM_FORM = "dateWCConfirmForm";
	private static final String DONE_FORM =	"dateWCDoneForm";
		
	//field names
	private static final String COLLECT_FIELD = "dateCollectField";
    private static final String CONFIRM_FIELD = "dateConfirmField";	
	
	/**
	 * Unlike the plain date element, confirmFormName is also set, because the confirming traversal
	 * needs a form for the accept-or-reenter menu.
	 */
	public MBasicDateWithConfirm()
	{
		mainFormName = BASIC_DATE_MAIN_FORM;
		confirmFormName = CONFIRM_FORM;
		doneFormName = DONE_FORM;
		collectFieldName = COLLECT_FIELD;
		confirmFieldName = CONFIRM_FIELD;	
	}

	public String getElementName() 
	{
		return "Date_With_Confirm";
	}

	public String getDescription() 
	{
		return "This voice element captures a date value entered by the caller, " +
			"and presents a confirmation menu allowing the caller to either " +
			"accept their entry or re-enter the date."; 
	}
	
	public String getDisplayFolderName() 
	{
		return "Date & Time";
	}

	public Setting [] getSettings() 
        throws ElementException 
	{
		// Entries are addressed by index below and in getAudioGroups, which treats index 0 as the
		// input mode. Indexes 2 to 6 are counts, 7 and 8 are confidence levels, and 9 to 11 are
		// flags and maxnbest, so inserting an entry shifts every later index.
		Setting [] settings = new Setting[12];
        settings[0] = new Setting(Setting.INPUTMODE);
        settings[1] = new Setting(Setting.NOINPUT_TIMEOUT);
		settings[2] = new Setting("collect_max_noinput_count", 
            "Date Max NoInput Count", "The maximum number of noinput events " +
            "allowed during date capture. Possible values: int >= 0. " + 
            "0 = infinite noinputs. Default = 3.",
            true, true, true, new Integer(0), null);
		settings[3] = new Setting("collect_max_nomatch_count", 
            "Date Max NoMatch Count", 
            "The maximum number of nomatch events allowed during " +
            "date capture. Possible values: int >= 0. " +
			"0 = infinite nomatches. Default = 3.",
            true, true, true, new Integer(0), null);
		// Confirmation has its own noinput and nomatch limits, separate from the capture limits at
		// indexes 2 and 3. Each uses Integer 0 as lower bound and no upper bound, with 0
		// documented as unlimited.
		settings[4] = new Setting("confirm_max_noinput_count", 
            "Confirm Max NoInput Count", 
            "The maximum number of noinput events allowed during " +
            "confirmation. Possible values: int >= 0." +
			" 0 = infinite noinputs. Default = 3.",
            true, true, true, new Integer(0), null);
		settings[5] = new Setting("confirm_max_nomatch_count", 
            "Confirm Max NoMatch Count", 
            "The maximum number of nomatch events allowed during " +
            "confirmation. Possible values: int >= 0. " +
			"0 = infinite nomatches. Default = 3. ",
            true, true, true, new Integer(0), null);
		// This limit pairs with the MAX_DISCONFIRMED exit state declared in getExitStates; 0 is
		// documented as allowing unlimited disconfirmations.
		settings[6] = new Setting("max_disconfirmed_count", 
            "Max Disconfirmed Count", 
            "The maximum number of times a captured date input can be " +
            "disconfirmed. Possible values: int >= 0." +
			" 0 = infinite disconfirmations. Default = 3.",
            true, true, true, new Integer(0), null);
        settings[7] = new Setting("collect_confidence_level", 
                "Date Confidence Level",
                "The confidence level threshold to use during date capture. " +
                "Possible values: decimal (0.0 - 1.0). Default = 0.40.",
                true, true, true, new Float(0.0f), new Float(1.0f));
        // The confirmation threshold has the same 0.0 to 1.0 bounds as capture but a higher
        // default: 0.50 against 0.40.
        settings[8] = new Setting("confirm_confidence_level", 
                "Confirm Confidence Level", 
                "The confidence level threshold to use during confirmation. " +
                "Possible values: decimal (0.0 - 1.0). Default = 0.50. ",
            	true, true, true, new Float(0.0f), new Float(1.0f));
        settings[9] = new Setting("modal", "Disable Hotlinks",
                "Whether or not to disable all Hotlink elements and Local Hotlinks " +
                "for the duration of this element.",
                true, true, true, Setting.BOOLEAN);
        settings[10] = new Setting("secure_logging", "Secure Logging",
                "Whether or not to enable logging of potentially sensitive data of the " +
                "Date_With_Confirm element. If set to true, the element's potentially " +
                "sensitive data will not log. Default = false.",
                true, true, true, Setting.BOOLEAN);
		// The lower bound is 1, matching "int >= 1" in the description, unlike the count settings
		// whose lower bound is 0.
		settings[11] = new Setting("maxnbest", "Maxnbest",
                "Specifies the maximum number of speech recognition results that can be " +
                "generated per voice input. Possible values: int >= 1. Default = 1.",
                true, true, true, Integer.valueOf(1), null);
        
	    // Default strings repeat the values quoted in each description. Index 7 gets 0.40 and
	    // index 8 gets 0.50, so swapping those two entries would swap their defaults.
	    settings[0].setDefaultValue("both");
	    settings[1].setDefaultValue("5s");
	    settings[2].setDefaultValue("3");
	    settings[3].setDefaultValue("3");
	    settings[4].setDefaultValue("3");
	    settings[5].setDefaultValue("3");
	    settings[6].setDefaultValue("3");
	    settings[7].setDefaultValue("0.40");
	    settings[8].setDefaultValue("0.50");
	    settings[9].setDefaultValue("false");
	    settings[10].setDefaultValue("false");
		settings[11].setDefaultValue("1");
	    
        //Settings 7, 8 and 11 depend on setting 0 (the input mode)
        Dependency[] dependencies =
            new Dependency[] { new Dependency(
                    settings[0].getRealName(),
                    "both",
                    Dependency.EQUAL),
                    new Dependency(settings[0].getRealName(),
                            "voice",
                            Dependency.EQUAL)};
        // The capture and confirm confidence levels and maxnbest share one dependency array. It
        // holds two EQUAL links to the input mode, for "both" and for "voice".
        settings[7].setDependencies(dependencies);
        settings[8].setDependencies(dependencies);
	    settings[11].setDependencies(dependencies);
        
	    return settings;
	}

	public String[] getAudioGroupDisplayOrder() 
	{
		String[] dgNames = new String[3]; 
		dgNames[0] = "Date Capture";
        dgNames[1] = "Date Confirm";
	    dgNames[2] = "End";       
	    
	    return dgNames;
	}

	public HashMap getAudioGroups() 
        throws ElementException 
	{
		// Three keys, matching the three names returned by getAudioGroupDisplayOrder in the same
		// spelling.
		HashMap hm = new HashMap(3);
        
		AudioGroup[] dateCaptureGroups = new AudioGroup[4];
        
		dateCaptureGroups[0] = new AudioGroup("collect_initial_audio_group",
            "Date Initial",
			"This audio group will be played on entry into the voice element.",
			true, true);
		dateCaptureGroups[1] = new AudioGroup("collect_nomatch_audio_group", 
            "Date NoMatch", 
            "This audio group will be played when the caller enters an invalid date.", 
			false, false);
		dateCaptureGroups[2] = new AudioGroup("collect_noinput_audio_group", 
            "Date NoInput", 
            "This audio group will be played when the caller does not respond to the " +
            "prompt to enter a date.",
			false, false);
		dateCaptureGroups[3] = new AudioGroup("collect_help_audio_group", 
            "Date Help",
			"This audio group will be played when the caller says 'help' " +
            "after being prompted to enter a date.",
			false,false);
        
		hm.put("Date Capture", dateCaptureGroups);
        
        // Five confirm-stage groups, the extra one being the disconfirmed prompt that the capture
        // section lacks.
        AudioGroup[] dateConfirmGroups = new AudioGroup[5];
        
		dateConfirmGroups[0] = new AudioGroup("confirm_initial_audio_group",
            "Confirm Initial",
			"This audio group will be played after the caller enters a " +
            "date, requesting the caller's confirmation of that date.",
			true, true);
		dateConfirmGroups[1] = new AudioGroup("confirm_nomatch_audio_group", 
            "Confirm NoMatch", 
            "This audio group will be played when the caller enters an invalid confirmation.", 
			false, false);
		dateConfirmGroups[2] = new AudioGroup("confirm_noinput_audio_group", 
            "Confirm NoInput", 
            "This audio group will be played when the caller does not respond " +
            "to the prompt to verify the date entered.",
			false, false);
		dateConfirmGroups[3] = new AudioGroup("confirm_help_audio_group", 
            "Confirm Help",
			"This audio group will be played when the caller says 'help' " +
            "after being prompted to verify the date entered.",
			false, false);
		dateConfirmGroups[4] = new AudioGroup("disconfirmed_audio_group", 
            "Disconfirmed",
	    "This audio group will be played when the caller disconfirms the date entered.",
			false, false);
        
		hm.put("Date Confirm", dateConfirmGroups);
               
        // The end section uses a custom "yes_audio_group" rather than AudioGroup.DONE as in the
        // plain date element. Its flags are false, true, unlike the false, false of the other
        // optional groups.
        AudioGroup[] dgEnd = new AudioGroup[1];
        dgEnd[0] = new AudioGroup("yes_audio_group", 
            "Yes",
            "This audio group will be played when the caller confirms " +
            "the date entered.",
            false, true);
        hm.put("End", dgEnd);
        
        //get Dependency info
        Setting[] settings = getSettings();
        Dependency[] dependencies = new Dependency[] {new Dependency(
        		settings[0].getRealName(), "both",
                Dependency.EQUAL), new Dependency(settings[0].getRealName(),
                        "voice", Dependency.EQUAL)}; 
        // Only the two help groups, capture index 3 and confirm index 3, get the input-mode
        // dependencies; the disconfirmed group at confirm index 4 does not.
        dateCaptureGroups[3].setDependencies(dependencies);
        dateConfirmGroups[3].setDependencies(dependencies);

		return hm;
	}

	public ExitState[] getExitStates() 
        throws ElementException 
	{
	    // Four exits: the three of the plain date element plus MAX_DISCONFIRMED for the
	    // disconfirmation limit.
	    ExitState[] exitStates = new ExitState[4];
        exitStates[0] = new ExitState(ExitState.DONE);
        exitStates[1] = new ExitState(ExitState.MAX_NOMATCH);
        exitStates[2] = new ExitState(ExitState.MAX_NOINPUT);
        exitStates[3] = new ExitState(ExitState.MAX_DISCONFIRMED);

	    return exitStates;
	}

	public ElementData[] getElementData() 
        throws ElementException 
	{
		//get element data
        ElementData[] elementDatas = new ElementData[3];
        elementDatas[0] = new ElementData(ElementData.VALUE);
		elementDatas[1] = new ElementData(ElementData.VALUE_CONFIDENCE);
        elementDatas[2] = new ElementData(ElementData.CONFIRM_CONFIDENCE);
            
		return elementDatas;
	}
	
	@Override
	protected int getVBuiltInFieldType()
	{
		return 1;
	}
    
	@Override
	protected String traverseCallFlow(VMain vxml, Hashtable reqParameters, 
        VoiceElementData voiceElementData, int vInputMode, 
        String state, String confirmVal)
		throws VException, ElementException
	{		
		// Delegates to the inherited confirming traversal with all arguments unchanged. It relies
		// on the confirm form name set in the constructor as well as the main, done and field
		// names.
		return traverseCallFlowWithConfirm(vxml, reqParameters,
            voiceElementData, vInputMode, state, confirmVal);
	}   
    
}
