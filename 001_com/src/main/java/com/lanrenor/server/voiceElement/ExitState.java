package com.lanrenor.server.voiceElement;

/**
 * A way out of an element. The real name is what the element returns and what the application
 * maps to the next element.
 */
public class ExitState
{
	/**
	 * The ids skip 5. Only 1 to 4 and 6 name a predefined exit state; any other id throws.
	 */
	public static final int DONE = 1;
	public static final int MAX_NOMATCH = 2;
	public static final int MAX_NOINPUT = 3;
	public static final int MAX_DISCONFIRMED = 4;
	public static final int ERROR = 6;

	/**
	 * This is the key the application maps to the next element. The predefined names must match
	 * what an element's addXmlBody returns, such as max_nomatch.
	 */
	private final String realName;

	private final String displayName;

	private final String description;

	public ExitState(String realName, String displayName, String description)
	{
		this.realName = realName;
		this.displayName = displayName;
		this.description = description;
	}

	/**
	 * A predefined exit state: DONE, MAX_NOMATCH, MAX_NOINPUT, MAX_DISCONFIRMED or ERROR.
	 */
	public ExitState(int id)
	{
		// Each case sets all three final fields. The default throws, so no half-built exit state
		// exists.
		switch (id)
		{
		case DONE:
			realName = "done"; displayName = "Done"; description = "The element completed.";
			break;
		case MAX_NOMATCH:
			realName = "max_nomatch"; displayName = "Max NoMatch"; description = "The maximum number of nomatch events was reached.";
			break;
		case MAX_NOINPUT:
			realName = "max_noinput"; displayName = "Max NoInput"; description = "The maximum number of noinput events was reached.";
			break;
		case MAX_DISCONFIRMED:
			realName = "max_disconfirmed"; displayName = "Max Disconfirmed"; description = "The caller disconfirmed the maximum number of times.";
			break;
		case ERROR:
			realName = "error"; displayName = "Error"; description = "The element failed.";
			break;
		default:
			throw new IllegalArgumentException("No predefined exit state " + id);
		}
	}



}
