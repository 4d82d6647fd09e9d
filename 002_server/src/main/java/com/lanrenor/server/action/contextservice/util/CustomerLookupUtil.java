/*
 * Searches the context service for customers and keeps the first match in detail.
 * extractElementSettings, run first by BaseUtil.service, reads the QueryParameters and Operator
 * settings into fields. sendRequestToContextService then turns the query string into
 * SearchParameters, calls fetchCustomers and fills a new result from the matches. The result holds
 * the first customer's id and data elements, the total match count and a JSON array of all matches
 * built by PrepareContextServiceElementData.parseList.
 */
package com.lanrenor.server.action.contextservice.util;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.action.rest.client.RestClientUtil;
import com.lanrenor.server.management.ContextServiceClientManager;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.xml.ActionElementConfig;
import com.cisco.ccbu.infra.serviceability.logging.CCBULevel;
import com.cisco.cvp.serviceability.CVPLogMessages;
import com.cisco.thunderhead.client.ContextServiceClient;
import com.cisco.thunderhead.client.Operation;
import com.cisco.thunderhead.client.SearchParameters;
import com.cisco.thunderhead.customer.Customer;

import java.util.List;

public class CustomerLookupUtil extends BaseUtil
{

	/**
	 * {@summary This class is used to invoke the customer lookup operation provided by context service SDK.
	 *}
	 */
	private String searchQuery;
	/**
	 * Must equal the name of an Operation constant, because fetchCustomers passes it to
	 * Operation.valueOf, which throws IllegalArgumentException for any other name and
	 * NullPointerException for null.
	 */
	private String operator;
	private static final String CLASS_NAME = "CustomerLookupUtil.";

	@Override
	public void extractElementSettings(ActionElementData actionData)
			throws Exception
	{

		final String METHOD_NAME = "CustomerLookupUtil.extractElementSettings(): ";
		
		ActionElementConfig config = actionData.getActionElementConfig();
		
		if (SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE", METHOD_NAME +"Configuration settings : "+config.toString());

		searchQuery = config.getSettingValue("QueryParameters", actionData);
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Search Query"+" : "+searchQuery);
		
		operator = actionData.getActionElementConfig().getSettingValue(
				"Operator", actionData);
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Operator : "+ operator);
	}

	/** 
	 * This method is used to search customers matching the search parameters.
	 *
	 * @param actionData
	 * @param queryMap
	 * 			- search parameters
	 * @return List<Customer>
	 * 				- list of customer
	 * @throws LanrenorException
	 */
	
	protected List<Customer> fetchCustomers(ActionElementData actionData, SearchParameters queryMap) throws LanrenorException
	{
		final String METHOD_NAME = "CustomerLookupUtil.fetchCustomers(): ";
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","CustomerLookupUtil.fetchCustomers(): Fetching customer information "+" .");
	
		
		ContextServiceClient client = getContextServiceClient(actionData);
		
		// An unregistered client raises the alert and LanrenorException before any search, and
		// BaseUtil counts that as a failed operation before rethrowing.
		if (ContextServiceClientManager.getInstance().isRegistered() == false)
		{
			SvcMgrUtil.getSvcMgr().log(CCBULevel.ALERT, CVPLogMessages.VXML_SERVER_ALERT, 
					"Context service object initialization failed.");

			throw new LanrenorException("Context service object initialization failed.");
		}
		long beforeTime = System.currentTimeMillis();
		List<Customer> list = client.search(Customer.class, queryMap, Operation.valueOf(operator));
		long afterTime = System.currentTimeMillis();
		// Elapsed milliseconds of the search alone, cast to int for the call log.
		Integer time = (int) (afterTime - beforeTime);
		actionData.addToLog("Time taken for CS Customer Lookup : ",time.toString());
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Time taken for CS Customer Lookup :"+time.toString());
	
		return list;
		
	}

	@Override
	public void sendRequestToContextService(ActionElementData actionData) throws LanrenorException
	{
		final String METHOD_NAME = "CustomerLookupUtil.sendRequestToContextService(): ";
		
		SearchParameters queryMap = RestClientUtil.extractSearchParameters(searchQuery);

		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE",METHOD_NAME+"Query Map :"+queryMap.toString());

		List<Customer> customers = fetchCustomers(actionData, queryMap);
		
		// The result is replaced before the empty check, so no match leaves the defaults: empty
		// customer id and JSON, count 0 and an empty data element set.
		result = new ContextServiceResult();
		
		if (customers.size() == 0)
			return;
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","List of Customers :" + customers.toString());
	
		
		// With three matches, the id and data elements come from the first only, the count is 3
		// and the JSON array has three objects.
		Customer firstCustomer = customers.get(0);
		
		result.setCustomerId(firstCustomer.getCustomerId().toString());
		result.setCustomerCount(customers.size());
		result.setSearchResultAsJson(PrepareContextServiceElementData.parseList(customers));
		result.setDataElementSet(firstCustomer.getDataElements());
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Search result : "+result.toString());
	}

}
