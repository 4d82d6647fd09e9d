package com.lanrenor.server.voiceElement.menu;

import com.lanrenor.server.voiceElement.LanrenorElement;

/**
 * The 7 option menu voice element. This voice element has settings
 * for your convenience to configure exit states, element data, audio groups, etc.
 * The voice element can be configured to conditionally select menu options
 * via a dtmf keypress or voice keyword set by the user and returns a specified value
 * that can be mapped to a destination state via the state transition settings.
 */
public class MFoundation7OptionMenu extends MFoundationMenu implements LanrenorElement {

	/**
	 * Initializes this element to know that it has 7 options.
	 */
	public MFoundation7OptionMenu() {
		// With 7 options the base class builds 7*3+5 = 26 settings and 7+2 = 9 exit states, and
		// names the element "7_Option_Menu".
		numOptions = 7;
	}

}
