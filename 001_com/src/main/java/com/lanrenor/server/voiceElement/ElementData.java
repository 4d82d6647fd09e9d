/*
 * Describes one piece of data an element creates, by a name and a description given directly or
 * taken from one of three predefined ids.
 */
package com.lanrenor.server.voiceElement;

/**
 * The description of a piece of element data an element creates.
 */
public class ElementData
{
	/**
	 * The ids ElementData(int) accepts; 2 is not one of them, so new ElementData(2) throws.
	 */
	public static final int VALUE = 1;
	public static final int VALUE_CONFIDENCE = 3;
	public static final int CONFIRM_CONFIDENCE = 4;

	private final String name;

	private final String description;

	public ElementData(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	/**
	 * A predefined piece: VALUE, VALUE_CONFIDENCE or CONFIRM_CONFIDENCE.
	 */
	public ElementData(int id)
	{
		switch (id)
		{
		case VALUE:
			name = "value"; description = "The value the caller gave.";
			break;
		case VALUE_CONFIDENCE:
			name = "value_confidence"; description = "The confidence of the value.";
			break;
		case CONFIRM_CONFIDENCE:
			name = "confirm_confidence"; description = "The confidence of the confirmation.";
			break;
		// Any id other than VALUE, VALUE_CONFIDENCE or CONFIRM_CONFIDENCE ends here, so no piece
		// is built without a name.
		default:
			throw new IllegalArgumentException("No predefined element data " + id);
		}
	}


}
