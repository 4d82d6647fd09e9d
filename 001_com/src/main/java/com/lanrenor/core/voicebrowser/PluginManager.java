package com.lanrenor.core.voicebrowser;

import com.lanrenor.core.vfc.VPreference;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Knows the voice browser types the pages are rendered for.
 */
public final class PluginManager
{
	private static final PluginManager INSTANCE = new PluginManager();

	/**
	 * Synchronized, so checkBrowsers can run alongside readers. Insertion order is kept, and
	 * repeated calls add nothing new.
	 */
	private final Set<String> browserTypes = Collections.synchronizedSet(new LinkedHashSet<>());

	private PluginManager()
	{
	}

	public static PluginManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Discovers the available browsers: the plain VoiceXML 2.1 browser, the only one this
	 * server renders for.
	 */
	public void checkBrowsers()
	{
		browserTypes.add(VPreference.DEFAULT_BROWSER_TYPE);
	}

	/**
	 * The browser types found by {@link #checkBrowsers()}.
	 */
	public Set<String> getBrowserTypes()
	{
		// A read-only view that shows later additions.
		return Collections.unmodifiableSet(browserTypes);
	}
}
