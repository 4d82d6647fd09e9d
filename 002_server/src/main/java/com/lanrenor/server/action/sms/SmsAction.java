/*
 * Sends one SMS per invocation by building a request URL from the element's settings and a stored
 * API key, posting it over HTTP, and recording the HTTP status and a success or failed status as
 * element data. doSmsAction runs extractElementSettings and frameUrl under a class-wide lock,
 * because both work through static fields in SmsActionConstants that every call shares. It then
 * calls sendRequest and parseResponse. sendRequest opens connections through ConnectionFactory,
 * which picks a proxy from SmsManager each time a connection is made. Success and failure are also
 * counted in SmsManager and reported through EventFactory.
 */
package com.lanrenor.server.action.sms;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.logger.EventFactory;
import com.lanrenor.server.management.SmsManager;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.xml.ActionElementConfig;
import com.lanrenor.server.xml.ElementConfigException;
import com.cisco.ccbu.infra.security.CCBUSecurity;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

public class SmsAction extends AbstractSmsAction 
{
	private static final String CLASS_NAME = "SmsAction.";

	static final String ELEMENT_NAME = "SMS";
	static final String ELEMENT_DESCRIPTION = "This action element helps to send SMS.";
	static final String ELEMENT_FOLDER = "Cisco";

	public String getElementName()
	{
		return ELEMENT_NAME;
	}

	public String getDisplayFolderName()
	{
		return ELEMENT_FOLDER;
	}

	public String getDescription()
	{
		return ELEMENT_DESCRIPTION;
	}

	public Setting[] getSettings()
			throws ElementException
	{
		// Five settings: application name, destination and message as strings, then the two
		// timeouts as integers whose default is TIME_OUT, matching the 1000 ms initial values of
		// the static timeout fields.
		Setting[] settingArray = new Setting[5];
		settingArray[0] = new Setting(SmsActionConstants.APPLICATIONNAME,
				SmsActionConstants.APPLICATIONNAME_DISPLAY_NAME, SmsActionConstants.APPLICATIONNAME_TOOLTIP, true, true,
				true, Setting.STRING);
		settingArray[1] = new Setting(SmsActionConstants.DESTINATION, SmsActionConstants.DESTINATION_DISPLAY_NAME,
				SmsActionConstants.DESTINATION_TOOLTIP, true, true, true, Setting.STRING);
		settingArray[2] = new Setting(SmsActionConstants.MESSAGE, SmsActionConstants.MESSAGE_DISPLAY_NAME,
				SmsActionConstants.MESSAGE_TOOLTIP, true, true, true, Setting.STRING);
		settingArray[3] = new Setting(SmsActionConstants.CONNECTTIMEOUT, SmsActionConstants.CONNECTTIMEOUT_DISPLAY_NAME,
				SmsActionConstants.CONNECTTIMEOUT_TOOLTIP, true, true, false, Setting.INT);
		settingArray[3].setDefaultValue(SmsActionConstants.TIME_OUT);
		settingArray[4] = new Setting(SmsActionConstants.READTIMEOUT, SmsActionConstants.READTIMEOUT_DISPLAY_NAME,
				SmsActionConstants.READTIMEOUT_TOOLTIP, true, true, false, Setting.INT);
		settingArray[4].setDefaultValue(SmsActionConstants.TIME_OUT);
		return settingArray;

	}

	public ElementData[] getElementData()
	{
		// Names the two element data values that parseResponse writes.
		return new ElementData[] { new ElementData(SmsActionConstants.RESPONSE_CODE,
				"This is the response code received for the SMS sent."),
				new ElementData(SmsActionConstants.SMS_SENT_STATUS,
						"This says wheather SMS sent is success or failed") };

	}

	public static void extractElementSettings(ActionElementData actionData)
			throws ElementConfigException
	{
		final String METHOD_NAME = CLASS_NAME + "extractElementSettings(): ";
		if (SvcMgrUtil.getSvcMgr().willTrace(1L))
		{
			SvcMgrUtil.getSvcMgr().trace("message", CLASS_NAME + "extractElementSettings(): " +
					"Extract element settings .");
		}
		ActionElementConfig config = actionData.getActionElementConfig();
		if (SvcMgrUtil.getSvcMgr().willTrace(1L))
		{
			SvcMgrUtil.getSvcMgr().trace("message", "Action element configurations  :" + config.toString());
		}
		// Each name is matched against the setting constants, and any other name falls through the
		// switch without effect; if the config has no setting names, the static fields keep
		// whatever the previous call left in them.
		String[] configNames = config.getSettingNames();
		if (configNames != null)
		{
			for (String settingName : configNames)
			{
				switch (settingName)
				{
					case SmsActionConstants.APPLICATIONNAME:
						SmsActionConstants.applicationName = config.getSettingValue(settingName, actionData);
						break;
					case SmsActionConstants.DESTINATION:
						SmsActionConstants.destination = config.getSettingValue(settingName, actionData);
						break;
					case SmsActionConstants.MESSAGE:
						String receivedMessage = config.getSettingValue(settingName, actionData);
						// The message is URL-encoded here and stored encoded, so frameUrl appends
						// it as is; the destination is stored raw and encoded in frameUrl instead.
						SmsActionConstants.message = encodeQueryValue(receivedMessage);
						break;
					case SmsActionConstants.CONNECTTIMEOUT:
						// Integer.valueOf throws NumberFormatException for a non-numeric value,
						// which propagates out of doSmsAction unchanged.
						SmsActionConstants.connectTimeOut = Integer.valueOf(config.getSettingValue(settingName,
								actionData));
						break;
					case SmsActionConstants.READTIMEOUT:
						SmsActionConstants.readTimeOut = Integer.valueOf(config.getSettingValue(settingName,
								actionData));
						break;
				}
			}

			if (SvcMgrUtil.getSvcMgr().willTrace(1L))
			{
				SvcMgrUtil.getSvcMgr().trace("message",
						"Application Name :" + SmsActionConstants.applicationName +
									" Destination  :" + SmsActionConstants.destination +
									" Connection timeout  :" + SmsActionConstants.connectTimeOut +
									" Read timeout  :" + SmsActionConstants.readTimeOut);
			}
		}
	}

	/**
	 * Uses form encoding, so spaces become plus signs and reserved characters are percent-escaped:
	 * "Hi there&" becomes "Hi+there%26"; null passes through as null, and since UTF-8 is always
	 * supported the IllegalStateException branch only satisfies the checked exception.
	 */
	private static String encodeQueryValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void doSmsAction(String name, ActionElementData actionData)
			throws LanrenorException
	{
		try
		{
			String url;
			// The lock covers both steps because extractElementSettings writes the shared static
			// fields and frameUrl reads them; without it a concurrent call could replace the
			// destination or message between the two.
			synchronized (SmsAction.class)
			{
				// extract the element settings
				extractElementSettings(actionData);
				// Framing URL
				url = frameUrl(actionData);
			}
			// to send the request to Tropo
			ClientResponse result = sendRequest(actionData, url);
			// get the response code
			String responseCode = String.valueOf(result.getStatus());
			// get the response
			String responseReceived = result.getEntity(String.class);
			if (SvcMgrUtil.getSvcMgr().willTrace(1L))
			{
				SvcMgrUtil.getSvcMgr().trace("message", "Response Code  :" + result.getStatus());
			}
			// The status code is recorded as is, but the sent status is decided only from the body
			// text fetched above.
			parseResponse(actionData, responseCode, responseReceived);
		}
		catch (LanrenorException e)
		{
			throw e;
		}
	}

	/**
	 * To parse and set the response received
	 * 
	 * @throws ElementException
	 */
	public void parseResponse(ActionElementData actionData, String responseCode, String responseReceived)
			throws ElementException
	{
		// The HTTP status is stored before the body is examined, so it is recorded whatever the
		// body says.
		actionData.setElementData(SmsActionConstants.RESPONSE_CODE, responseCode);
		String[] finalResponse = null;
		// setting the response received as sms status
		String[] ss = responseReceived.split("&", 2);
		// Every part that lacks the word success records a failed status and a failure count
		// before the next part is tried; the first part that contains it decides the final status
		// and ends the loop. For "success=true&id=7" the first part splits into success and true,
		// so the status is success and the loop stops; for "id=7&success=true" a failure is
		// counted for id=7, then success overwrites the status.
		for (String retval : ss)
		{
			if (!retval.contains(SmsActionConstants.SMS_SENT_SUCCESS))
			{
				actionData.setElementData(SmsActionConstants.SMS_SENT_STATUS, SmsActionConstants.SMS_SENT_FAILED);
				SmsManager.getInstance().setFailureSms();
				EventFactory.handleSmsStatistics(actionData, "smsSentFailed");
				continue;
			}
			finalResponse = retval.split(SmsActionConstants.DELIMITER_EQUAL);
			// The comparison ignores case, so success=TRUE also counts as sent; any other value,
			// such as success=false, is a failure.
			if (!(finalResponse[1].equalsIgnoreCase(SmsActionConstants.TRUE)))
			{
				actionData.setElementData(SmsActionConstants.SMS_SENT_STATUS, SmsActionConstants.SMS_SENT_FAILED);
				SmsManager.getInstance().setFailureSms();
				EventFactory.handleSmsStatistics(actionData, "smsSentFailed");
			}
			else
			{
				actionData.setElementData(SmsActionConstants.SMS_SENT_STATUS,
						SmsActionConstants.SMS_SENT_SUCCESS);
				SmsManager.getInstance().setSuccessSms();
				EventFactory.handleSmsStatistics(actionData, "smsSentSuccess");
			}
			break;
		}
	}

	/**
	 * To send the request to Tropo server.
	 * 
	 * @throws LanrenorException
	 */
	public ClientResponse sendRequest(ActionElementData actionData, String smsUrl)
			throws LanrenorException
	{
		ClientResponse response = null;
		try
		{
			// Setting the HttpUrlConnectionFactory
			URLConnectionClientHandler ch = new URLConnectionClientHandler(new ConnectionFactory());
			// A new client is built for every request, so timeouts and proxy are taken fresh from
			// the current static values and SmsManager.
			Client client = new Client(ch);
			/*
			 * Customers set this parameter - connectTimeOut. If this
			 * parameter is not set then default 1000 milliseconds will be
			 * set.
			 */
			client.setConnectTimeout(SmsActionConstants.connectTimeOut);
			/*
			 * Customers set this parameter - readTimeOut. If this
			 * parameter is not set then default 1000 milliseconds will be
			 * set.
			 */
			client.setReadTimeout(SmsActionConstants.readTimeOut);
			if (SvcMgrUtil.getSvcMgr().willTrace(1L))
			{
				SvcMgrUtil.getSvcMgr()
						.trace("message", "connectTimeOut is " + SmsActionConstants.connectTimeOut);
				SvcMgrUtil.getSvcMgr().trace("message", "readTimeOut is " + SmsActionConstants.readTimeOut);
			}
			// to send the request to Tropo web server
			WebResource webResource = client.resource(smsUrl);
			// to get the response from tropo server
			response = webResource.post(ClientResponse.class);
		}
		catch (ClientHandlerException ex)
		{
			// Connection failures, including refused or timed-out connections, arrive as
			// ClientHandlerException and are replaced by a LanrenorException whose message points
			// at the proxy; the original message goes only to the trace.
			SvcMgrUtil.getSvcMgr().trace("message", "Exception : " + ex.getMessage());
			throw new LanrenorException("Unable to send SMS request, either proxy configured is null or has issues.");
		}
		catch (Exception ex)
		{
			SvcMgrUtil.getSvcMgr().trace("message", "Exception : " + ex.getMessage());
			// Rethrowing the caught Exception compiles because Java's precise rethrow sees that
			// only unchecked exceptions can reach this point.
			throw ex;
		}

		return response;
	}

	/**
	 * Supplies the connection for each request the client opens, so the proxy is resolved per
	 * connection rather than once per client.
	 */
	public static class ConnectionFactory implements HttpURLConnectionFactory
	{
		String proxyURL;
		Proxy proxy;

		private void initializeProxy()
		{
			proxyURL = SmsManager.getInstance().getProxyUrl();
			// A missing, empty or literal "null" proxy value means a direct connection; any other
			// value is used as the proxy host name on port 80.
			if ((proxyURL == null) || (proxyURL.isEmpty()) || ("null".equals(proxyURL)))
			{
				if (SvcMgrUtil.getSvcMgr().willTrace(1L))
				{
					SvcMgrUtil.getSvcMgr().trace("message", "Proxy is not configured.");
				}
				proxy = Proxy.NO_PROXY;
			}
			else
			{
				if (SvcMgrUtil.getSvcMgr().willTrace(1L))
				{
					SvcMgrUtil.getSvcMgr().trace("message", "Proxy is configured.");
				}
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyURL, 80));
			}
		}

		@Override
		public HttpURLConnection getHttpURLConnection(URL url)
				throws IOException
		{
			// Re-reading the proxy on every call means a proxy change in SmsManager applies to the
			// next connection without rebuilding the factory.
			initializeProxy();
			return (HttpURLConnection) url.openConnection(proxy);
		}
	}

	/**
	 * Finds the API key for the current application name in a list shaped like
	 * "ivr:abc;sales:def": entries split on semicolons, then name and key on colons, with names
	 * compared after trimming both sides. For application name sales the second entry matches and
	 * def is returned; the key itself is not trimmed. A null list or no match records a failed
	 * status and a failure count, then throws.
	 */
	private String parseAppsAndKeys(String appsAndKeys, ActionElementData actionData)
            throws CCBUSecurity.CCBUSecurityNotSetupException, LanrenorException
    {
        String key = null;
        
        if (appsAndKeys != null)
        {
            if (SvcMgrUtil.getSvcMgr().willTrace(1L))
            {
                SvcMgrUtil.getSvcMgr().trace("message", "Apps and Keys to be decrypted: ");
            }
            for (String apiKeyEntries : appsAndKeys.split(SmsActionConstants.DELIMITER_SEMICOLON))
            {
                String[] apiKeyEntry = apiKeyEntries.split(SmsActionConstants.DELIMITER_COLON);
                if (apiKeyEntry[0].trim().equals(SmsActionConstants.applicationName.trim()))
                {
                    key = apiKeyEntry[1];
                    if (SvcMgrUtil.getSvcMgr().willTrace(1L))
                    {
                        SvcMgrUtil.getSvcMgr().trace("message", "Api Key for AppName:" + apiKeyEntry[0] + " found");
                    }
                    return key;
                }
            }
        }
        if (SvcMgrUtil.getSvcMgr().willTrace(1L))
        {
            SvcMgrUtil.getSvcMgr().trace("message",
                    "Api Key could not be found for App: " + SmsActionConstants.applicationName);
        }
        actionData.setElementData(SmsActionConstants.SMS_SENT_STATUS,
				SmsActionConstants.SMS_SENT_FAILED);
        SmsManager.getInstance().setFailureSms();
        EventFactory.handleSmsStatistics(actionData, "smsSentFailed");

        throw new LanrenorException(
                "The selected application name is not linked to the SMS Tropo account on VXML server");
    }
	/**
	 * Method to framing the url to be passed to Tropo Server.
	 * 
	 * @throws LanrenorException
	 */
	private String frameUrl(ActionElementData actionData)
			throws LanrenorException
	{

		try
		{ String apiKey = null;
        // Debug mode bypasses the per-application lookup and uses the single key held by
        // SmsManager.
        if (EventFactory.isDebugMode())
        {
        	apiKey = SmsManager.getInstance().getApikeyData();
        }
        else
        {
            apiKey = parseAppsAndKeys(SmsManager.getInstance().getAppsAndKeys(), actionData);
        }
			// The key is concatenated straight after the base URL with no separator, followed by
			// the encoded destination and the already-encoded message. With base B, key K,
			// destination +15550100 and message Hi there, the result is
			// BK&numberToDial=%2B15550100&msg=Hi+there.
			String url = SmsManager.getInstance().getSmsUrl();

			/* Adding message, destination and key to the url */
			String smsUrl = url + apiKey +
			SmsActionConstants.PARAM_NUMBER_TO_DIAL + encodeQueryValue(SmsActionConstants.destination) +
			SmsActionConstants.PARAM_MESSAGE + SmsActionConstants.message;

			if (SvcMgrUtil.getSvcMgr().willTrace(1L))
			{
				// Only the base URL is traced, so the API key does not appear in the trace.
				SvcMgrUtil.getSvcMgr().trace("message", "The SMS URL is  " + url);
			}

			return smsUrl;
		}
		catch (CCBUSecurity.CCBUSecurityNotSetupException e)
		{
			// When the security layer is not set up, the stack trace is printed and null is handed
			// back to doSmsAction as the URL.
			e.printStackTrace();
		}
		return null;
	}
}
