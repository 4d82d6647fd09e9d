package com.lanrenor.server.action.rest.client;

public class NameValueTableUtil {
	
	private static final String COLON_PATTERN = ":";
	private static final String COMMA_PATTERN = ",";
	private static final String SINGLE_QUOTE_PATTERN = "'";
	/**
	 * Regex replacement patterns: each matches a backslash followed by the character, e.g. "a\:b"
	 * becomes "a:b".
	 */
	private static final String ESCAPE_COLON_PATTERN = "\\\\:";
	private static final String ESCAPE_COMMA_PATTERN = "\\\\,";
	private static final String ESCAPE_SINGLE_QUOTE_PATTERN = "\\\\'";
	/**
	 * A negative lookbehind, so a colon or comma with a backslash before it is not treated as a
	 * separator.
	 */
	private static final String REGEX_ESCAPE_COLON_PATTERN = "(?<!\\\\):";
	private static final String REGEX_ESCAPE_COMMA_PATTERN = "(?<!\\\\),";
	
	/**
	 * Replaces backslash-escaped colons, commas and single quotes with the
	 * plain characters.
	 * 
	 * @param text
	 *            the text to decode
	 * @return the decoded text
	 */
	public static String decodeSpecialCharacters(String text) {

		String formattedText = text;

		// The checks run on the original text; a match is only possible when the character is
		// present.
		if (text.contains(COLON_PATTERN)) {
			formattedText = formattedText.replaceAll(ESCAPE_COLON_PATTERN,
					COLON_PATTERN);
		}
		if (text.contains(COMMA_PATTERN)) {
			formattedText = formattedText.replaceAll(ESCAPE_COMMA_PATTERN,
					COMMA_PATTERN);
		}
		if (text.contains(SINGLE_QUOTE_PATTERN)) {
			formattedText = formattedText.replaceAll(
					ESCAPE_SINGLE_QUOTE_PATTERN, SINGLE_QUOTE_PATTERN);
		}
		return formattedText;
	}

	/**
	 * get processed NameValueTable setting.
	 * 
	 * @param inputText
	 *            the name-value pair
	 * @param textConstant
	 *            index of the part to return after splitting by colon
	 * @return the decoded part with its first and last characters removed
	 */
	public static String getProcessedText(String inputText, int textConstant) {
		// Throws ArrayIndexOutOfBoundsException when the split yields fewer parts than
		// textConstant + 1, e.g. index 1 on text with no unescaped colon.
		String processedText = NameValueTableUtil.splitByColon(inputText)[textConstant];
		processedText = NameValueTableUtil.decodeSpecialCharacters(processedText);
		if (processedText.length() > 0) {
			// Drops the first and last characters, which are taken as the enclosing quotes, e.g.
			// "'abc'" gives "abc"; a single character gives the empty string.
			processedText = processedText.substring(1, processedText.length() - 1);
		}
		return processedText;
	}

	/**
	 * splits the key value pair into key element and value element using colon
	 * character
	 * 
	 * @param nameValue
	 *            the key value pair string input
	 * @return array of strings key and value
	 */
	public static String[] splitByColon(String nameValue) {
		return nameValue.split(REGEX_ESCAPE_COLON_PATTERN);
	}

	/**
	 * splits the key value pair into key element and value element using comma
	 * character
	 * 
	 * @param inputString
	 *            the multiple key-value pairs string input
	 * @return array of strings representing individual key-value pairs
	 */
	public static String[] splitByComma(String inputString) {
		return inputString.split(REGEX_ESCAPE_COMMA_PATTERN);
	}

}
