package com.lanrenor.server.voiceElement.menu;

import com.lanrenor.server.voiceElement.LanrenorElement;

/**
 * The 10 option menu voice element. This voice element has settings
 * for your convenience to configure exit states, element data, audio groups, etc.
 * The voice element can be configured to conditionally select menu options
 * via a dtmf keypress or voice keyword set by the user and returns a specified value
 * that can be mapped to a destination state via the state transition settings.
 */
public class MFoundation10OptionMenu extends MFoundationMenu implements LanrenorElement {

	/**
	 * Initializes this element to know that it has 10 options.
	 */
	public MFoundation10OptionMenu() {
		// numOptions drives the element name, the settings array size, the exit states and the
		// option loop in MFoundationMenu, so it must be set before any of those run.
		numOptions = 10;
	}

}
