/*
 * Stand-in for the outside context-service SDK (no registry serves it): told, on another thread,
 * how a configuration reload ended.
 */
package com.cisco.thunderhead.connector.updates;

public interface ReloadListener
{
	void reloadCompleted(String sdkVersion);

	void reloadFailed(String sdkVersion, Exception cause);
}
