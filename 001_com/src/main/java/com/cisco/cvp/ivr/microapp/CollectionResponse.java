package com.cisco.cvp.ivr.microapp;

/**
 * A response that collected input from the caller; its metadata tells how.
 */
public interface CollectionResponse
{
	/**
	 * Typed as Object, so a caller must know the concrete type to use it.
	 */
	Object getMetaData();
}
