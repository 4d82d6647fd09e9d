package com.lanrenor.server.voiceElement;

/**
 * What every element, voice or action, tells about itself.
 */
public interface LanrenorElement
{
	/**
	 * Only getSettings and getElementData may throw ElementException; the name, folder and
	 * description getters throw no checked exception.
	 */
	String getElementName();

	/**
	 * The folder the element is listed in; may be null.
	 */
	String getDisplayFolderName();

	String getDescription();

	/**
	 * The settings the element takes; null or empty for none.
	 */
	Setting[] getSettings() throws ElementException;

	/**
	 * The element data the element creates; null or empty for none.
	 */
	ElementData[] getElementData() throws ElementException;
}
