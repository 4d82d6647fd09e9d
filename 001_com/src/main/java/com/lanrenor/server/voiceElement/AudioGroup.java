package com.lanrenor.server.voiceElement;

/**
 * The description of an audio group an element plays (not a configured group: see
 * VoiceElementConfig.AudioGroup).
 */
public class AudioGroup
{
	/**
	 * Ids start at 1. Any id outside 1 to 5 makes the constructor throw.
	 */
	public static final int INITIAL = 1;
	public static final int NOMATCH = 2;
	public static final int NOINPUT = 3;
	public static final int HELP = 4;
	public static final int DONE = 5;

	private final String realName;

	private final String displayName;

	private final String description;

	private final boolean required;

	private final boolean playedOnce;

	/**
	 * Null until setDependencies is called. Dependency.applies treats null as no condition, so the
	 * group always applies.
	 */
	private Dependency[] dependencies;

	/**
	 * @param required the element fails without the group
	 * @param playedOnce the group is only played at count 1; otherwise it has one version per
	 *            event count
	 */
	public AudioGroup(String realName, String displayName, String description, boolean required, boolean playedOnce)
	{
		this.realName = realName;
		this.displayName = displayName;
		this.description = description;
		this.required = required;
		this.playedOnce = playedOnce;
	}

	/**
	 * A predefined group: INITIAL, NOMATCH, NOINPUT, HELP or DONE.
	 */
	public AudioGroup(int id)
	{
		switch (id)
		{
		// INITIAL is the only predefined group that is required.
		case INITIAL:
			realName = "initial_audio_group"; displayName = "Initial"; description = "Played when the element is entered.";
			required = true; playedOnce = true;
			break;
		case NOMATCH:
			realName = "nomatch_audio_group"; displayName = "NoMatch"; description = "Played on a nomatch event, per count.";
			required = false; playedOnce = false;
			break;
		case NOINPUT:
			realName = "noinput_audio_group"; displayName = "NoInput"; description = "Played on a noinput event, per count.";
			required = false; playedOnce = false;
			break;
		case HELP:
			realName = "help_audio_group"; displayName = "Help"; description = "Played when the caller asks for help, per count.";
			required = false; playedOnce = false;
			break;
		// DONE, like INITIAL, is played only once; NOMATCH, NOINPUT and HELP have one version per
		// event count.
		case DONE:
			realName = "done_audio_group"; displayName = "Done"; description = "Played when the element is done.";
			required = false; playedOnce = true;
			break;
		// Throwing here is the only way out that leaves the final fields unassigned.
		default:
			throw new IllegalArgumentException("No predefined audio group " + id);
		}
	}

	public void setDependencies(Dependency[] dependencies)
	{
		// The array is stored as given, so later changes to it show through.
		this.dependencies = dependencies;
	}



}
