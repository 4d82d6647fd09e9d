package com.lanrenor.server.controller;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Call session timeouts. Each active call registers its session id with a deadline and its call
 * data as an observer; a timer checks the deadlines and notifies the observers with the set of
 * session ids that timed out.
 */
public class TimeoutManager extends Observable
{
	private static final TimeoutManager instance = new TimeoutManager();

	private final Map<String, Long> deadlines = new ConcurrentHashMap<String, Long>();

	private Timer timer;

	public static TimeoutManager getInstance()
	{
		return instance;
	}

	/**
	 * Starts checking the deadlines every given number of seconds.
	 */
	public synchronized void init(int checkIntervalSeconds)
	{
		// Calling init again replaces the timer and its interval; the deadlines stay.
		if (timer != null)
			timer.cancel();
		timer = new Timer("Session timeout manager", true);
		// The first check comes one interval after init. Seconds are multiplied as long to avoid
		// int overflow; zero or a negative interval makes schedule throw IllegalArgumentException.
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				checkTimeouts(System.currentTimeMillis());
			}
		}, checkIntervalSeconds * 1000L, checkIntervalSeconds * 1000L);
	}

	/**
	 * Sets (or moves) the deadline of a session to timeoutMillis from now.
	 */
	public void touch(String sessionId, long timeoutMillis)
	{
		// For example, a timeout of 30000 at time t gives the deadline t + 30000; since checks run
		// once per interval, a session may outlive it by up to one interval.
		deadlines.put(sessionId, System.currentTimeMillis() + timeoutMillis);
	}

	public void remove(String sessionId)
	{
		deadlines.remove(sessionId);
	}

	/**
	 * The number of sessions with a deadline: the calls under way.
	 */
	public int getSessionCount()
	{
		return deadlines.size();
	}

	void checkTimeouts(long now)
	{
		Set<String> expired = new HashSet<String>();
		for (Map.Entry<String, Long> entry : deadlines.entrySet())
		{
			// Strictly earlier: a deadline equal to now waits for the next check.
			if (entry.getValue() < now)
				expired.add(entry.getKey());
		}
		if (expired.isEmpty())
			return;
		deadlines.keySet().removeAll(expired);
		// Without setChanged, notifyObservers does nothing. Observers run on the timer thread and
		// get ids already removed from the deadlines.
		setChanged();
		notifyObservers(expired);
	}
}
