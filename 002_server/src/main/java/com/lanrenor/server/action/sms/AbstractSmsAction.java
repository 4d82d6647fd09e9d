/*
 * Routes the generic action entry point to doSmsAction, so subclasses implement only the SMS step
 * and may throw only LanrenorException from it.
 */
package com.lanrenor.server.action.sms;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;

public abstract class AbstractSmsAction extends ActionElementBase 
{
	@Override
	public void doAction(String name, ActionElementData actionData) throws Exception
	{
		doSmsAction(name, actionData);
	}

	public abstract void doSmsAction(String name, ActionElementData actionData) throws LanrenorException;
}
