/*
 * Static helpers that drive a voice-channel questionnaire: picking the next question to ask,
 * filling and pruning prefill questions, reading a survey id from a pipe-delimited string,
 * building spoken question text with option prompts, and unpacking a caret-delimited
 * transcription. The only state is the Questionnaire passed in, whose response list is read and
 * changed in place. populatePrefillTag sets prefill values per tag, discardEmptyPrefills drops
 * prefills whose text is null or empty, and getUnansweredQuestion ignores prefills.
 */
package com.lanrenor.server.voiceElement.wxm;

import com.lanrenor.server.wxm.Question;
import com.lanrenor.server.wxm.Questionnaire;
import com.google.common.hash.Hashing;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class MwXmUtil {

	/**
	 * Returns the first non-prefill question, in list order, with no number input and blank text,
	 * or null when none is left.
	 */
	protected static Question getUnansweredQuestion(Questionnaire questionnaire) {
		List<Question> questions = questionnaire.getResponses().stream()
				.filter(q -> null == q.getNumberInput() && StringUtils.isBlank(q.getTextInput()) && !q.isPrefill())
				.collect(Collectors.toList());
		if (questions.size() > 0) {
			return questions.get(0);
		}
		return null;
	}

	protected static void populatePrefillTag(final Questionnaire questionnaire, String prefillTag, String value,
			String hashAlgo) {
		Optional<Question> optionalQuestion = getQuestionByTag(questionnaire, prefillTag);
		if (optionalQuestion.isPresent()) {
			Question question = optionalQuestion.get();
			// Only non-blank values are hashed, so getHash never gets null here; a null or blank
			// value is stored as is, and discardEmptyPrefills removes it only if empty, not
			// whitespace-only.
			if (question.isPiiEnabled() && StringUtils.isNotBlank(value)) {
				question.setTextInput(getHash(value, hashAlgo));
			} else {
				question.setTextInput(value);
			}
		}
	}

	private static Optional<Question> getQuestionByTag(Questionnaire questionnaire, String tag) {
		return questionnaire.getResponses().stream().filter(q -> q.isPrefill() && q.getQuestionTags().contains(tag))
				.findFirst();
	}

	/**
	 * Result is the algorithm name, a colon and Guava's lowercase hex digest; the name is matched
	 * case-insensitively, and a blank or unknown name falls back to SHA-256.
	 */
	protected static String getHash(String data, String sha) {
		String hashedString = null;

		if (StringUtils.isBlank(sha)) {
			hashedString = "sha256:" + Hashing.sha256().hashString(data, StandardCharsets.UTF_8).toString();
			return hashedString;
		}

		switch (sha.toLowerCase()) {
		case "sha256":
			hashedString = "sha256:" + Hashing.sha256().hashString(data, StandardCharsets.UTF_8).toString();
			break;
		case "sha384":
			hashedString = "sha384:" + Hashing.sha384().hashString(data, StandardCharsets.UTF_8).toString();
			break;
		case "sha512":
			hashedString = "sha512:" + Hashing.sha512().hashString(data, StandardCharsets.UTF_8).toString();
			break;
		default:
			hashedString = "sha256:" + Hashing.sha256().hashString(data, StandardCharsets.UTF_8).toString();
			break;
		}
		return hashedString;
	}

	protected static void discardEmptyPrefills(final Questionnaire questionnaire) {
		questionnaire.getResponses().removeIf(q -> StringUtils.isEmpty(q.getTextInput()) && q.isPrefill());
	}

	/**
	 * Scans '|'-separated key:value segments for key SID whose value starts with Q and returns the
	 * rest, so "SID:Q42|X:1" gives "42"; no match gives null, while an SID segment with nothing
	 * after the colon throws and is rethrown as "Survey not configured".
	 */
	protected static String getSurveyName(final String cxSurveyInfo) throws Exception {

		try {
			if (StringUtils.isNotBlank(cxSurveyInfo)) {
				String[] splits = cxSurveyInfo.split("\\|");
				for (int i = 0; i < splits.length; i++) {
					if (splits[i].split(":")[0].equalsIgnoreCase("SID")) {
						String qId = splits[i].split(":")[1];
						if (qId.charAt(0) == 'Q') {
							return qId.substring(1);
						}
					}

				}
			}
			return null;
		} catch (Exception ex) {

			throw new Exception("Survey not configured");
		}
	}

	protected static String formatQuestionText(Question question, Map<String, String> accountLeveloptionPrompts) {
		String questionText = question.getQuestionText();
		try {

			// A prompt on the question wins; otherwise the account-level map is looked up by
			// lowercased display type, and any failure, such as a null display type, returns the
			// plain question text.
			if (StringUtils.isNotBlank(question.getOptionPrompt())) {
				String formattedOptionPrompt = formatOptionPrompt(question.getOptionPrompt(), question.getDisplayType(),
						question.getMultiSelect());
				return new StringBuilder(question.getQuestionText()).append(" ").append(formattedOptionPrompt)
						.toString();
			} else if (null != accountLeveloptionPrompts
					&& null != accountLeveloptionPrompts.get(question.getDisplayType().toLowerCase())) {
				String formattedOptionPrompt = formatOptionPrompt(
						accountLeveloptionPrompts.get(question.getDisplayType().toLowerCase()),
						question.getDisplayType(), question.getMultiSelect());
				return new StringBuilder(question.getQuestionText()).append(" ").append(formattedOptionPrompt)
						.toString();
			} else {
				return questionText;
			}
		} catch (Exception ex) {

			return questionText;
		}
	}

	private static String formatOptionPrompt(String optionPrompt, String displayType, String multiSelectString) {
		try {
			if ("scale".equalsIgnoreCase(displayType) && StringUtils.isNotBlank(multiSelectString)
					&& StringUtils.isNotBlank(optionPrompt)) {
				// The range is read as "min-max", so "1-10" turns "Rate $min to $max" into "Rate 1
				// to 10"; a malformed range throws before any replace and the prompt comes back
				// unchanged.
				int min = Integer.parseInt(multiSelectString.split("-")[0]);
				int max = Integer.parseInt(multiSelectString.split("-")[1]);

				if (optionPrompt.contains("$min")) {
					optionPrompt = optionPrompt.replace("$min", String.valueOf(min));
				}
				if (optionPrompt.contains("$max")) {
					optionPrompt = optionPrompt.replace("$max", String.valueOf(max));
				}
			} else if ("Star-5".equalsIgnoreCase(displayType)) {
				if (optionPrompt.contains("$min")) {
					optionPrompt = optionPrompt.replace("$min", "1");
				}
				if (optionPrompt.contains("max")) {
					optionPrompt = optionPrompt.replace("$max", "5");
				}
			}
			return optionPrompt;
		} catch (Exception ex) {
			return optionPrompt;
		}
	}
	
	protected static Pair<String, String> parseTranscriptionValue(String transcribedText) {
		String value = getActualTranscribedText(transcribedText);
		String languageCode = "";
		// Plain text keeps an empty language code; a JSON object supplies both the transcript and
		// language_code fields.
		if (isJson(value)) {
			JsonObject jsonObject = new JsonParser().parse(value).getAsJsonObject();
			value = jsonObject.get("transcript").getAsString();
			languageCode = jsonObject.get("language_code").getAsString();
		}
		return Pair.of(value, languageCode);
	}
	
	public static void main(String[] args) {
		// Tokens are "|||1", "2", "dtmf" and "2", so this prints dtmf.
		String completeNBestStr = "|||1^^^2^^^dtmf^^^2";
		String value = getActualTranscribedText(completeNBestStr);
		System.out.println(value);
		
		
	}
	
	private static String getActualTranscribedText(String transcribedText) {
		String value = "";
		try {
			// Each '^' is a separate delimiter, so runs collapse and empty tokens are skipped; the
			// third token is returned, and fewer than three tokens or null input end in the catch
			// with an empty string.
			StringTokenizer st1 = new StringTokenizer(transcribedText, "^^^");
			if (st1.hasMoreTokens()) {
				//skip below values and pick actual transcribed text
				//^^^1^^^2^^^dtmf^^^2
				st1.nextToken();
				st1.nextToken();
				value = st1.nextToken();
			}
		} catch (Exception ex) {
			value = "";
		}
		return value;
	}
	
	private static boolean isJson(String str) {
		try {
			// Only a JSON object counts; malformed text is caught and gives false.
			return new JsonParser().parse(str).isJsonObject();
		} catch (JsonSyntaxException j) {
			return false;
		}
	}
}
