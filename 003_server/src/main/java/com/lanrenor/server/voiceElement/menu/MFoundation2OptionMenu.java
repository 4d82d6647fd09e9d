package com.lanrenor.server.voiceElement.menu;

import com.lanrenor.server.voiceElement.LanrenorElement;

/**
 * The 2 option menu voice element. This voice element has settings
 * for your convenience to configure exit states, element data, audio groups, etc.
 * The voice element can be configured to conditionally select menu options
 * via a dtmf keypress or voice keyword set by the user and returns a specified value
 * that can be mapped to a destination state via the state transition settings.
 */
public class MFoundation2OptionMenu extends MFoundationMenu implements LanrenorElement {

	/**
	 * Initializes this element to know that it has 2 options.
	 */
	public MFoundation2OptionMenu() {
		// With 2 options the base class builds 2*3+5 = 11 settings and 2+2 = 4 exit states, and
		// names the element "2_Option_Menu".
		numOptions = 2;
	}

}
