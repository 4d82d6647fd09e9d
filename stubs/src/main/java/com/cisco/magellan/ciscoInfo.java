/*
 * Stand-in for the outside licence library (no registry serves it): the vendor data of the
 * licence source.
 */
package com.cisco.magellan;

import com.macrovision.flexlm.VendorInfo;

public class ciscoInfo extends VendorInfo
{
}
