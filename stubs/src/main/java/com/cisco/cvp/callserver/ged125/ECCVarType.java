/*
 * Stand-in for the outside call-server messaging library (no registry serves it): the expanded call
 * variables (ECC variables) this server fills in for the contact centre.
 */
package com.cisco.cvp.callserver.ged125;

public enum ECCVarType
{
	USER_MICROAPP_METADATA, USER_MICROAPP_FROMEXTVXML, USER_MICROAPP_CALLER_INPUT, POD_ID
}
