package com.lanrenor.core.vfc;

/**
 * The voice browser a page is built for. Every factory of the foundation classes takes it.
 * <p>
 * This server defines no unique form or form-item name formats, so forms and fields keep the
 * names they are given.
 */
public class VPreference
{
	/** The browser type of a plain VoiceXML 2.1 browser, the one this server renders for. */
	public static final String DEFAULT_BROWSER_TYPE = "vxml21";

	private final String browserType;

	public VPreference(String browserType)
	{
		// Stored as given, with no check against DEFAULT_BROWSER_TYPE or any other value.
		this.browserType = browserType;
	}

	public String getBrowserType()
	{
		return browserType;
	}
}
