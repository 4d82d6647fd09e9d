/*
 * Stand-in for the outside context-service SDK (no registry serves it): how search terms combine,
 * all of them (AND) or any of them (OR).
 */
package com.cisco.thunderhead.client;

public enum Operation
{
	AND, OR
}
