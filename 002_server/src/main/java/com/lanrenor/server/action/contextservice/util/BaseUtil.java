package com.lanrenor.server.action.contextservice.util;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.logger.EventFactory;
import com.lanrenor.server.management.ContextServiceClientManager;
import com.lanrenor.server.session.ActionElementData;
import com.cisco.thunderhead.client.ContextServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply setting extraction and the request; service() runs them in that order and
 * returns the result.
 */
abstract public class BaseUtil
{

	/**
	 * {@summary This class is the base of the context service util classes.
	 *}
	 */
	private static final String COMMA_DELIMITER = ",";
	protected ContextServiceResult result;

	/**
	 * This constructor instantiates a new ContextServiceResult object.
	 */
	public BaseUtil ()
	{
		// A fresh result means service() returns empty values rather than null even if a subclass
		// never replaces it.
		result = new ContextServiceResult();
	}
	
	
	/** 
	 * This abstract method is implemented by all of the child classes.
	 * Element settings are extracted according to the type of call.
	 *
	 */
	public abstract void extractElementSettings(ActionElementData actionData) throws Exception;

	/**
	 * This method sends request to the context service.
	 * 
	 * @param actionData
	 *            ActionElementData object which provides access to session,
	 *            variables etc.
	 * @throws LanrenorException
	 */

	private void handleContextService(ActionElementData actionData) throws LanrenorException {
		// Success or failure is counted exactly once per request, and any error is still rethrown
		// to the caller.
		try {
			sendRequestToContextService(actionData);
			EventFactory.handleContextServiceStatistics(actionData, "podOperationSuccess");
		} catch (Throwable t) {
			EventFactory.handleContextServiceStatistics(actionData, "podOperationFailed");
			throw t;
		}
	}

	/**
	 * This abstract method sends request to the context service.
	 * 
	 * @param actionData
	 *            ActionElementData object which provides access to session,
	 *            variables etc.
	 * @throws LanrenorException
	 */
	public abstract void sendRequestToContextService(ActionElementData actionData) throws LanrenorException;
	
	
	/** 
	 * This method extracts the settings for the call and then sends the request to context service.
	 *
	 */
	public ContextServiceResult service(ActionElementData actionData) throws Exception
	{
		// Settings must be extracted before the request, which depends on the fields they set.
		extractElementSettings(actionData);
		handleContextService(actionData);
		return result;
	}
	
	/**
	 * This method returns the context service client.
	 * 
	 * @param actionData
	 * @return contextService
	 * 			- context service object 
	 */
	protected ContextServiceClient getContextServiceClient(
			ActionElementData actionData)
	{
		ContextServiceClient contextServiceClient = ContextServiceClientManager.getInstance().getContextServiceClient();
		
		return contextServiceClient;
	}
	
	/**
	 * This method extracts the values which are separated by comma as delimiter and add to the list.
	 * 
	 * @param inputString
	 *            - input is a comma separated string
	 * @return list
	 * 			- list containing the tokenized values separated by comma.
	 */
	
	protected List<String> extractCommaSeparatedValues(String inputString)
	{
		List<String> stringList = new ArrayList<String>();

		// Blank or null input yields an empty list. Entries are trimmed but kept when empty, so
		// "a,,b" gives "a", "", "b".
		if (StringUtils.isBlank(inputString) == false)
		{
			String[] fieldSetArray = inputString.split(COMMA_DELIMITER);
			for (String field : fieldSetArray)
			{
				field = field.trim();
				stringList.add(field);
			}
		}
		return stringList;
	}
}
