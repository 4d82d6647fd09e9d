package com.lanrenor.server.voiceElement.menu;

import com.lanrenor.server.voiceElement.LanrenorElement;

/**
 * The 8 option menu voice element. This voice element has settings
 * for your convenience to configure exit states, element data, audio groups, etc.
 * The voice element can be configured to conditionally select menu options
 * via a dtmf keypress or voice keyword set by the user and returns a specified value
 * that can be mapped to a destination state via the state transition settings.
 */
public class MFoundation8OptionMenu extends MFoundationMenu implements LanrenorElement {

	/**
	 * Initializes this element to know that it has 8 options.
	 */
	public MFoundation8OptionMenu() {
		// With 8 options the base class builds 8*3+5 = 29 settings and 8+2 = 10 exit states, and
		// names the element "8_Option_Menu".
		numOptions = 8;
	}

}
