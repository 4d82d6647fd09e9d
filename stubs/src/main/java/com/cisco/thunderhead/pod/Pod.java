/*
 * Stand-in for the outside context-service SDK (no registry serves it): a POD (a point of data
 * about one contact), with data elements, an optional customer id, tags, media type, field sets,
 * the latest contributor and, once stored, an id and a state. Collections handed out are never
 * null and can be changed in place.
 */
package com.cisco.thunderhead.pod;

import com.cisco.thunderhead.ContextBean;
import com.cisco.thunderhead.Contributor;
import com.cisco.thunderhead.DataElement;
import com.cisco.thunderhead.tag.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Pod extends ContextBean
{
	private UUID podId;
	private UUID customerId;
	private Set<Tag> tags = new HashSet<Tag>();
	private String mediaType;
	private List<String> fieldsets = new ArrayList<String>();
	private Contributor newContributor;
	private String state;

	public Pod(Set<DataElement> dataElements)
	{
		super(dataElements);
	}

	/** A copy whose collections are its own, so the store and its callers never share them. */
	public Pod(Pod other)
	{
		super(other.getDataElements());
		podId = other.podId;
		customerId = other.customerId;
		setTags(other.tags);
		mediaType = other.mediaType;
		setFieldsets(other.fieldsets);
		newContributor = other.newContributor;
		state = other.state;
		setCreated(other.getCreated());
		setLastUpdated(other.getLastUpdated());
	}

	/** The path a POD is known by; the store accepts it wherever it accepts the bare id. */
	public static String getRelURL(String podId)
	{
		return "context/pod/v1/" + podId;
	}

	public UUID getPodId()
	{
		return podId;
	}

	public void setPodId(UUID podId)
	{
		this.podId = podId;
	}

	public UUID getCustomerId()
	{
		return customerId;
	}

	public void setCustomerId(UUID customerId)
	{
		this.customerId = customerId;
	}

	public Set<Tag> getTags()
	{
		return tags;
	}

	public void setTags(Set<Tag> tags)
	{
		this.tags = tags == null ? new HashSet<Tag>() : new HashSet<Tag>(tags);
	}

	public String getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(String mediaType)
	{
		this.mediaType = mediaType;
	}

	public List<String> getFieldsets()
	{
		return fieldsets;
	}

	public void setFieldsets(List<String> fieldsets)
	{
		this.fieldsets = fieldsets == null ? new ArrayList<String>() : new ArrayList<String>(fieldsets);
	}

	public void setNewContributor(Contributor newContributor)
	{
		this.newContributor = newContributor;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	@Override
	public String toString()
	{
		return "Pod[id=" + podId + ", customerId=" + customerId + ", state=" + state + ", mediaType=" + mediaType
				+ ", tags=" + tags + ", fieldsets=" + fieldsets + ", contributor=" + newContributor
				+ ", dataElements=" + getDataElements() + "]";
	}
}
