/*
 * Stand-in for the outside context-service SDK (no registry serves it): whether a client is
 * registered (usable) or not.
 */
package com.cisco.thunderhead.connector.states;

public enum ConnectorState
{
	UNREGISTERED, REGISTERED
}
