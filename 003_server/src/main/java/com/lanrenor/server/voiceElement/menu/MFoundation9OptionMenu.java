package com.lanrenor.server.voiceElement.menu;

import com.lanrenor.server.voiceElement.LanrenorElement;

/**
 * The 9 option menu voice element. This voice element has settings
 * for your convenience to configure exit states, element data, audio groups, etc.
 * The voice element can be configured to conditionally select menu options
 * via a dtmf keypress or voice keyword set by the user and returns a specified value
 * that can be mapped to a destination state via the state transition settings.
 */
public class MFoundation9OptionMenu extends MFoundationMenu implements LanrenorElement {

	/**
	 * Initializes this element to know that it has 9 options.
	 */
	public MFoundation9OptionMenu() {
		// With 9 options the base class builds 9*3+5 = 32 settings and 9+2 = 11 exit states, and
		// names the element "9_Option_Menu".
		numOptions = 9;
	}

}
