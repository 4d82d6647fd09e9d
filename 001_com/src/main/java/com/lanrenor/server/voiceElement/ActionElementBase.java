package com.lanrenor.server.voiceElement;

import com.lanrenor.server.session.ActionElementData;

/**
 * The base of action elements: they do a job and leave through their one exit, done.
 */
public abstract class ActionElementBase implements LanrenorElement
{
	/**
	 * Does the element's job. To fail, it throws.
	 *
	 * @param name the element's name in the application
	 */
	public abstract void doAction(String name, ActionElementData actionData) throws Exception;
}
