package com.lanrenor.server.voiceElement.menu;

import com.lanrenor.server.voiceElement.LanrenorElement;

/**
 * The 5 option menu voice element. This voice element has settings
 * for your convenience to configure exit states, element data, audio groups, etc.
 * The voice element can be configured to conditionally select menu options
 * via a dtmf keypress or voice keyword set by the user and returns a specified value
 * that can be mapped to a destination state via the state transition settings.
 */
public class MFoundation5OptionMenu extends MFoundationMenu implements LanrenorElement {

	/**
	 * Initializes this element to know that it has 5 options.
	 */
	public MFoundation5OptionMenu() {
		// With 5 options the base class builds 5*3+5 = 20 settings and 5+2 = 7 exit states, and
		// names the element "5_Option_Menu".
		numOptions = 5;
	}

}
