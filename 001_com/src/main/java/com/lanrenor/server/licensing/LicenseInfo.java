package com.lanrenor.server.licensing;

import com.lanrenor.server.controller.Controller;
import com.lanrenor.server.controller.DirectoryStructure;
import com.lanrenor.server.controller.VersionFile;
import com.lanrenor.server.logger.EventFactory;
import com.audiumcorp.license.client.LicenseTool;
import com.cisco.ccbu.infra.properties.PropertyManager;
import com.cisco.cvp.licensing.LicenseLoader;
import com.cisco.magellan.ciscoInfo;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;
import com.macrovision.flexlm.VendorInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * This class is used to get general licensing information about the VXML server
 * 
 */
public final class LicenseInfo {
	/**
	 * Lazy singleton: getInstance creates it once and returns the same instance afterwards.
	 */
	private static final Logger log = Logger.getLogger(LicenseInfo.class
			.getName());

	/************************************************************************************************************************/
	// CVP Part
	/************************************************************************************************************************/
	private boolean isCVPLicenseLoaded = false;

	// The location of the CVP license relative to the CVP license directory
	private static final String LICENSE_FILE_NAME = "cvp.license";

	/**
	 * Only increased while softwareLicenseLoaded is true, which this class never sets.
	 */
	private int portsFromCVPLicense = 0;

	private String cvpExpirationDate = "permanent";

	private String cvpLicenseMessage = "";

	private static final String SOFTWARE_LICENSE = "CVP_SOFTWARE";

	protected static final String FEATURE_PORTS = "SelfServicePorts";

	private static final String PORTS_TAG = "PORTS=";

	private static LicenseInfo instance = null;

	private static final int DEFAULT_EVAL_SESSIONS = 3000;

	private static final int MAX_DEBUG_SESSIONS = 1;
	
	private double usagefactor=1.0;

	protected static final Calendar DEFAULT_EVAL_EXP_DATE = null;

	private static final String INSTALL_DATE_CMD = "reg query \"HKLM\\SOFTWARE\\Wow6432Node\\Cisco Systems, Inc.\\CVP\" /v Date_Installed";

	// CVP specific Smart License message
	private static final String CVP_SL_MSG = "*****CVP is migrated to Smart Licensing.*****";

	// This message is in addition to CVP_SL_MSG
	private static String CONVERSION_TOOL_MSG = "The results of running the License Conversion Tool have been stored in: ";

	// property key: how many seconds to try to get an IP Address
	static final String LICENSE_GET_IP_ADDRESS_TRY = "LicenseManager.getIPAddressTries";

	// default value to wait if try time is not configured
	static final long LICENSE_GET_IP_ADDRESS_TRY_DEF = 3 * 60;

	// License messages
	private String licenseMessage = null;
	/**
	 * The constructor forces evaluation mode to true and expired to false, whatever the license
	 * load found.
	 */
	private boolean evaluationMode = true;
	private boolean softwareLicenseLoaded = false;
	private boolean evaluationExpired = false;

	/**
	 * Set during license loading; a major version of 12 is replaced with 11.
	 */
	private String software_version ;// major version, e.g. 11

	/**
	 * Constructor for LicenseInfo. Private prevents use of constructor.
	 */
	private LicenseInfo() {

		// Get root path
		String rootPath = Controller.getRootPath();
		// Returns null when the root directory cannot be created, and setProperty would then throw
		// NullPointerException.
		String absoluteRootPath = getAbsoluteWebRootPath(rootPath);

		// Store the root path in lanrenor.properties
		String configFolder = DirectoryStructure.getInstance()
				.getGlobalConfigPath();
		String propPath = configFolder + File.separator + "lanrenor.properties";
		File propFile = new File(propPath);

		Properties properties = new Properties();

		try {
			// The properties file is created if missing so the load below does not fail.
			if (!propFile.exists()) {
				// Create new file
				propFile.createNewFile();
			}

			FileInputStream fis = new FileInputStream(propFile);

			try {
				properties.load(fis);
			} finally {
				fis.close();
			}

			// Add the property -- if already exists, it will be changed
			properties.setProperty("rootPath", absoluteRootPath);

			// Rewrites the whole file: any comments and key order are lost, while the other
			// properties are kept.
			FileOutputStream fos = new FileOutputStream(propFile);

			try {
				properties.store(fos, "");
			} finally {
				fos.close();
			}
		} catch (IOException iox) { // Most likely write access denied
		}

		// Loading may block for up to the configured IP wait time before it runs a conversion
		// tool.
		loadCVPLicenseFile();

		this.evaluationMode = true;
		this.evaluationExpired = false;
		// The Smart Licensing message replaces any text added while loading, including conversion
		// tool output and stack traces.
		this.cvpLicenseMessage = CVP_SL_MSG.toString();
	}

	/**
	 * Singleton instance of the LicenseInfo, which checks and stores the
	 * relevant licensing information.
	 */
	public static synchronized LicenseInfo getInstance() {
		// Synchronized so that concurrent first calls build only one instance.
		if (instance == null)
			instance = new LicenseInfo();
		return instance;
	}

	/**
	 * Returns the license status message.
	 * 
	 * @return String
	 */
	public String getLicenseStatusMessage() {
		return licenseMessage;
	}

	/**
	 * Returns the CVP license status message
	 * 
	 * @return String
	 */
	public String getCVPLicenseStatusMessage() {
		return cvpLicenseMessage;
	}

	/**
	 * Returns the license expiration date, which is always "permanent".
	 * 
	 * @return String
	 */
	public String getLicenseExpirationDate() {
		
		// A constant, independent of cvpExpirationDate.
		String date = "permanent";
		
		return date;
	}

	/**
	 * Returns an ArrayList of all LanrenorGateways that are supported for this
	 * site.
	 * 
	 * @return ArrayList
	 */
	public ArrayList<String> getAvailableGatewayAdapters() {
		return DirectoryStructure.getInstance().getAllAvailableGateways();
	}

	/**
	 * Returns false if the CVP license is loaded, otherwise whether the
	 * evaluation has expired.
	 * 
	 * @return boolean
	 */
	public boolean isLicenseKeyExpired() {

		// The CVP flag is never set to true here, so this returns evaluationExpired, which is
		// false.
		if (isCVPLicenseLoaded) {
			return false;
		}
		return (evaluationExpired);
	}

	/**
	 * Returns true if the CVP license is loaded.
	 * 
	 * @return boolean
	 */
	public boolean isLicenseKeyValid() {
		return isCVPLicenseLoaded;
	}

	/**
	 * Returns true if the system is in evaluation mode.
	 * 
	 * @return boolean
	 */
	public boolean isInEvaluationMode() {
		return evaluationMode;
	}

	/**
	 * Returns the number of ports (sessions).
	 * 
	 * @return int
	 */
	public int getNumberOfPorts() {
		// Example: a usage factor of 1.5 gives (int)(3000 * 1.5) = 4500 sessions. The result is
		// truncated, not rounded.
		usagefactor= PropertyManager.getDoubleProperty("VXML.usagefactor",1.0);
		// the default session count scaled by the configured usage factor
		int slportusage=(int) (DEFAULT_EVAL_SESSIONS * usagefactor);
		return slportusage;
	}

	/**
	 * Helper method to get the context for the web application and translate
	 * the path to an absolute path on the file system.
	 * 
	 * @return String
	 */
	private String getAbsoluteWebRootPath(String rootPath) {

		String result = null;
		String vxmlDest = rootPath;

		File rootDir = new File(rootPath);

		// The directory is created on demand; the exists check after it catches a failed mkdirs.
		if (!rootDir.exists())
			rootDir.mkdirs();

		if (rootDir.exists()) {
			try {
				result = rootDir.getCanonicalPath();
			} catch (IOException iox) {
				// Falls back to the path as given when canonicalisation fails.
				result = vxmlDest;
			}
		}

		return result;
	}

	

	/**
	 * Returns the text after the tag up to the next space or the end. Example: "A PORTS=24 B" with
	 * "PORTS=" gives "24". If the tag is missing, indexOf returns -1, so the scan starts at
	 * tag.length()-1.
	 */
	private String getTagValue(String src, String tag) {
		int begin = src.indexOf(tag) + tag.length();
		int end = src.substring(begin).indexOf(" ");

		if (end == -1)
			end = src.length();
		else
			end += begin;

		return src.substring(begin, end);
	}

	private void loadCVPLicenseFile() {

		try {
              String licenseFile = getLicDirAbsPath() + File.separator
					+ LICENSE_FILE_NAME;
			
			File file = new File(licenseFile);
			// The loopback wait and normalisation run only when the file exists;
			// createLicenseSource is still called when it does not.
			if (file.isFile()) {
				/*
				 * The proper IP address should not be loopback.
				 */
				waitForNonLocalLoopbackAddress();
				LicenseLoader.normalizeLicenseFile(file);
			}

			VendorInfo ciscoVendorInfo = new ciscoInfo();

			LicenseSource lSource = LicenseSource.createLicenseSource(
					licenseFile, ciscoVendorInfo, null);

			// Major version 12 checks out the version 11 features
            software_version = VersionFile.getMajorVersion("v12.5(1)");
			log.info("LicenseInfo software_version : " + software_version);
			// A version-12 server checks out the version-11 license feature.
			final String MAJOR_NUMBER_12 = "12";

            final String SUPPORTED_MAJOR_NUMBER_11 = "11";
			
			if (software_version.equalsIgnoreCase(MAJOR_NUMBER_12)){
				software_version=SUPPORTED_MAJOR_NUMBER_11;
			}
			
			log.info("LicenseInfo license version supported : " + software_version);

			String[] featureList = lSource.getFeatureList();

			for (String s : featureList) {

				if (s.equals(SOFTWARE_LICENSE)) {
					FeatureSpecifier feature = new FeatureSpecifier(s,software_version);
					License lic = new License(feature, lSource);

					// The return value is not used; a failed checkout surfaces as FlexlmException.
					lic.checkout(MAX_DEBUG_SESSIONS);

					// the flag stays false: Smart Licensing is used instead
					this.softwareLicenseLoaded = false;

					break;
				}
			}

			// Always false at this point, so the else branch runs.
			if (this.softwareLicenseLoaded) {
				// Add up the ports of every SelfServicePorts entry.
				Feature[] list;
				list = lSource.getFeatureDetails(FEATURE_PORTS);

				if (list != null) {
					for (Feature f : list) {
						String vendorString = f.getVendorString();
						portsFromCVPLicense += Integer.parseInt(getTagValue(
								vendorString, PORTS_TAG));

						// Because cvpExpirationDate starts as "permanent", this branch needs an
						// empty value first.
						if ("".equals(cvpExpirationDate)) {
							cvpExpirationDate = f.getExpirationDate();
							// An unparseable date leaves the calendar at the current time.
							Calendar expirationDate = stringToDate(cvpExpirationDate, "dd-MMM-yyyy");
							expirationDate = midnightEOD(expirationDate);
							this.cvpExpirationDate = dateToString(expirationDate);
							
							// start the CVP license expiration checker thread
							startExpirationCheckerThread(f);
						}

						// no ports are checked out from this license
						isCVPLicenseLoaded = false;
					}
				} else {
					runConversionTool();
				}

			} else {
				cvpLicenseMessage = CVP_SL_MSG;
				runConversionTool();
			}

		} catch (FlexlmException e) {
			runConversionTool();
			cvpLicenseMessage += ExceptionUtils.getStackTrace(e);
		}
	}

	/**
	 * Uses Date.toString, which gives a default-zone, English-style format.
	 */
	protected String dateToString(Calendar c) {
		return c.getTime().toString();
		
	}

	

	/**
	 * On parse failure it logs and returns the current time instead of throwing.
	 */
	protected Calendar stringToDate(String s, String format) {
		Calendar cal = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			cal.setTime(sdf.parse(s));
		} catch (ParseException p) {
			log.info("Exception when parsing date: " + p.getMessage());
		}

		return cal;
	}

	/*
	 * returns midnight at the end of the day of " c "
	 */
	protected Calendar midnightEOD(Calendar c) {
		// Works on a clone, so the caller's calendar is not changed.
		if (c == null) {
			return null;
		}

		Calendar r = (Calendar) c.clone();

    	// Example: 10 Mar 14:30 becomes 11 Mar 00:00:00. Milliseconds are not cleared.
    	r.add(Calendar.DAY_OF_YEAR, 1);
    	r.set(Calendar.HOUR_OF_DAY, 0);
        r.set(Calendar.MINUTE, 0);
    	r.set(Calendar.SECOND, 0);
	
		return r;
	}

	private void runConversionTool() {
		// Skipped in debug mode, so nothing is appended to the message.
		if (!EventFactory.isDebugMode()) {
			LicenseTool conversionTool = new LicenseTool(DirectoryStructure
					.getInstance().getLanrenorHome(),
					LICENSE_FILE_NAME, "5400", false);

			try {
				conversionTool.run();
				cvpLicenseMessage += CONVERSION_TOOL_MSG;
				cvpLicenseMessage += getLicDirAbsPath() + File.separator
						+ "licenseconversion.txt" + LicenseManager.NEWLINE;
			} catch (IOException e) {
				cvpLicenseMessage += "There was an error running the"
						+ " License Conversion Tool: " + e.getMessage()
						+ LicenseManager.NEWLINE;
			}
		}
	}

	/**
	 * Returns the absolute path of the CVP license directory.
	 */
	private String getLicDirAbsPath() {
		String licDirAbsPath = "";

		// The environment variable takes precedence over the system property; an empty value falls
		// back to the default path.
		String cvpenv = System.getenv("CVP_HOME");
		if (cvpenv == null) {
			cvpenv = System.getProperty("CVP_HOME");
		}

		if (cvpenv == null || "".equals(cvpenv)) {
			cvpenv = "/Cisco/CVP";
		}

        licDirAbsPath = cvpenv + File.separator + "conf" + File.separator
				+ "license";

		return licDirAbsPath;
	}

	private Thread 		licenseExpirationCheckerThread;

	protected void startExpirationCheckerThread(Feature f)
	{
		
		// A permanent license starts no thread; the thread is a daemon, so it does not block JVM
		// exit.
		if (!"permanent".equalsIgnoreCase(cvpExpirationDate)) {
			this.licenseExpirationCheckerThread = new Thread(
					new VXMLLicenseExpirationChecker(f),
					"Cisco Unified CVP VXML Server: License Expiration Checker");
			this.licenseExpirationCheckerThread.setDaemon(true);
			this.licenseExpirationCheckerThread.start();
		}
	}

	void waitForNonLocalLoopbackAddress()
    {
        long         cSecsToTry =
        	    PropertyManager.getLongProperty(
        	    	LICENSE_GET_IP_ADDRESS_TRY,
        	    	LICENSE_GET_IP_ADDRESS_TRY_DEF);
        
        // Zero or negative values would skip the wait, so they are replaced by the 180 second
        // default.
        if (cSecsToTry <= 0)
        {
            // In case someone sets a bogus value, use the default.
            cSecsToTry = LICENSE_GET_IP_ADDRESS_TRY_DEF;
        }
        
        long         timeToEnd = System.currentTimeMillis()
                                 + (cSecsToTry * 1000);
        String       ipAddress = "";
        
        // Polls every 500 ms. On timeout it returns even if the address is still loopback.
        while (System.currentTimeMillis() < timeToEnd)
        {
            try {
                // On UnknownHostException the previous value stays; the initial empty string
                // counts as non-loopback and ends the loop.
                ipAddress = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } // try/catch

            if (!isLoopBackIPAddress(ipAddress))
            {
                // we have a non-loop back IP number.
                break;
            }
            
            try {
				Thread.sleep(500);
			} catch (InterruptedException ie) {
				// stop waiting when interrupted
				break;
            } // try/catch
        } // endwhile
    } // waitForNonLocalLoopbackAddress()

    
    /**
     * Returns true if the given IP Address is a loop back address.
     * This method handles both IPv4 and IPv6 addresses.
     */
    private boolean isLoopBackIPAddress(String ipAddress)
    {
        // A null address is not treated as loopback.
        if (ipAddress == null)
        {
            // not treated as a loop back address
            return false;
        }
        
        // Exact string matches only; other 127.x addresses are not treated as loopback.
        return ("127.0.0.1"                       .equals(ipAddress)
                || "::1"                          .equals(ipAddress)
                || "0:0:0:0:0:0:0:1"              .equals(ipAddress)
                );
    }

	/**
	 * Does nothing if no checker thread was started; otherwise it interrupts the thread and waits
	 * for it to end.
	 */
	public void shutdown() {
		if (this.licenseExpirationCheckerThread == null) {
			return;
		}

		this.licenseExpirationCheckerThread.interrupt();

		try {
			this.licenseExpirationCheckerThread.join();
		} catch (InterruptedException e) {
			log
					.info("LicenseInfo.shutdown(): InterruptedException while attempting join() after interrupt() on licenseExpirationCheckerThread");
		}
	}

}
