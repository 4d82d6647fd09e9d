package com.lanrenor.server.voiceElement.menu;

import com.lanrenor.server.voiceElement.LanrenorElement;

/**
 * The 3 option menu voice element. This voice element has settings
 * for your convenience to configure exit states, element data, audio groups, etc.
 * The voice element can be configured to conditionally select menu options
 * via a dtmf keypress or voice keyword set by the user and returns a specified value
 * that can be mapped to a destination state via the state transition settings.
 */
public class MFoundation3OptionMenu extends MFoundationMenu implements LanrenorElement {

	/**
	 * Initializes this element to know that it has 3 options.
	 */
	public MFoundation3OptionMenu() {
		// With 3 options the base class builds 3*3+5 = 14 settings and 3+2 = 5 exit states, and
		// names the element "3_Option_Menu".
		numOptions = 3;
	}
}
