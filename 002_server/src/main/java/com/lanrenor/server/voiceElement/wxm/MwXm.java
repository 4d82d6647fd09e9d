/*
 * Runs a post-call survey as a voice element across several requests. Each addXmlBody call loads
 * the questionnaire kept on md and resolves the survey name, auth token and survey token by
 * priority. On the first visit it also fills in metadata, prefill tags and an optional welcome
 * prompt. Later requests store the caller's reply on the first unanswered question, then either
 * render the next question through submitVxml or, once none is left, submit the answers and exit
 * with done. submitVxml records the generated field name in scratch data for the next request to
 * read, and reaching either max-count limit also submits whatever was answered.
 */
package com.lanrenor.server.voiceElement.wxm;

import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.audio.VAudio;
import com.lanrenor.core.vfc.form.VBlock;
import com.lanrenor.core.vfc.form.VBuiltInField;
import com.lanrenor.core.vfc.form.VForm;
import com.lanrenor.core.vfc.util.VAction;
import com.lanrenor.core.vfc.util.VGrammar;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.core.vfc.util.VProperty;
import com.lanrenor.core.voicebrowser.VGrammarDialogFlowV21;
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
import com.lanrenor.server.voiceElement.util.NoInputPromptWithCounters;
import com.lanrenor.server.voiceElement.util.NoMatchPromptWithCounters;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;
import com.lanrenor.server.wxm.Question;
import com.lanrenor.server.wxm.QuestionSetting;
import com.lanrenor.server.wxm.Questionnaire;
import com.lanrenor.server.wxm.WxmService;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.time.Instant;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Declares the settings, audio groups, exit states and element data used to configure the element,
 * and builds the page for each request in addXmlBody.
 */
public class MwXm  extends VoiceElementBase  implements LanrenorElement {
	
	/**
	 * Used in place of the generated form name whenever the form reports a unique-name format;
	 * both the question form and the welcome or thank-you audio form use it.
	 */
	protected static final String FORM_NAME = "formMainForm";
	/**
	 * Scratch-data key under which submitVxml records the complete field name, so that the next
	 * addXmlBody can look that name up among the request parameters.
	 */
	private static final String SUBMIT_MAIN_FIELD_NAME_SCRATCH = "the_main_field_name";
    /**
     * Applied whenever the noinput_timeout setting yields null; it is also the declared default of
     * that setting.
     */
    private static final String DEFAULT_NOINPUT_TIMEOUT = "5s";
    /**
     * Element-data key holding a comma-terminated list of element-data names recorded during a
     * visit, such as collect_noinput_count, which removePriorElementData later clears.
     */
    private static final String ELEMENT_DATA_CREATED = "element_data_created";

	
	public String getElementName() {
		return "WxM_PCS";
	}

	public String getDescription() {
		return "This Wxm element plays the post call survey questions from wxm and collects DTMF input as response"
				+ NEW_LINE + "and submits the survey to WxM";
	}

	public String getDisplayFolderName() {
		return "Wxm";
	}

	/**
	 * Builds twelve settings in a fixed array order. The defaults and dependencies below refer to
	 * the settings by index, so reordering the entries means updating those indexes too.
	 */
	public Setting[] getSettings() throws ElementException {
		Setting[] settingArray = new Setting[12];

		settingArray[0] = new Setting("voice_input",
				"Support Voice Input",
				"Whether or not to enable Multiline type of questions which takes voice input"
								+ NEW_LINE
								+ "Set it to true only if ASR is configured. Default = false."
				, true, true,
				true, Setting.BOOLEAN);

		settingArray[1] =  new Setting(Setting.NOINPUT_TIMEOUT);

		settingArray[2] = new Setting("max_noinput_count",
				"Form Max NoInput Count",
				"The maximum number of noinput events allowed during input capture."
								+ NEW_LINE
								+ "Possible values: int >= 0. 0 = infinite noinputs. Default = 3.",
				true, true,
				true, Integer.valueOf(0), null);

		settingArray[3] = new Setting("max_nomatch_count",
				"Form Max NoMatch Count",
				"The maximum number of nomatch events allowed during input capture."
								+ NEW_LINE
								+ "Possible values: int >= 0. 0 = infinite nomatches. Default = 3.",
				true, true,
				true, Integer.valueOf(0), null);

		settingArray[4] = new Setting("term_char",
				"Termination Character",
				"Specifies the character for which dtmf or voice input capture will be terminated. Default = #.",
				false, true,
				true, Setting.STRING);
		settingArray[5] = new Setting(Setting.MAX_INPUT_TIME);
		
		settingArray[6] = new Setting(Setting.FINAL_SILENCE);
		
		settingArray[7] = new Setting("survey_name",
				"Survey Name",
				"WxM survey name, If this is empty then it will be retrieved from ICM.",
                false, true,
                true, Setting.STRING);
		
		settingArray[8] = new Setting("survey_token",
				"Survey Token",
				"WxM survey token, If this is empty then it will be retrieved from WxM.",
				false, true,
				true, Setting.STRING);
		
		settingArray[9] = new Setting("auth_token",
				"Auth Token",
				"Auth token for WxM, If this is empty then it will be retrieved by API call.",
				false, true,
				true, Setting.STRING);
		
		settingArray[10] = new Setting("barge_in",
				"Barge In",
				"Whether or not to enable barge in. Default=true", true, true,
                true, Setting.BOOLEAN);

		settingArray[11] = new Setting("secure_logging",
				"Secure Logging",
				"Whether or not to enable logging of potentially sensitive data of the Form element."
								+ NEW_LINE
								+ "If set to true, the element's potentially sensitive data will not log. Default = false.",
				true, true,
				true, Setting.BOOLEAN);
		
		// Defaults by index: 0 voice_input, 1 no-input timeout, 2 and 3 the max counts, 10
		// barge_in, 11 secure_logging, 4 term_char, 5 max input time, 6 final silence. Survey
		// name, survey token and auth_token (7 to 9) get no default.
		settingArray[0].setDefaultValue("false");
		settingArray[1].setDefaultValue(DEFAULT_NOINPUT_TIMEOUT);
		settingArray[2].setDefaultValue("3");
		settingArray[3].setDefaultValue("3");
		settingArray[10].setDefaultValue("true");
		settingArray[11].setDefaultValue("false");
		settingArray[4].setDefaultValue("#");
		settingArray[5].setDefaultValue("30s");
		settingArray[6].setDefaultValue("1s");
		// Max input time and final silence matter only for voice capture, so both depend on
		// voice_input equalling true; submitVxml likewise adds them to the field only in voice
		// mode.
		Dependency depVoice = new Dependency(settingArray[0].getRealName(), "true", Dependency.EQUAL);
		Dependency[] depArrayVoice = {depVoice};
		settingArray[5].setDependencies(depArrayVoice);
		settingArray[6].setDependencies(depArrayVoice);
		return settingArray;
	}

	public String[] getAudioGroupDisplayOrder() {
		String[] displayOrder = new String[1];
		displayOrder[0] = "Audio Groups";
		return displayOrder;
	}

	/**
	 * Declares the two audio groups that the no-match and no-input prompt builders in submitVxml
	 * read, under the single heading returned by getAudioGroupDisplayOrder.
	 */
	public HashMap getAudioGroups() throws ElementException {
		HashMap groups = new HashMap(1);
		AudioGroup[] audioGroupArray = new AudioGroup[2];
		audioGroupArray[0] = new AudioGroup("noinput_audio_group",
				"NoInput Prompt",
				"This audio group will be played when the caller does not respond to the prompt to enter a value.",
				false, false);
		audioGroupArray[1] = new AudioGroup("nomatch_audio_group",
				"NoMatch Prompt",
						"This audio group will be played when the caller response does not match the field.",
				false, false);
		
		groups.put("Audio Groups", audioGroupArray);

		return groups;
	}

	/**
	 * The three exit states match the strings addXmlBody returns: done, max_nomatch and
	 * max_noinput.
	 */
	public ExitState[] getExitStates() throws ElementException {
		ExitState[] exitStateArray = new ExitState[3];
		exitStateArray[0] = new ExitState(ExitState.DONE);

		exitStateArray[1] = new ExitState(ExitState.MAX_NOMATCH);

		exitStateArray[2] = new ExitState(ExitState.MAX_NOINPUT);

		return exitStateArray;
	}

	// variable name, variable description
	public ElementData[] getElementData() throws ElementException {
		// Only value is declared here; survey_name, language, response, the count entries and the
		// masked *_secureLogging keys are set at runtime without being listed.
		ElementData[] elementDataArray = new ElementData[1];
		elementDataArray[0] = new ElementData("value",
				"This element data contains survey response captured");
		return elementDataArray;
	}

	/**
	 * Handles one request. It resolves and prepares the questionnaire, then uses the request
	 * parameters to choose between exiting on a max-count event, prompting for the current
	 * question, and recording an answer before moving on. It returns an exit-state name when the
	 * survey ends and null after adding a question form to vxml.
	 */
	public String addXmlBody(VMain vxml, Hashtable reqParameters,
			VoiceElementData md) throws VException, ElementException {

		VoiceElementConfig config = md.getVoiceElementConfig();
		VPreference pref = md.getPreference();

		Questionnaire questionnaire = null;
		Question question = null;
		QuestionSetting questionSetting =null;
		String urlSurveyName = null;
        String sessionSurveyToken = null;
        String authToken = null;
        String sessionAuthToken = null;

		// With secure_logging on, populateMetaData and populateElementData write masked values
		// under *_secureLogging keys instead of the real values.
		boolean secureLogging = config.getBooleanSettingValue("secure_logging",
				false, md);
		boolean turnOnLogging = true;
		String dfUsed = "";
		if (secureLogging) {
			turnOnLogging = false; // Don't turn on logging
		}
		String surveyName ;
		try {
			// Session inputs: CxSurveyInfo feeds the survey-name fallback and the prefill tags,
			// dfUsed becomes the cc_VAUsed tag, and SID, surveyToken and Authorization act as
			// per-call overrides when the element settings are blank.
			String cxSurveyInfo = (String) md.getControllerData()
					.getSessionData("CxSurveyInfo");
			dfUsed = (String) md.getControllerData().getSessionData("dfUsed");
            if (null!= md.getControllerData().getSessionData("SID")) {
                urlSurveyName = (String)md.getControllerData().getSessionData("SID");
            }
            if (null != md.getControllerData().getSessionData("surveyToken")) {
            	sessionSurveyToken = (String)md.getControllerData().getSessionData("surveyToken");
            }
            if (null != md.getControllerData().getSessionData("Authorization")) {
            	sessionAuthToken = (String)md.getControllerData().getSessionData("Authorization");
            }
            String elementAuthToken = config.getSettingValue("auth_token", md);
            String elementSurveyName = config.getSettingValue("survey_name", md);
            String elementSurveyToken = config.getSettingValue("survey_token", md);

            /**
             * Priority of surveyName
             *  1 Element Configuration
             *  2. Url Parameter
             *  3. ICM
             */
            if (StringUtils.isNotBlank(elementSurveyName)) {
                surveyName = elementSurveyName;
            } else if (StringUtils.isNotBlank(urlSurveyName)) {
                surveyName = urlSurveyName;
            } else {
                // Reached only when both the survey_name setting and the SID session value are
                // blank, for example on an unconfigured element during a call without SID; the
                // name is then taken from CxSurveyInfo.
                surveyName = MwXmUtil.getSurveyName(cxSurveyInfo);
            }

            /**
             * Priority of authToken
             *  1 Element Configuration
             *  2. Url Parameter
             *  3. null
             */
            if (StringUtils.isNotBlank(elementAuthToken)) {
                authToken = elementAuthToken;
            } else if (StringUtils.isNotBlank(sessionAuthToken)) {
                authToken = sessionAuthToken;
            }else {
                // If neither source gives a token, null is passed to the questionnaire lookup, the
                // token lookup and the question-settings call.
                authToken = null;
            }
            // The questionnaire is kept on md, so its answers and its welcome-completed flag carry
            // over between requests until submitAnswers clears it.
            questionnaire = md.getQuestionnare(surveyName,authToken,md.getDocumentLanguage());
            String surveyToken;
            //if wxm SurveyToken is empty in wxm Setting tab then get it from url
            if(StringUtils.isNotBlank(elementSurveyToken)){
                surveyToken = elementSurveyToken;
            }else if(StringUtils.isNotBlank(sessionSurveyToken)){
                surveyToken = sessionSurveyToken;
            }else {
                surveyToken = getSurveyToken(surveyName, authToken);
            }
            // First-visit setup runs while the welcome flag is unset. Every path out of this block
            // sets the flag; otherwise the setup and the prefill tags would be applied again on
            // the next request.
            if( !questionnaire.isWelcomeQuestionCompleted()){
                boolean isvoiceInputEnabled = config.getBooleanSettingValue("voice_input",
						false, md);
                if(!isvoiceInputEnabled){
                	// With voice_input false, multiline questions, which need voice input, are
                	// removed before any question is picked.
                	questionnaire.getResponses().removeIf(q -> q.isMultiLineText());
                }
            	questionnaire.setSurveyName(surveyName);
            	questionnaire.setCallGuid(md.getSessionId());
            	questionnaire.setId(surveyToken);
            	// Records the survey start as epoch milliseconds on the questionnaire.
            	questionnaire.setResponseDuration(System.currentTimeMillis());
            	md.setElementData("survey_name", surveyName, 0, true);
		        md.setElementData("language", md.getDocumentLanguage(), 0, true);
		        populateMetaData("cxsurveyinfo", cxSurveyInfo, md, secureLogging);

                if(null!= md.getSessionData("PodId")) {
						populateMetaData("PodId", (String) md.getSessionData("PodId"), md, secureLogging);
				}
				// Question settings supply welcome and thank-you text or audio, the hash type for
				// prefill tags, and the option prompts used to format question text. A null result
				// leaves all of these unset.
				questionSetting = WxmService
						.getQuestionSettingsForMigratedAccount(surveyName, authToken,
								md.getDocumentLanguage(), questionnaire.getUser());
				if(null != questionSetting){
					questionnaire.setWelcomeText(questionSetting.getWelcomeText());
					questionnaire.setWelcomeAudio(questionSetting.getWelcomeAudio());
					questionnaire.setThankyouText(questionSetting.getThankyouText());
					questionnaire.setThankyouAudio(questionSetting.getThankyouAudio());
					questionnaire.setHashType(questionSetting.getHashType());
					questionnaire.setOptionPromptsMap(questionSetting.getOptionPromptsMap());
					// When a welcome prompt exists, this request plays only that prompt. The audio
					// form submits nothing but the log variable, so the next request carries no
					// completeNBestStr; with the flag now set, it normally reaches the
					// first-prompt branch below.
					if(StringUtils.isNotBlank(questionnaire.getWelcomeText()) || StringUtils.isNotBlank(questionnaire.getWelcomeAudio())){
						addAudioXmlBody(vxml,questionSetting.getWelcomeText(),questionSetting.getWelcomeAudio(),md);
						populateAdditionInfo(questionnaire,cxSurveyInfo,questionnaire.getHashType(),md,dfUsed);
						questionnaire.setWelcomeQuestionCompleted(true);
						return null;	
					}
				}
				// Without a welcome prompt, the prefills are populated, the flag is set, and the
				// same request goes on to the first question.
				populateAdditionInfo(questionnaire,cxSurveyInfo,questionnaire.getHashType(),md,dfUsed);
				questionnaire.setWelcomeQuestionCompleted(true);
				
            }
            // Picks the first unanswered question; an incoming reply below is stored on this same
            // question.
            question = MwXmUtil.getUnansweredQuestion(questionnaire);
		} catch (Exception ex) {
			throw new ElementException(ex);
		}

		// The scratch entry holds the field name written by the previous submitVxml. If a request
		// parameter with that name is present, it counts as a reply, as does completeNBestStr.
		String submittedMainFieldName = (String) md
				.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
		String foundationField = null;
		if (submittedMainFieldName != null) {
			foundationField = (String) reqParameters
					.get(submittedMainFieldName);
		}
		String completeNBestStr = (String) reqParameters
				.get("completeNBestStr");
		String browserName = pref.getBrowserType();
		// For these two browser types the reply may arrive in multipleSlotStr instead; the submit
		// list that submitVxml builds for them includes that variable.
		if ((browserName.equals("osb_osr_01") || browserName
				.equals("nortel_osr_01")) && (foundationField == null)) {
			foundationField = (String) reqParameters.get("multipleSlotStr");
		}

		String confidence = (String) reqParameters.get("confidence");
		VProperty prop = vxml.getProperties();

		// These page-level properties and variables are set on every request, including requests
		// that end in an exit state.
		String timeout = config.getSettingValue("noinput_timeout", md);
        if (timeout == null) {
            prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
        } else {
            prop.add(VProperty.NOINPUT_TIMEOUT, timeout);
        }
		MiscVoiceElementUtil.setBrowserProperties(pref.getBrowserType(), prop);

		VoiceElementUtil.declareCollectionNomatchNoInputVariables(vxml);
		vxml.add("utterance_filename", "", true);

		// List of element-data names recorded so far on this element; a missing entry means none
		// have been recorded.
		String elementDataCreated = md.getElementData(md.getCurrentElement(),
                ELEMENT_DATA_CREATED);
		if (elementDataCreated == null) {
			elementDataCreated = "";
		}

			String collect_noinput_count = (String) reqParameters
					.get("noinput_count");
			String collect_nomatch_count = (String) reqParameters
					.get("nomatch_count");
			// noinput_count and nomatch_count are in the field's submit list, so they arrive with
			// replies; each one present is copied to element data and noted in the list.
			if (collect_noinput_count != null) {
				md.setElementData("collect_noinput_count", collect_noinput_count,
						1, true);
				elementDataCreated = elementDataCreated
						+ "collect_noinput_count,";
			}
			if (collect_nomatch_count != null) {
				md.setElementData("collect_nomatch_count", collect_nomatch_count,
						1, true);
				elementDataCreated = elementDataCreated
						+ "collect_nomatch_count,";
			}

			String utterance_filename = (String) reqParameters
					.get("utterance_filename");
			// A maxNoMatch parameter ends the survey early: empty unanswered questions are
			// dropped, the answers so far are stored and submitted, and the element exits with
			// max_nomatch.
			if (reqParameters.get("maxNoMatch") != null) {
				md.setElementData("filename", utterance_filename, 0, true);
                md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0,
                        false);
				WxmService.discardEmptyQuestions(questionnaire);
				populateElementData(questionnaire, md, secureLogging);
				submitAnswers(questionnaire, md);
				return "max_nomatch";
			}

			// The same early exit for the no-input limit, except that no utterance filename is
			// recorded.
			if (reqParameters.get("maxNoInput") != null) {
                md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0,
                        false);
				WxmService.discardEmptyQuestions(questionnaire);
				populateElementData(questionnaire, md, secureLogging);
				submitAnswers(questionnaire, md);
				return "max_noinput";
			}

			// No reply in the request means a question has to be prompted, either the very first
			// one or the first after a welcome prompt. A questionnaire with nothing unanswered at
			// this point is an error.
			if ((foundationField == null) && (completeNBestStr == null)) {
				if( null == question) {
					throw new ElementException("No questions found for  surveyName=" + surveyName);
				}
				// Option prompts are merged into the question text once, here; the reprompt path
				// below relies on this so that a question asked again is not formatted twice.
				question.setQuestionText(MwXmUtil.formatQuestionText(question, questionnaire.getOptionPromptsMap()));
				populateMetaData("questionText",question.getQuestionText(),md,secureLogging);
				// Multiline questions are collected by voice transcription; every other question
				// type is collected by DTMF against the question's digit regex.
				if(question.isMultiLineText()) {
					return submitVxml(vxml, reqParameters, md, question, "voice");
				} else {
					return submitVxml(vxml, reqParameters, md, question, "dtmf");
				}
			}
			/**
			 * user answered the question
			 */
			Pair<String, String> textAndLanguage = MwXmUtil.parseTranscriptionValue(completeNBestStr);
			// On a reply request the answer is stored on the question picked at entry, the first
			// unanswered one, so it fills the slot that was just prompted. A multiline question
			// keeps the transcribed text; any other question expects a number, and a reply that is
			// not one leaves the question unanswered, so it is asked again.
			if(question.isMultiLineText())
			 question.setTextInput(textAndLanguage.getLeft());
			else {
				// For example, a left part of "4" stores 4, while "four" or an empty string throws
				// and is swallowed.
				try {
					question.setNumberInput(Integer.parseInt(textAndLanguage.getLeft()));
				} catch (NumberFormatException notANumber) {
					// the question stays unanswered
				}
			}
			
			// Counts the questions still unanswered after the reply is stored. A rejected reply
			// keeps the count above zero, and getUnansweredQuestion returns that same question
			// again.
			int unAnsCount = WxmService.getUnansCount(questionnaire);
			if(unAnsCount > 0) {
				Question unAnsQuestion = MwXmUtil.getUnansweredQuestion(questionnaire);
				// a question asked again has its option prompt already
				if (unAnsQuestion != question) {
					unAnsQuestion.setQuestionText(MwXmUtil.formatQuestionText(unAnsQuestion, questionnaire.getOptionPromptsMap()));
				}
				populateMetaData("questionText",unAnsQuestion.getQuestionText(),md,secureLogging);
				if(unAnsQuestion.isMultiLineText()) {
					// The value submitVxml returns is ignored here; for a non-null question it is
					// always null, and this path falls through to return null.
					submitVxml(vxml, reqParameters, md, unAnsQuestion, "voice");
				} else {
					submitVxml(vxml, reqParameters, md, unAnsQuestion, "dtmf");
				}
			} else {
				// All questions are answered. The survey is stored and submitted before the
				// thank-you prompt is added, so a submit failure throws before any thank-you form
				// is built.
				WxmService.discardEmptyQuestions(questionnaire); //removing empty unAnswered questions
				populateElementData(questionnaire, md, secureLogging);
				submitAnswers(questionnaire, md);	
				// The thank-you form is added to vxml in the same request that returns done.
				if(StringUtils.isNotBlank(questionnaire.getThankyouText()) || StringUtils.isNotBlank(questionnaire.getThankyouAudio()))
					addAudioXmlBody(vxml, questionnaire.getThankyouText(), questionnaire.getThankyouAudio(), md);
				return "done";				
			}
		// Reached after the next unanswered question has been rendered.
		return null;
	}

	/**
	 * Stores the whole questionnaire as JSON under value, or only a masked placeholder under
	 * value_secureLogging, so with secure logging this method never writes the real responses.
	 */
	private void populateElementData(Questionnaire questionnaire,
			VoiceElementData md, boolean secureLogging) throws ElementException {
		if (secureLogging) {
			md.setElementData("value_secureLogging", "*****", 0, true);
		} else {
			md.setElementData("value",
					WxmService.getQuestionnareJson(questionnaire), 0, true);
		}
	}
	
	/**
	 * Writes one metadata entry. For example, key questionText becomes questionText_secureLogging
	 * with a masked value when secure logging is on.
	 */
	private void populateMetaData(String elementDataKey, String value,
			VoiceElementData md, boolean secureLogging) throws ElementException {
		if (secureLogging) {
			md.setElementData(elementDataKey+"_secureLogging", "*****", 0, true);
		} else {
			md.setElementData(elementDataKey, value, 0, true);
		}
	}

	/**
	 * update the vxml with given question
	 * 
	 * @throws ElementException
	 * 
	 * 
	 */
	public String submitVxml(VMain vxml, Hashtable reqParameters,
			VoiceElementData md, Question question, String inputmode)
			throws VException, ElementException {
	    
	    // A null question leaves nothing to prompt, so done is returned without adding anything to
	    // vxml.
	    if(null == question)
	        return "done";
	    
		VoiceElementConfig config = md.getVoiceElementConfig();
		VPreference pref = md.getPreference();

	
		// Field name derived from the current element, for example Survey1 gives Survey1_fld. The
		// field's complete name, derived together with its parent form, is saved in scratch data
		// at the end.
		String wxmResponseFiledName = md.getCurrentElement().concat("_fld");
		String submittedMainFieldName = (String) md
				.getScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH);
		
		String completeNBestStr = (String) reqParameters
				.get("completeNBestStr");

		String browserName = pref.getBrowserType();
		VProperty prop = vxml.getProperties();
        // Sets the same page-level timeout, browser properties and variables as addXmlBody, so
        // this method also works when called on its own.
        String timeout = config.getSettingValue("noinput_timeout", md);
        if (timeout == null) {
            prop.add(VProperty.NOINPUT_TIMEOUT, DEFAULT_NOINPUT_TIMEOUT);
        } else {
        prop.add(VProperty.NOINPUT_TIMEOUT, timeout);}
		MiscVoiceElementUtil.setBrowserProperties(pref.getBrowserType(), prop);
		VoiceElementUtil.declareCollectionNomatchNoInputVariables(vxml);
		vxml.add("utterance_filename", "", true);

		String elementDataCreated = md.getElementData(md.getCurrentElement(),
                ELEMENT_DATA_CREATED);
		if (elementDataCreated == null) {
			elementDataCreated = "";
		}

		{
			// Records the incoming counts exactly as addXmlBody does.
			String collect_noinput_count = (String) reqParameters
					.get("noinput_count");
			String collect_nomatch_count = (String) reqParameters
					.get("nomatch_count");
			if (collect_noinput_count != null) {
				md.setElementData("collect_noinput_count", collect_noinput_count,
						1, true);
				elementDataCreated = elementDataCreated
						+ "collect_noinput_count,";
			}
			if (collect_nomatch_count != null) {
				md.setElementData("collect_nomatch_count", collect_nomatch_count,
						1, true);
				elementDataCreated = elementDataCreated
						+ "collect_nomatch_count,";
			}
		}

		boolean secureLogging = config.getBooleanSettingValue(
				"secure_logging", false, md);

		// Any names in the list, whether read back from element data or appended just above, are
		// cleared from element data and the list is reset. An empty list is therefore what gets
		// stored at the end.
		if ((elementDataCreated != null) && !elementDataCreated.equals("")) {
			this.removePriorElementData(md, elementDataCreated);
			elementDataCreated = "";
		}

		// Builds the single form that holds the question field.
		VForm form = VForm.getNew(pref, "start");
		if (form.getUniqueFormNameFormat() != null) {
			form.setName(FORM_NAME);
		}

		VBuiltInField field = null;
		VProperty property = null;

		// 1 = dtmf input, 2 = voice input
		int inputModeVar = 1;
		VoiceElementUtil.addConfidenceProperty(vxml, inputmode, "0.40", "0.40");
		// Any mode other than dtmf, compared case-insensitively, is treated as voice.
		if ("dtmf".equalsIgnoreCase(inputmode)) {
			property = VProperty.getNew(pref, VProperty.INPUT_MODES, "dtmf");
			field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE,
					"PLACEHOLDER", VBuiltInField.DTMF);
			inputModeVar = 1;
		} else {
			property = VProperty.getNew(pref, VProperty.INPUT_MODES, "voice");
			field = VBuiltInField.getNew(pref, VBuiltInField.NO_TYPE,
					"PLACEHOLDER", VBuiltInField.VOICE);
			inputModeVar = 2;
		}
		field.setName(wxmResponseFiledName);
		field.setParentFormName(form.getCompleteFormName());
		String completeFieldName = field.getCompleteFormItemName();

		// The field's property set is created when absent, so the secure-logging flag and the
		// properties below always have a place to go.
		VProperty fieldProp = field.getProperties();
		if (fieldProp == null) {
			fieldProp = VProperty.getNew(pref, "com.cisco.secureLogging",
					secureLogging ? "true" : "false");
			field.setProperties(fieldProp);
		} else {
			fieldProp.add("com.cisco.secureLogging", secureLogging ? "true" : "false");
		}

		// Set the termchar
		String termChar = config.getSettingValue("term_char", md);
		// A blank term_char adds no termination property; the setting's declared default is #.
		if (StringUtils.isNotBlank(termChar)) {
			fieldProp.add("termchar", termChar);
		}

		String maxInput = config.getSettingValue("max_input", md);
		// Max input time and final silence reach voice fields only, matching the settings'
		// dependency on voice_input.
		if (inputModeVar == 2
				&& StringUtils.isNotBlank(maxInput)) {
			fieldProp.add("com.cisco.maxtime", maxInput);
		}

		String finalSilence = config.getSettingValue("final_silence", md);
		if (inputModeVar == 2
				&& StringUtils.isNotBlank(finalSilence)) {
			fieldProp.add("com.cisco.finalSilence", finalSilence);
		}

		fieldProp.add("com.cisco.outputAudioSupport", "false");

		// DTMF forms get the browser-specific form property with value 1; voice forms do not.
		if (inputModeVar != 2) {
			MiscVoiceElementUtil.setFormProperty(pref.getBrowserType(), prop,
					"1");
		}

		// The input-modes property built above limits the form to either DTMF or voice.
		form.setProperties(property);

		// This grammar carries only the document language and the regex media type. The external
		// grammar helpers below attach the actual voice or DTMF grammar before this one is set on
		// the field.
		VGrammar gram = new VGrammarDialogFlowV21();
		
		if (md.getDocumentLanguage() != null) {
			gram.setLanguage(md.getDocumentLanguage());
		}
		gram.setMediaType("application/grammar+regex");
		boolean hasInlineGrammar = false;
		boolean hasExternalGrammar = false;

		// With no slot_name setting the slot falls back to dummy, so setSlot below is always
		// called.
		String slot = config.getSettingValue("slot_name", md);
		if(slot == null){
			slot = "dummy";
		}
		String[] asr = null;
		if (inputModeVar == 2) {
				// The single entry has no semicolons, so setExternalVoiceGrammar treats it as a
				// bare URL with no weight, type or language parts.
				asr= new String[]{"builtin:speech/transcribe"};
			setExternalVoiceGrammar(asr, md, vxml, field);
		}

		if (inputModeVar == 1) {

			// The question supplies the digit regex that the DTMF reply must match; it is used as
			// an inline grammar.
			String[] dtmf  = new String[]{question.getDigitRegex()};
			setExternalDtmfGrammar(dtmf, md, field, pref);

		}
	
		field.setGrammar(gram);
		if (slot != null) {
			field.setSlot(slot);
		}

		// Set the voice field prompt.
		VAudio initAudio = VAudio.getNew(pref);
		// When barge_in has no value, the fallback here is false, although the setting's declared
		// default is true.
		boolean bargeIn = config.getBooleanSettingValue("barge_in",
				false, md);
		initAudio.setBargein(bargeIn);

		// The prompt combines the question's audio with its formatted question text.
		initAudio.add(question.getAudio(), null,question.getQuestionText(), null, false);

		field.setPromptCount(1, initAudio);

		// nomatch prompts
		NoMatchPromptWithCounters nomatch = new NoMatchPromptWithCounters(md,
                "nomatch_audio_group", "max_nomatch_count", this.getSubmitURL(), 3);
		field.add(nomatch.getEvent());

		// noinput prompts
		NoInputPromptWithCounters noinput = new NoInputPromptWithCounters(md,
                "noinput_audio_group",
                "max_noinput_count", this.getSubmitURL(),
                3);
		field.add(noinput.getEvent());

		// help prompt
		List helpPromptList = config.getAudioGroupList("help_audio_group");
		// A help handler is added only when the help_audio_group list is non-empty.
		if (helpPromptList.size() > 0) {
            HelpPrompt help = new HelpPrompt(md, "help_audio_group");
			field.add(help.getEvent());
		}

		// The filled action declares completeNBestStr as empty, fills it through the script from
		// formScript, and posts it with the log, the confidence and the counters to the submit
		// URL.
		VAction finalAction = VAction.getNew(pref, VAction.VAR,
				"completeNBestStr", "", true);

		if ((browserName.equals("osb_osr_01") || browserName
				.equals("nortel_osr_01"))) {
			finalAction.add(VAction.getNew(pref, VAction.VAR,
					"multipleSlotStr", "", true));
		}
		finalAction.add(VoiceElementUtil.getUtteranceInteractionAssignment(
				completeFieldName + "$.utterance", completeFieldName
						+ "$.inputmode", completeFieldName, completeFieldName
						+ "$.confidence", pref, secureLogging));
		finalAction.add(VAction.getNew(pref, VAction.SCRIPT, formScript()));
		finalAction.add(VAction.getNew(pref, VAction.VAR, "confidence",
				completeFieldName + "$.confidence", false));
		// For the two browser types, the submit list sends multipleSlotStr instead of
		// utterance_filename, and addXmlBody reads multipleSlotStr for them.
		if (!browserName.equals("osb_osr_01")
				&& !browserName.equals("nortel_osr_01")) {
			finalAction
					.add(this.getSubmitURL(),
							"lanrenor_vxmlLog completeNBestStr confidence noinput_count nomatch_count utterance_filename");
		} else {
			finalAction
					.add(this.getSubmitURL(),
							"lanrenor_vxmlLog completeNBestStr multipleSlotStr confidence noinput_count nomatch_count");
		}

		field.add(finalAction);
		// Add the form and field to the VXML tree
		form.add(VoiceElementUtil.getInitialAudioGroupLogBlock(pref, null,
                "initial_audio_group", completeFieldName));
		form.add(field);

		vxml.add(form);
        // Stores the now-empty created-names list and the complete field name; the next addXmlBody
        // looks that name up among the request parameters.
        md.setElementData(ELEMENT_DATA_CREATED, elementDataCreated, 0, false);
		md.setScratchData(SUBMIT_MAIN_FIELD_NAME_SCRATCH, completeFieldName);
		return null;			
	}
	/**
	 * Parses each entry in the format [[language-context];[language-code];[weight];[type];]URL and
	 * attaches the resulting grammar to the field when hasSameLanguage accepts its context part.
	 * Returns whether any grammar was attached.
	 */
	private boolean setExternalVoiceGrammar(String[] asr, 
			VoiceElementData md,  VMain vxml, VBuiltInField field) throws ElementException, VException {
		boolean hasExternalGrammar = false;
		if (asr != null)
			for (int i = 0; i < asr.length; i++) {
				VGrammar voiceGrammar = new VGrammarDialogFlowV21();
				 
				if (md.getDocumentLanguage() != null) {
					voiceGrammar.setLanguage(md.getDocumentLanguage());
				}

				voiceGrammar.setVersion("1.0");

				String externalVoiceGrammar = asr[i].trim();

				String lang1Part = null; // i.e. context specification
				String lang2Part = null; // i.e. language code
				String weightPart = null;
				String typePart = null;
				String urlPart = null;

				// Split counts: 1 part is a URL, 3 parts are weight;type;URL, and 5 parts add the
				// language context and code in front. For example,
				// "0.8;application/srgs+xml;g.grxml" yields weight 0.8. Two or four parts throw.
				String[] parts = externalVoiceGrammar.split(";");

				if (parts.length == 1) {
					// Here we have just a url specification.
					urlPart = trim(parts[0]);
				} else if (parts.length == 3) {
					urlPart = trim(parts[2]);
					typePart = trim(parts[1]);
					weightPart = trim(parts[0]);
				} else if (parts.length == 5) { // Complete
					urlPart = trim(parts[4]);
					typePart = trim(parts[3]);
					weightPart = trim(parts[2]);
					lang2Part = trim(parts[1]);
					lang1Part = trim(parts[0]);
				} else {
					throw new ElementException(
							"The \"Voice Grammar\" setting for "
									+ md.getCurrentElement()
									+ " should be configured in the format \"[[language-context];[language-code];[weight];[type];]URL\".");
				}

				if (urlPart == null) {
					throw new ElementException(
							"The URL for a \"Voice Grammar\" setting for the element "
									+ md.getCurrentElement() + " is missing.");
				}
				voiceGrammar.setSpeechSource(urlPart);
				if (typePart != null) {
					voiceGrammar.setMediaType(typePart);
				}
				if (weightPart != null) {
					try {
						// A weight that is not a float, such as "high", fails the whole element
						// with an ElementException.
						float floatWeight = Float.parseFloat(weightPart);
						voiceGrammar.setWeight(floatWeight);
					} catch (NumberFormatException ne) {
						throw new ElementException(
								"\"Grammar Weight\" for a  \"Voice Grammar\" setting should be a float value for "
										+ md.getCurrentElement()
										+ " voice element.");
					}
				}

				// The language becomes the language-code part, which is null for a 1- or 3-part
				// entry, and replaces the document language set above.
				voiceGrammar.setLanguage(lang2Part);

				// Only grammars whose context part is accepted by hasSameLanguage are attached to
				// the field.
				if (this.hasSameLanguage(vxml, lang1Part)) {
					field.setGrammar(voiceGrammar);
					hasExternalGrammar = true;
				}

			}

		return hasExternalGrammar;

	}

	/**
	 * Clears each name in a comma-separated list. For example,
	 * "collect_noinput_count,collect_nomatch_count," clears two entries, because the tokenizer
	 * yields no empty token for the trailing comma. An ElementException on any entry stops the
	 * loop silently.
	 */
	protected void removePriorElementData(VoiceElementData ved,
			String elementDataNames) {
		StringTokenizer token = new StringTokenizer(elementDataNames, ",");
		try {
			while (token.hasMoreTokens()) {
				String name = token.nextToken();
				if (name != null) {
					ved.setElementData(name, null);
				}
			}
		} catch (ElementException e) {
		} /* ignore */
	}

	/**
	 * Each regex becomes its own grammar holding one inline entry, attached to the field. Returns
	 * true when the array holds at least one entry.
	 */
	protected static boolean setExternalDtmfGrammar(String[] dtmf,
			VoiceElementData md, VBuiltInField textField, VPreference pref)
			throws ElementException, VException {
		boolean hasExternalGrammar = false;
		if (dtmf != null) {
			for (int j = 0; j < dtmf.length; j++) {
				VGrammar gram = VGrammar.getNew(pref);
				if (md.getDocumentLanguage() != null) {
					gram.setLanguage(md.getDocumentLanguage());
				}

				String[] dtmfArray = new String[1];
				dtmfArray[0] = dtmf[j];
				gram.setDtmfInline(dtmfArray);
			
				MiscVoiceElementUtil.setDefaultMimeTypeForExternalDtmfGrammars(
						pref.getBrowserType(), gram);
				// The regex media type is set after the browser-default helper runs, so it is the
				// last media type set on each grammar.
				gram.setMediaType("application/grammar+regex");
				textField.setGrammar(gram);
				hasExternalGrammar = true;
			}
		}
		return hasExternalGrammar;
	}
	
	/**
	 * Turns call context into prefill tags on the questionnaire. Each tag passes through
	 * populatePrefillTag with the hash algorithm taken from the question settings.
	 */
	protected void populatePrefills(Questionnaire questionnaire, String CxSurveyInfo, String hashAlgo, VoiceElementData md, String dfUsedValue){
		String agentId = null;
		String teamId = null;
		String skillGroupId = null;
		String rcKey = null;
		String rcDay = null;
		String precisoinQueueID = null;
		String callType = null;
		if(StringUtils.isNotBlank(CxSurveyInfo)) {


			// CxSurveyInfo holds pipe-separated KEY:value pairs with keys matched
			// case-insensitively. Only the text between the first and second colon is kept, and a
			// pair without a colon throws ArrayIndexOutOfBoundsException. For example,
			// AG:1001|SG:5000 gives agent 1001 and skill group 5000.
			String[] splits =  CxSurveyInfo.split("\\|");
			for(int i = 0; i< splits.length; i++){
				if(splits[i].split(":")[0].equalsIgnoreCase("AG"))
					agentId = splits[i].split(":")[1];
				else if(splits[i].split(":")[0].equalsIgnoreCase("SG"))
					skillGroupId = splits[i].split(":")[1];
				else if(splits[i].split(":")[0].equalsIgnoreCase("PQ"))
					precisoinQueueID = splits[i].split(":")[1];
				else if(splits[i].split(":")[0].equalsIgnoreCase("AGT"))
					teamId = splits[i].split(":")[1];
				else if(splits[i].split(":")[0].equalsIgnoreCase("rcKey"))
					rcKey = splits[i].split(":")[1];
				else if(splits[i].split(":")[0].equalsIgnoreCase("rcDay"))
					rcDay = splits[i].split(":")[1];
				else if(splits[i].split(":")[0].equalsIgnoreCase("CT"))
					callType = splits[i].split(":")[1];
				else if(splits[i].split(":")[0].equalsIgnoreCase("serviceParam")) {
					// serviceParam holds dash-separated service names; for example,
					// AgentAnswers-Transcription sets both cc_AAUsed and cc_CTUsed to true.
					String serviceParam = splits[i].split(":")[1];
						String[] services = serviceParam.split("-");
						for (int serviceArrayIndex = 0; serviceArrayIndex < services.length; serviceArrayIndex ++) {
							if(services[serviceArrayIndex].trim().equalsIgnoreCase("AgentAnswers"))
								MwXmUtil.populatePrefillTag(questionnaire, "cc_AAUsed", "true", hashAlgo);
							else if (services[serviceArrayIndex].trim().equalsIgnoreCase("Transcription"))
								MwXmUtil.populatePrefillTag(questionnaire, "cc_CTUsed", "true", hashAlgo);
						}
				}
			}
			// The precision queue wins unless it is absent or -1. PQ:-1 with SG:5000 gives
			// cc_QueueId 5000, and PQ:7 gives 7.
			String cc_QueueId = (precisoinQueueID !=null && !precisoinQueueID.equals("-1")) ? precisoinQueueID : skillGroupId;
			MwXmUtil.populatePrefillTag(questionnaire, "cc_AgentId", agentId, hashAlgo);
			MwXmUtil.populatePrefillTag(questionnaire, "cc_TeamId", teamId, hashAlgo);
			MwXmUtil.populatePrefillTag(questionnaire, "cc_QueueId", cc_QueueId, hashAlgo);
			// The contact ID joins the deployment id, rcDay and rcKey with dashes; a missing part
			// is appended as the text null, as StringBuilder does with a null string.
			StringBuilder contactIdBuilder = new StringBuilder(WxmService.getDeploymentId());
			contactIdBuilder.append("-").append(rcDay).append("-").append(rcKey);
			MwXmUtil.populatePrefillTag(questionnaire, "cc_ContactId", contactIdBuilder.toString(), hashAlgo);
		}
		// These channel tags are set even when CxSurveyInfo is blank.
		MwXmUtil.populatePrefillTag(questionnaire, "cc_InBoundChannel", "Voice", hashAlgo);
		MwXmUtil.populatePrefillTag(questionnaire, "cc_channel", "IVR", hashAlgo);
		// Mobile starts as the caller's ANI; any Mobile entry in PodId is applied after it.
		MwXmUtil.populatePrefillTag(questionnaire, "Mobile", md.getAni(), hashAlgo);
		if(null!= md.getSessionData("PodId")) {
				populatePodIdPrefills(questionnaire,(String)md.getSessionData("PodId"),hashAlgo);
			}
		if (StringUtils.isNotBlank(md.getDocumentLanguage())) {
			MwXmUtil.populatePrefillTag(questionnaire, "cc_language", md.getDocumentLanguage(), hashAlgo);
		}
		// Every element-data entry recorded so far for this element, such as survey_name and
		// language from the first visit, is also sent as a prefill tag under its own name.
		HashMap<String, String> stringHashMap = md.getAllElementData(md.getCurrentElement(), false);
		for(Map.Entry<String, String> entry: stringHashMap.entrySet()) {
			MwXmUtil.populatePrefillTag(questionnaire, entry.getKey(), entry.getValue(), hashAlgo);
		}
		if(StringUtils.isNotBlank(callType)) {
			MwXmUtil.populatePrefillTag(questionnaire, "cc_CallType", callType, hashAlgo);
		}
		if (StringUtils.isNotBlank(dfUsedValue)) {
			MwXmUtil.populatePrefillTag(questionnaire, "cc_VAUsed", dfUsedValue, hashAlgo);
		}
		
		
	
	}
	/**
	 * PodId holds semicolon-separated name=value parts, matched by substring in the order
	 * cc_CustomerId, Email, Mobile, cc_langauge. The value is the text between the first and
	 * second equals sign, for example cc_CustomerId=42 gives 42. A part ending in = throws
	 * ArrayIndexOutOfBoundsException, because split drops the trailing empty string.
	 */
	private void populatePodIdPrefills(Questionnaire questionnaire, String podId, String hashAlgo) {
		if(StringUtils.isNotBlank(podId)) {
			String[] prefillsParts = podId.split(";");
			for(String parts : prefillsParts) {
				if(parts.contains("cc_CustomerId") && parts.contains("=")) {
					String customerId = parts.split("=")[1];
					MwXmUtil.populatePrefillTag(questionnaire, "cc_CustomerId", customerId, hashAlgo);
				}else if (parts.contains("Email") && parts.contains("=")) {
					String email = parts.split("=")[1];
					MwXmUtil.populatePrefillTag(questionnaire, "Email", email, hashAlgo);
				}
				else if (parts.contains("Mobile") && parts.contains("=")) {
					String mobile = parts.split("=")[1];
					MwXmUtil.populatePrefillTag(questionnaire, "Mobile", mobile, hashAlgo);
				}
				else if (parts.contains("cc_langauge") && parts.contains("=")) {
					String language = parts.split("=")[1];
					MwXmUtil.populatePrefillTag(questionnaire, "cc_language", language, hashAlgo);
				}
			}
		}		
	}
	/**
	 * Stamps the response time as an ISO-8601 UTC instant, adds all prefills, then drops the empty
	 * ones. addXmlBody calls it only during first-visit setup.
	 */
	protected void populateAdditionInfo(Questionnaire questionnaire,String cxSurveyInfo,
			String hashAlgo, VoiceElementData md, String dfUsed) {
		questionnaire.setResponseDateTime(Instant.now().toString());
        populatePrefills(questionnaire,cxSurveyInfo,hashAlgo,md,dfUsed);
        MwXmUtil.discardEmptyPrefills(questionnaire);
		
	
	}
	/**
	 * Wraps any service failure so the caller sees an ElementException with the cause attached.
	 */
	private String getSurveyToken(String surveyName, String authToken) throws ElementException {
        String surveyToken;
        try {
            surveyToken = WxmService.getSurveyToken(surveyName,authToken);
        } catch (Exception ex) {
            throw new ElementException("unable to retrieve survey token",ex);
        }
        return surveyToken;
    }

	
	/**
	 * Submits the questionnaire, stores the service result's text under response when it is not
	 * null, and returns that result. The finally block clears the stored questionnaire even when
	 * submission throws, so a later visit does not find this one.
	 */
	private Object submitAnswers(Questionnaire questionnaire, VoiceElementData md) throws ElementException {
        Object object ;
        try{
            object = WxmService.submitSurveyAnswers(questionnaire);
           if(null != object)
        	   md.setElementData("response", object.toString(), 0, true);
        }catch(Exception ex){
            throw  new ElementException("Error while submitting answers",ex);
        } finally {
        	md.setQuestionnare(null,true); 	// clear the stored questionnaire
        }
        return object;
	}
	
	/**
	 * Adds a form that plays one prompt without barge-in and then posts only the log variable; it
	 * serves the welcome and thank-you prompts. Both callers ignore the returned done.
	 */
	public String addAudioXmlBody(VMain vxml, String text, String audioUrl, VoiceElementData md) throws VException{
		VPreference pref = md.getPreference();
		
		VForm form = VForm.getNew(pref, "startaudio");
		if (form.getUniqueFormNameFormat() != null) {
			form.setName(FORM_NAME);
		}
		
		VBlock block = VBlock.getNew(pref);
		VAudio audio = VAudio.getNew(pref);
		  audio.setBargein(false);
		  audio.add(audioUrl, null,text, null, false);
		  block.add(audio);
		  VAction action = VoiceElementUtil.getAudioGroupInteractionAssignment("initial_audio_group", pref);
		  		action.add(this.getSubmitURL(), "lanrenor_vxmlLog");
				block.add(action);
		form.add(block);
        vxml.add(form);
		return "done";
	}

	/**
	 * Returns script code run in the field's filled action. For each n-best result it appends
	 * |||confidence^^^inputmode^^^slot to completeNBestStr; for example, a DTMF result 3 with
	 * confidence 1 adds |||1^^^dtmf^^^3.
	 */
	private String formScript() throws VException, ElementException{

			// recurse flattens an object interpretation, so {a:1,b:2} becomes +a:1+b:2, and inner
			// objects nest the same way; a primitive value is returned unchanged.
			return 	"\nfunction recurse(interpretation)"
	        + "\n{"
	        + "\n	var slot_string;"
	        + "\n	if (interpretation instanceof Object)"
	        + "\n	{"
	        + "\n		slot_string = '+';"
	        + "\n		var count = 0;"
	        + "\n		for (var attr in interpretation)"
	        + "\n		{"
	        + "\n			if (count++ > 0)"
	        + "\n				slot_string += '+';"
	        + "\n			slot_string += attr + ':' + recurse(interpretation[attr]);"
	        + "\n		}"
	        + "\n	} else {"
	        + "\n		slot_string = interpretation;"
	        + "\n	}"
	        + "\n	return slot_string;"
	        + "\n}"
	        + "\nvar len = application.lastresult$.length;"
	        + "\nfor (var i = 0; i < len; i++)"
	        + "\n{"
	        + "\n	var slot_string = recurse(application.lastresult$[i].interpretation);"
	        + "\n	completeNBestStr += \"|||\" + " + "application.lastresult$[i].confidence + \"^^^\" + " + "application.lastresult$[i].inputmode + "
	        + "\"^^^\" + slot_string;"
	        + "\n}";
	}


}
