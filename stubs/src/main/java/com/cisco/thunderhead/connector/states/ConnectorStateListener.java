/*
 * Stand-in for the outside context-service SDK (no registry serves it): told when a client's
 * state changes (registered by init, unregistered by destroy).
 */
package com.cisco.thunderhead.connector.states;

public interface ConnectorStateListener
{
	void stateChanged(ConnectorState previousState, ConnectorState newState);
}
