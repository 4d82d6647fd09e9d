/*
 * Stand-in for the outside context-service SDK (no registry serves it): describes the host a
 * client runs on.
 */
package com.cisco.thunderhead.connector.info;

public interface ConnectorInfo
{
}
