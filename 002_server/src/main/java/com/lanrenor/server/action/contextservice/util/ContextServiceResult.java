package com.lanrenor.server.action.contextservice.util;

import com.cisco.thunderhead.DataElement;
import com.cisco.thunderhead.tag.Tag;

import java.util.HashSet;
import java.util.Set;

/**
 * This class holds the values handed back from one context service operation. Each operation fills
 * only its own fields, and the rest keep empty defaults.
 */
public class ContextServiceResult
{
	
	/**
	 * {@summary This class is used to provide getter and setter methods for Point of data, customer and search element.
	 *}
	 */
	private String podId = "";
	private String searchResultAsJson = "";
	private String customerId = "";
	private int customerCount = 0;
	private Set<DataElement> dataElementSet =new HashSet<DataElement>();
	private String mediaType = "";
	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public Set<Tag> getTags() {
		return tags;
	}

	public void setTags(Set<Tag> tags) {
		this.tags = tags;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * These fields are declared below the accessors that use them; field order in the class does
	 * not matter.
	 */
	private Set<Tag> tags = new HashSet<Tag>();
	private String state = "";

	/** 
	 * 
	 * This method is used to retrieve the dataelementset.
	 * @return dataElementSet
	 */
	public Set<DataElement> getDataElementSet()
	{
		return dataElementSet;
	}

	/** 
	 * This method is used to set the dataelementset.
	 * @param dataElementSet
	 */
	public void setDataElementSet(Set<DataElement> dataElementSet)
	{
		this.dataElementSet = dataElementSet;
	}

	/** 
	 * 
	 * This method is used to retrieve the customerId.
	 * @return customerId 
	 */
	public String getCustomerId()
	{
		return customerId;
	}

	/** 
	 * This method is used to set the customerId.
	 * @param customerId
	 */
	public void setCustomerId(String customerId)
	{
		this.customerId = customerId;
	}

	/** 
	 * This method is used to retrieve the searchResultAsJson.
	 * @return searchResultAsJson
	 */
	public String getSearchResultAsJson()
	{
		return searchResultAsJson;
	}

	/** 
	 * This method is used to set the searchResultAsJson.
	 * @param searchResultAsJson
	 */
	public void setSearchResultAsJson(String searchResultAsJson)
	{
		this.searchResultAsJson = searchResultAsJson;
	}

	/** 
	 * This method is used to retrieve the podId.
	 * @return podId
	 */
	public String getPodId()
	{
		return podId;
	}

	/** 
	 * This method is used to set the podId.
	 * @param podId
	 */
	public void setPodId(String podId)
	{
		this.podId = podId;
	}

	/** 
	 * This method is used to set the customerCount.
	 * @param count
	 */
	public void setCustomerCount(int count)
	{
		this.customerCount = count;
	}

	/** 
	 * This method is used to retrieve the customerCount.
	 * @return customerCount
	 */
	public int getCustomerCount()
	{
		return customerCount;
	}
	
}
