/*
 * Stand-in for the outside licence library (no registry serves it): the vendor data type.
 */
package com.macrovision.flexlm;

public class VendorInfo
{
}
