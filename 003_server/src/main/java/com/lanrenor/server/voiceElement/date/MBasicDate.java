/*
 * Describes a date-capture voice element without a confirmation step to the framework: its
 * settings with defaults and input-mode dependencies, its audio groups, its exit states and the
 * data it records. The constructor fills the form and field names that MBasicElement inherits.
 * traverseCallFlow hands each request to the inherited no-confirm traversal using those names. The
 * settings array is built first, and getAudioGroups rebuilds it to read the input mode setting's
 * real name.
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

public class MBasicDate extends MBasicElement implements LanrenorElement
{

	/**
	 * The collect and confirm field names are the same strings the confirming date element uses,
	 * while the form names differ between the two elements.
	 */
	private static final String BASIC_DATE_MAIN_FORM =  "dateForm";
	private static final String DONE_FORM =	"dateDoneForm";
		
	//field names
	private static final String COLLECT_FIELD = "dateCollectField";
    private static final String CONFIRM_FIELD = "dateConfirmField";	
	
	/**
	 * Only the main, done, collect and confirm names are set; confirmFormName is not assigned
	 * here, because traversal goes through the no-confirm path.
	 */
	public MBasicDate()
	{
		mainFormName = BASIC_DATE_MAIN_FORM;
		doneFormName = DONE_FORM;
		collectFieldName = COLLECT_FIELD;
		confirmFieldName = CONFIRM_FIELD;	
	}

	public String getElementName() 
	{
		return "Date";
	}

	public String getDescription() 
	{
		return "This voice element captures a date value entered by the caller.";
	}

	public String getDisplayFolderName()
	{
		return "Date & Time";
	}

	public Setting[] getSettings() 
        throws ElementException
	{	
		// Positions are fixed: the default values, the dependencies and getAudioGroups all address
		// entries by index, with index 0 as the input mode, so a reordering must update all of
		// them together.
		Setting[] settings = new Setting[8];
		settings[0] = new Setting(Setting.INPUTMODE);
		settings[1] = new Setting(Setting.NOINPUT_TIMEOUT);		
		// The Integer 0 and the null bound match the described range of int >= 0 with no upper
		// limit; 0 is documented as meaning unlimited noinputs.
		settings[2] = new Setting("collect_max_noinput_count", "Date Max NoInput Count", "The maximum number of noinput events allowed during date capture. Possible values: int >= 0. 0 = infinite noinputs. Default = 3.",
			true, true, true, new Integer(0), null);
		settings[3] = new Setting("collect_max_nomatch_count", "Date Max NoMatch Count", "The maximum number of nomatch events allowed during date capture. Possible values: int >= 0. 0 = infinite nomatches. Default = 3.",
			true, true, true, new Integer(0), null);
		
		// The Float bounds 0.0 and 1.0 match the described decimal range, and the default 0.40 set
		// below lies inside it.
		settings[4] = new Setting("collect_confidence_level",
                "Date Confidence Level",
                "The confidence level threshold to use during date capture. " +
                "Possible values: decimal (0.0 - 1.0). Default = 0.40.",
                true, true, true, new Float(0.0f), new Float(1.0f));
		settings[5] = new Setting("modal", "Disable Hotlinks",
                "Whether or not to disable all Hotlink elements and Local Hotlinks " +
                "for the duration of this element.",
                true, true, true, Setting.BOOLEAN);
		settings[6] = new Setting("secure_logging", "Secure Logging",
                "Whether or not to enable logging of potentially sensitive data of the " +
                "Date element. If set to true, the element's potentially sensitive data " +
                "will not log. Default = false.",
                true, true, true, Setting.BOOLEAN);
		// The lower bound here is 1, not 0, matching "int >= 1", so a maxnbest of 0 falls outside
		// the stated range.
		settings[7] = new Setting("maxnbest", "Maxnbest",
                "Specifies the maximum number of speech recognition results that can be " +
                "generated per voice input. Possible values: int >= 1. Default = 1.",
                true, true, true, Integer.valueOf(1), null);
		
	    // Defaults are strings and repeat the values quoted in each description, so a change to
	    // one should be mirrored in the other.
	    settings[0].setDefaultValue("both");
	    settings[1].setDefaultValue("5s");
	    settings[2].setDefaultValue("3");
	    settings[3].setDefaultValue("3");
	    settings[4].setDefaultValue("0.40");
	    settings[5].setDefaultValue("false");
	    settings[6].setDefaultValue("false");
	    settings[7].setDefaultValue("1");
	    
	    //Settings 4 and 7 depend on setting 0 (the input mode)
	    Dependency[] dependencies =
	        new Dependency[] { new Dependency(
	                settings[0].getRealName(),
	                "both",
	                Dependency.EQUAL),
	                new Dependency(settings[0].getRealName(),
	                        "voice",
	                        Dependency.EQUAL)};
	    // The confidence level (index 4) and maxnbest (index 7) both get the same two EQUAL
	    // dependencies on the input mode, one for "both" and one for "voice".
	    settings[4].setDependencies(dependencies);	    
	    settings[7].setDependencies(dependencies);
		
		return settings;
	}
	
	public String[] getAudioGroupDisplayOrder() 
	{
		String[] dgNames = new String[2]; 
		dgNames[0] = "Date Capture";
	    dgNames[1] = "End";
	    
	    return dgNames;
	}

	public HashMap getAudioGroups() 
        throws ElementException 
	{
		// Keys must be the same strings listed by getAudioGroupDisplayOrder, so that "Date
		// Capture" and "End" each find their groups.
		HashMap hm = new HashMap(2);

		AudioGroup[] dgAddress = new AudioGroup[4];
		dgAddress[0] = new AudioGroup("collect_initial_audio_group",
				"Date Initial",
			"This audio group will be played on entry into the voice element.",
			true, true);
		dgAddress[1] = new AudioGroup("collect_nomatch_audio_group", "Date NoMatch",
			"This audio group will be played when the caller enters an invalid date.", 
			false, false);
		dgAddress[2] = new AudioGroup("collect_noinput_audio_group", "Date NoInput",
			"This audio group will be played when the caller does not respond to the " +
            "audio group to enter a date.",
			false, false);
		dgAddress[3] = new AudioGroup("collect_help_audio_group", "Date Help",
			"This audio group will be played when the caller says 'help' " +
            "after being prompted to enter a date.",
			false,false);
        
		hm.put("Date Capture", dgAddress);
		
		AudioGroup[] dgEnd = new AudioGroup[1];
        dgEnd[0] = new AudioGroup(AudioGroup.DONE);
	    hm.put("End", dgEnd);
			    
        //get Dependency info
        Setting[] settings = getSettings();
        Dependency[] dependencies = new Dependency[] {new Dependency(
            settings[0].getRealName(), "both",
            Dependency.EQUAL), new Dependency(settings[0].getRealName(),
                "voice", Dependency.EQUAL)}; 
        // Only the help group (index 3) gets the input-mode dependencies; the initial, nomatch and
        // noinput groups have none.
        dgAddress[3].setDependencies(dependencies);

		return hm;
	}

	public ExitState[] getExitStates() 
        throws ElementException 
	{
		ExitState[] exitStates = new ExitState[3];
		exitStates[0] = new ExitState(ExitState.DONE);
        exitStates[1] = new ExitState(ExitState.MAX_NOMATCH);
		exitStates[2] = new ExitState(ExitState.MAX_NOINPUT);

		return exitStates;
	}

	public ElementData[] getElementData() 
        throws ElementException 
	{
        //get element data
        ElementData[] elementDatas = new ElementData[2];
        elementDatas[0] = new ElementData(ElementData.VALUE);
        elementDatas[1] = new ElementData(ElementData.VALUE_CONFIDENCE);

        return elementDatas;
	}

	@Override
	protected int getVBuiltInFieldType()
	{
		return 1;
	}
	
	@Override
	protected String traverseCallFlow(VMain vxml, Hashtable reqParameters, VoiceElementData voiceElementData, int vInputMode, String state, String confirmVal)
		throws VException, ElementException
	{	
		// Delegates to the inherited traversal variant without a confirmation stage, passing every
		// argument through unchanged.
		return traverseCallFlowWithNoConfirm(vxml, reqParameters,
                voiceElementData, vInputMode, state, confirmVal);
	}
}
