package com.lanrenor.server.voiceElement.menu;

import com.lanrenor.server.voiceElement.LanrenorElement;

/**
 * The 4 option menu voice element. This voice element has settings
 * for your convenience to configure exit states, element data, audio groups, etc.
 * The voice element can be configured to conditionally select menu options
 * via a dtmf keypress or voice keyword set by the user and returns a specified value
 * that can be mapped to a destination state via the state transition settings.
 */
public class MFoundation4OptionMenu extends MFoundationMenu implements LanrenorElement {

	/**
	 * Initializes this element to know that it has 4 options.
	 */
	public MFoundation4OptionMenu() {
		// With 4 options the base class builds 4*3+5 = 17 settings and 4+2 = 6 exit states, and
		// names the element "4_Option_Menu".
		numOptions = 4;
	}

}
