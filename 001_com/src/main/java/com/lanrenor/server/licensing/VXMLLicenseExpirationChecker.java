package com.lanrenor.server.licensing;

import com.macrovision.flexlm.Feature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Waits until the licensed feature's expiration date and then reports that the licence has
 * expired. An interrupt ends the wait.
 */
class VXMLLicenseExpirationChecker implements Runnable
{
	private static final Logger log = Logger.getLogger(VXMLLicenseExpirationChecker.class.getName());

	private final Feature feature;

	VXMLLicenseExpirationChecker(Feature feature)
	{
		this.feature = feature;
	}

	public void run()
	{
		try
		{
			// The date has the form "31-Dec-2030", with English month names. It counts from
			// midnight at the start of that day in the JVM's default time zone.
			long expiry = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(feature.getExpirationDate()).getTime();
			long wait = expiry - System.currentTimeMillis();
			// A date already past is reported at once, without sleeping.
			if (wait > 0)
				Thread.sleep(wait);
			// This only logs; nothing here stops the server.
			log.severe("The licence expired on " + feature.getExpirationDate());
		}
		catch (ParseException e)
		{
			log.warning("The licence expiration date " + feature.getExpirationDate() + " cannot be read");
		}
		catch (InterruptedException e)
		{
			// shut down before the licence expired
		}
	}
}
