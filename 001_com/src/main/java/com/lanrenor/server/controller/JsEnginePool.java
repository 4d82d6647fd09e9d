package com.lanrenor.server.controller;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * The "JavaScript" script engines of the server, kept for reuse: an engine is taken for one job
 * and released after it; a released engine starts its next job with no variables of the last.
 */
public class JsEnginePool
{
	private final ScriptEngineManager manager = new ScriptEngineManager();

	private final ConcurrentLinkedQueue<ScriptEngine> idle = new ConcurrentLinkedQueue<ScriptEngine>();

	/**
	 * An idle engine, or a new one; null when no JavaScript engine is installed.
	 */
	public ScriptEngine getJavaScriptEngine()
	{
		ScriptEngine engine = idle.poll();
		// A new engine is made whenever none is idle, so the pool has no upper bound and only
		// keeps engines that are released.
		return engine != null ? engine : manager.getEngineByName("JavaScript");
	}

	/**
	 * Gives the engine back to the pool; null is ignored.
	 */
	public void releaseEngine(ScriptEngine engine)
	{
		if (engine == null)
			return;
		// Fresh engine-scope bindings drop the last job's variables; the global-scope bindings the
		// manager gives its engines are not cleared.
		engine.setBindings(engine.createBindings(), ScriptContext.ENGINE_SCOPE);
		idle.offer(engine);
	}
}
