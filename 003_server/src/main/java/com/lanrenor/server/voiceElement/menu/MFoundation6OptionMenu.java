package com.lanrenor.server.voiceElement.menu;

import com.lanrenor.server.voiceElement.LanrenorElement;

/**
 * The 6 option menu voice element. This voice element has settings
 * for your convenience to configure exit states, element data, audio groups, etc.
 * The voice element can be configured to conditionally select menu options
 * via a dtmf keypress or voice keyword set by the user and returns a specified value
 * that can be mapped to a destination state via the state transition settings.
 */
public class MFoundation6OptionMenu extends MFoundationMenu implements LanrenorElement {

	/**
	 * Initializes this element to know that it has 6 options.
	 */
	public MFoundation6OptionMenu() {
		// With 6 options the base class builds 6*3+5 = 23 settings and 6+2 = 8 exit states, and
		// names the element "6_Option_Menu".
		numOptions = 6;
	}

}
