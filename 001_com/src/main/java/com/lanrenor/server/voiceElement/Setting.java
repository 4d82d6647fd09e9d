package com.lanrenor.server.voiceElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The description of a setting an element takes. An application's configuration is checked
 * against these when it is loaded, and the default fills a setting the configuration leaves out.
 */
public class Setting
{
	/** Value types. */
	public static final int INT = 1;
	/**
	 * The type ids skip 2 and 5. The predefined setting ids below start at 10 and are a separate
	 * set, used only by the int constructor.
	 */
	public static final int STRING = 3;
	public static final int BOOLEAN = 4;
	public static final int TEXT = 6;
	public static final int NAME_VALUE_TABLE = 7;
	public static final int DECIMAL = 8;
	public static final int ENUM = 9;

	/** Predefined settings. */
	public static final int INPUTMODE = 10;
	public static final int CONFIDENCE_LEVEL = 12;
	public static final int MAX_NOMATCH_COUNT = 13;
	public static final int MAX_NOINPUT_COUNT = 14;
	public static final int NOINPUT_TIMEOUT = 15;
	public static final int VOICE_INPUTMODE = 16;
	public static final int MAX_INPUT_TIME = 18;
	public static final int FINAL_SILENCE = 19;

	private final String realName;
	private final String displayName;
	private final String description;
	private final boolean required;
	private final boolean singleValued;
	private final boolean substitutable;
	private final int type;
	/**
	 * Not final: only the encrypted constructor sets it, and false means plain.
	 */
	private boolean encrypted;
	/**
	 * Integer for INT and Float for DECIMAL settings. Both are compared as double in outOfBounds.
	 */
	private Number min;
	private Number max;
	private String[] options;
	private String defaultValue;
	private Dependency[] dependencies;
	private SettingValidator customValidator;

	/**
	 * @param required the setting must have a value (while its dependencies hold)
	 * @param singleValued false when the setting may be given several times
	 * @param substitutable the value may refer to call data ({Data.Element.E.n} ...)
	 * @param type INT, STRING, BOOLEAN, TEXT or NAME_VALUE_TABLE
	 */
	public Setting(String realName, String displayName, String description, boolean required, boolean singleValued,
			boolean substitutable, int type)
	{
		this.realName = realName;
		this.displayName = displayName;
		this.description = description;
		this.required = required;
		this.singleValued = singleValued;
		this.substitutable = substitutable;
		this.type = type;
	}

	/**
	 * A setting whose value is stored encrypted; the element decrypts it itself.
	 */
	public Setting(String realName, String displayName, String description, boolean required, boolean singleValued,
			boolean substitutable, int type, boolean encrypted)
	{
		this(realName, displayName, description, required, singleValued, substitutable, type);
		// An encrypted setting is never treated as substitutable, whatever the substitutable flag
		// says; see isSubstitutable.
		this.encrypted = encrypted;
	}

	/**
	 * An integer setting within bounds; a null bound is open.
	 */
	public Setting(String realName, String displayName, String description, boolean required, boolean singleValued,
			boolean substitutable, Integer min, Integer max)
	{
		// The bounds are inclusive, so a value equal to min or max passes.
		this(realName, displayName, description, required, singleValued, substitutable, INT);
		this.min = min;
		this.max = max;
	}

	/**
	 * A decimal setting within bounds; a null bound is open.
	 */
	public Setting(String realName, String displayName, String description, boolean required, boolean singleValued,
			boolean substitutable, Float min, Float max)
	{
		this(realName, displayName, description, required, singleValued, substitutable, DECIMAL);
		this.min = min;
		this.max = max;
	}

	/**
	 * A setting whose value is one of the options.
	 */
	public Setting(String realName, String displayName, String description, boolean required, boolean singleValued,
			boolean substitutable, String[] options)
	{
		this(realName, displayName, description, required, singleValued, substitutable, ENUM);
		// The array is stored as given, not copied. Matching is exact and case-sensitive on the
		// trimmed value.
		this.options = options;
	}

	/**
	 * A predefined setting: INPUTMODE, CONFIDENCE_LEVEL, MAX_NOMATCH_COUNT, MAX_NOINPUT_COUNT,
	 * NOINPUT_TIMEOUT, VOICE_INPUTMODE, MAX_INPUT_TIME or FINAL_SILENCE. The caller sets the default.
	 */
	public Setting(int id)
	{
		// The input modes stay free text: the elements also take the old "asr" for voice.
		this(predefined(id)[0], predefined(id)[1], predefined(id)[2], true, true, id != INPUTMODE,
				id == CONFIDENCE_LEVEL ? DECIMAL : id == MAX_NOMATCH_COUNT || id == MAX_NOINPUT_COUNT ? INT : STRING);
		// CONFIDENCE_LEVEL gets the range 0 to 1. The two count settings are INT with only a floor
		// of 0, so "0" (no limit) passes and "-1" fails. String settings get no bounds.
		if (id == CONFIDENCE_LEVEL)
		{
			min = 0f;
			max = 1f;
		}
		else if (type == INT)
			min = 0;
	}

	/**
	 * Returns the real name, display name and description, in that order. An unknown id throws
	 * here before any field is set. INPUTMODE and VOICE_INPUTMODE share the real name "inputmode".
	 */
	private static String[] predefined(int id)
	{
		switch (id)
		{
		case INPUTMODE:
			return new String[] { "inputmode", "Input Mode", "The type of input the caller may give: both, dtmf or voice." };
		case CONFIDENCE_LEVEL:
			return new String[] { "confidence_level", "Confidence Level", "The confidence level threshold (0.0 - 1.0)." };
		case MAX_NOMATCH_COUNT:
			return new String[] { "max_nomatch_count", "Max NoMatch Count", "The maximum number of nomatch events; 0 = infinite." };
		case MAX_NOINPUT_COUNT:
			return new String[] { "max_noinput_count", "Max NoInput Count", "The maximum number of noinput events; 0 = infinite." };
		case NOINPUT_TIMEOUT:
			return new String[] { "noinput_timeout", "Noinput Timeout", "How long to wait for input before a noinput event, e.g. 5s." };
		case VOICE_INPUTMODE:
			return new String[] { "inputmode", "Input Mode", "The input modes of the field, e.g. voice or dtmf voice." };
		case MAX_INPUT_TIME:
			return new String[] { "max_input", "Max Input Time", "The longest the caller may speak, e.g. 30s." };
		case FINAL_SILENCE:
			return new String[] { "final_silence", "Final Silence", "The silence that ends the caller's speech, e.g. 1s." };
		default:
			throw new IllegalArgumentException("No predefined setting " + id);
		}
	}

	public String getRealName()
	{
		return realName;
	}

	public String getDisplayName()
	{
		return displayName;
	}


	public boolean isSubstitutable()
	{
		// Encryption wins. An encrypted value holding "{" still gets its type checked in validate.
		return substitutable && !encrypted;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}


	public void setDependencies(Dependency[] dependencies)
	{
		this.dependencies = dependencies;
	}

	public void setCustomValidator(SettingValidator customValidator)
	{
		this.customValidator = customValidator;
	}

	/**
	 * Checks a configured value ("" when unset) while the setting's dependencies hold: a required
	 * value (a declared default counts as one), its type, bounds and options, and the custom validator. A value that refers to call
	 * data is only known during the call, so its type is not checked.
	 */
	public List<String> validate(String value, Map<String, String> values, Map<String, SettingParams> allSettingParams)
	{
		List<String> errors = new ArrayList<String>();
		// Dependencies come first. When they don't hold, nothing is checked, not even required.
		if (!Dependency.applies(dependencies, values))
			return errors;
		// value must not be null; unset is "". A blank "  " is not empty: it reaches checkType
		// trimmed to "", which fails as "must be a number" for INT but passes for STRING.
		if (value.isEmpty())
		{
			// A declared default stands in for a missing value, so a required setting with a
			// default never errs here.
			if (required && defaultValue == null)
				errors.add("The setting \"" + displayName + "\" (" + realName + ") is required.");
		}
		else if (!(isSubstitutable() && value.contains("{")))
		{
			// A substitutable value with "{" is only known during the call; e.g.
			// "{Data.Element.E.n}" on an INT setting passes here. The check uses the trimmed
			// value, while the message shows the raw one.
			String typeError = checkType(value.trim());
			if (typeError != null)
				errors.add("The setting \"" + displayName + "\" (" + realName + ") " + typeError + ": " + value);
		}
		// Runs even on an empty value and after a type error, so one value may get two errors. It
		// gets whatever allSettingParams holds under the real name, null if none.
		if (customValidator != null)
			errors.addAll(customValidator.validate(value, allSettingParams.get(realName), allSettingParams));
		return errors;
	}

	private String checkType(String value)
	{
		try
		{
			// STRING, TEXT and NAME_VALUE_TABLE accept any value.
			switch (type)
			{
			case INT:
				// Parsed as long, so "3000000000" passes, while "1.5" and "1e3" fail as not a
				// number.
				return outOfBounds(Long.parseLong(value));
			case DECIMAL:
				// Double.parseDouble also takes "1e-1" and a type suffix, so "0.5f" counts as a
				// decimal.
				return outOfBounds(Double.parseDouble(value));
			case BOOLEAN:
				// Ignores case, so "TRUE" passes; "yes" and "1" fail.
				return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? null : "must be true or false";
			case ENUM:
				return Arrays.asList(options).contains(value) ? null : "must be one of " + Arrays.toString(options);
			default:
				return null;
			}
		}
		catch (NumberFormatException e)
		{
			return "must be a number";
		}
	}

	private String outOfBounds(double value)
	{
		// Both bounds are inclusive. The message prints the bound as stored: "must be at most 1.0"
		// for CONFIDENCE_LEVEL, "must be at least 0" for the counts.
		if (min != null && value < min.doubleValue())
			return "must be at least " + min;
		if (max != null && value > max.doubleValue())
			return "must be at most " + max;
		return null;
	}
}
