package com.lanrenor.server.voiceElement;

/**
 * A condition on another setting's value under which a setting or audio group applies.
 * Several dependencies on one item are OR-ed.
 */
public class Dependency
{
	/**
	 * The item applies when the setting does not have the value.
	 */
	public static final int NOT_EQUAL = 0;

	/**
	 * The item applies when the setting has the value.
	 */
	public static final int EQUAL = 1;

	private final String settingName;

	private final String value;

	private final int type;

	public Dependency(String settingName, String value, int type)
	{
		this.settingName = settingName;
		this.value = value;
		this.type = type;
	}

	/**
	 * Whether the condition holds for the settings' current values (an absent value counts as "").
	 */
	public boolean holds(java.util.Map<String, String> values)
	{
		String current = values.get(settingName);
		// value must not be null. An absent setting compares as "", so EQUAL with "" holds when
		// the setting is missing.
		boolean equal = value.equals(current == null ? "" : current);
		// Any type other than EQUAL behaves as NOT_EQUAL.
		return type == EQUAL ? equal : !equal;
	}

	/**
	 * Whether an item with these dependencies applies: it does when it has none, or when any holds.
	 */
	public static boolean applies(Dependency[] dependencies, java.util.Map<String, String> values)
	{
		// An empty array behaves like null: the item applies.
		if (dependencies == null || dependencies.length == 0)
			return true;
		for (Dependency d : dependencies)
		{
			// The dependencies are OR-ed, so the first one that holds decides. With mode=EQUAL
			// "dtmf" and mode=EQUAL "both", mode "voice" gives false.
			if (d.holds(values))
				return true;
		}
		return false;
	}
}
