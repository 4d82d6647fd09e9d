package com.lanrenor.server.action.contextservice.util;

import com.cisco.thunderhead.ContextBean;
import com.cisco.thunderhead.DataElement;
import com.cisco.thunderhead.customer.Customer;
import com.cisco.thunderhead.pod.Pod;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class turns customer or pod records into a JSON array with one flat string map per record.
 */
public class PrepareContextServiceElementData
{
	/** 
	 * {@summary This method is used to construct context service elements that is assigned to CVP elements.
	 *}
	 */
	/**
	 * This method takes a array list of Customer or POD record and stores it inside a hashmap in which customer/pod fields mapped with their 
	 * corresponding buckets. All the hashmaps, each having an individual customer/pod record are stored in an array list which is converted in to 
	 * the JSON structure and returned to the client.
	 */
	
	public static <T> String parseList(List<T> inputList)
	{	
		
		// Records keep their list order, and an empty list gives "[]".
		List<HashMap<String,String>> dataMap = new ArrayList<HashMap<String, String>>(); // Created list of hashmap
		Iterator<T> listIterator = inputList.iterator();
		while(listIterator.hasNext())
		{
			T record = listIterator.next();
			dataMap.add(getIndividualFields(record));  // Adding hashmap into arraylist
		}
		return convertToJson(dataMap);
	}
	
	/**
	 * This method takes in an object of Customer or POD record and returns hashmap in which customer/pod fields are mapped with their individual values 
	 */
	private static <T> HashMap<String,String> getIndividualFields(T record)
	{
		HashMap<String, String> individualFieldMap = new HashMap<String, String>();
		
		// Any record type other than Customer or Pod gets no id fields, but it must still be a
		// ContextBean or the cast below throws.
		if(record instanceof Customer)
		{
			individualFieldMap.put("Customer Key",((Customer) record).getCustomerId().toString());
		}
		else if(record instanceof Pod)
		{
			individualFieldMap.put("Pod ID",((Pod) record).getPodId().toString());
			individualFieldMap.put("Created Date",((ContextBean) record).getCreated().toString());  
			individualFieldMap.put("Last Updated Date",((ContextBean) record).getLastUpdated().toString());
		}
		Set<DataElement> dataElements = ((ContextBean) record).getDataElements();  // Get dataElement of the record
		
		Iterator<DataElement> dataIter = dataElements.iterator(); // Get iterator over data element SET
		while(dataIter.hasNext())
		{
			DataElement elemData = dataIter.next();   // Get dataElement of the particular iteration
			// The data element keys share the map with the id and date keys, so a data element
			// with the same key overwrites them. A null data value throws NullPointerException.
			individualFieldMap.put(elemData.getDataKey(),elemData.getDataValue().toString());  // Add data elements in hashMap
		}
		return individualFieldMap;
	}
	
	/**
	 * This method converts the passed list (of hashmaps) into an equivalent JSON string and returns it
	 */
	private static String convertToJson(List<HashMap<String, String>> customerDataMap)
	{
		String jsonCustomerData = "";
		Gson gson = new Gson();
		jsonCustomerData = gson.toJson(customerDataMap);
		return jsonCustomerData;
	}
		
}
