/*
 * Creates one Point of Data record in the context service for the current call. BaseUtil.service
 * runs extractElementSettings first, which sorts the element settings into instance fields:
 * customerId, tags, fieldsets, and every other setting as a data element keyed by its setting
 * name. sendRequestToContextService then builds the Pod from those fields with constructPOD,
 * adding the caller's number when no setting supplied it. It sends the pod through sendRequest and
 * stores the returned id in result. The second step reads state filled by the first, so the two
 * must run in that order.
 */
package com.lanrenor.server.action.contextservice.util;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.management.ContextServiceClientManager;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.xml.ActionElementConfig;
import com.cisco.ccbu.infra.serviceability.logging.CCBULevel;
import com.cisco.cvp.serviceability.CVPLogMessages;
import com.cisco.thunderhead.Contributor;
import com.cisco.thunderhead.client.ClientResponse;
import com.cisco.thunderhead.client.ContextServiceClient;
import com.cisco.thunderhead.pod.Pod;
import com.cisco.thunderhead.tag.Tag;
import com.cisco.thunderhead.util.DataElementUtils;
import com.cisco.thunderhead.util.SDKUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class AddPodUtil extends BaseUtil
{

	/**
	 * {@summary This class is used to add Points of Data to context service thereby invoking create POD API of context service SDK.
	 *}
	 */
	private static final String CLASS_NAME = "AddPodUtil.";
	/**
	 * Data element key for the caller's number; constructPOD fills it from the call's ANI only
	 * when no element setting already used this key.
	 */
	private static final String POD_SOURCE_PHONE = "Context_POD_Source_Phone";
	/**
	 * Appended by constructPOD to whatever fieldsets setting was configured, so this field set
	 * goes with every pod built here.
	 */
	private static final String POD_FIELD_SET = "cisco.base.pod";
	
	/**
	 * Kept as the contributor name when the local host name cannot be resolved.
	 */
	private String contributorHostname = "Unknown";
	/**
	 * Starts as the immutable empty set, so extractElementSettings swaps in a HashSet before
	 * adding tags; adding to this one would throw UnsupportedOperationException.
	 */
	private Set<Tag> tagSet = Collections.emptySet();
	/**
	 * A fieldsets setting replaces this list rather than appending to it.
	 */
	private List<String> fieldSet = new ArrayList<String>();
	/**
	 * Blank means no tenant is set on the pod; a non-blank value must parse as a UUID or
	 * constructPOD throws IllegalArgumentException.
	 */
	private String customerId = "";
	/**
	 * Sorted by key, so data elements are converted in key order; a later setting with the same
	 * name overwrites the earlier value.
	 */
	private Map<String,Object> mapOfDataElements = new TreeMap<String,Object>();

	/** 
	 * {@summary This method is used to construct Point of Data(pod). }
	 *
	 * @param actionData
	 * @return POD
	 * 			- Point of data
	 */
	private Pod constructPOD(ActionElementData actionData)
	{
		final String METHOD_NAME = "AddPodUtil.constructPOD(): ";

		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE",METHOD_NAME+"Constructing POD "+" .");
	
		// A configured Context_POD_Source_Phone setting takes priority over the call's ANI.
		if(!mapOfDataElements.containsKey(POD_SOURCE_PHONE))
			populateSourcePhoneInDataElements(actionData);

		// Constructing POD	
		Pod pod = new Pod(DataElementUtils.convertDataMapToSet(mapOfDataElements));
		
		if (StringUtils.isBlank(customerId) == false)
		{
			/* Setting tenant information.
			 */
			if(SvcMgrUtil.getSvcMgr().willTrace(1L))
				SvcMgrUtil.getSvcMgr().trace("MESSAGE","Customer ID "+" :"+UUID.fromString(customerId).toString());
			pod.setCustomerId(UUID.fromString(customerId));
		}

		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.trace("Tagset : " ,tagSet.toString());
	
		/*
		 * Adding a set of tags to grouping elements 
		 */
		pod.setTags(tagSet);

		// Media type is fixed to voice for every pod built here.
		pod.setMediaType("voice");
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Media Type : voice");
		
		/*
		 *  Adding POD field set
		 */
		fieldSet.add(POD_FIELD_SET);
		
		if( SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Fieldset "+" :"+fieldSet.toString());
		
		/*
		 *  Fieldsets describe which type of data can be sent with POD.
		 */
		pod.setFieldsets(fieldSet);

		try
		{
			// The host name is looked up on each construction and stored in the field, so a failed
			// lookup leaves the previous value or Unknown.
			contributorHostname = InetAddress.getLocalHost().getHostName();
			if(SvcMgrUtil.getSvcMgr().willTrace(1L))
				SvcMgrUtil.getSvcMgr().trace("MESSAGE","Contributor hostname : "+contributorHostname);
		}
		catch (UnknownHostException e)
		{
			actionData.logWarning("Unable to get contributor hostname. It has been set as Unknown.");
		}

		/*
		 * Adding the contributor data element set. Adding container with key as machine and value as hostname.
		 */
		Contributor contributor = new Contributor("machine", contributorHostname);
		
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Contributor "+" :"+contributor.toString());
		
		pod.setNewContributor(contributor);
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Pod"+" : "+pod.toString());
		
		return pod;
	}

	private void populateSourcePhoneInDataElements(ActionElementData actionData)
	{
		final String METHOD_NAME = "AddPodUtil.populateSourcePhoneInDataElements(): ";
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE", METHOD_NAME + "Put the caller dial number in data element " + ". ");
	
		String sourcePhone = actionData.getAni();
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Source phone "+" :"+sourcePhone);
		
		// A SIP URI is reduced to its user part: for sip:5551000@host the tokenizer splits on ':'
		// and '@' into sip, 5551000 and host, and the second token is kept. A plain 5551000 passes
		// through unchanged.
		if (sourcePhone != null && sourcePhone.indexOf("sip:") != -1)
		{
			StringTokenizer st = new StringTokenizer(sourcePhone, ":@"); 
			st.nextToken();
			sourcePhone = st.nextToken();
			
			if(SvcMgrUtil.getSvcMgr().willTrace(1L))
				SvcMgrUtil.getSvcMgr().trace("MESSAGE","Source phone after stripping the user portion of SIP uri "+" :"+sourcePhone);
		}

		// A null or blank ANI adds no source phone element.
		if(StringUtils.isNotBlank(sourcePhone))
			mapOfDataElements.put(POD_SOURCE_PHONE, sourcePhone);
	}

	@Override
	public void extractElementSettings(ActionElementData actionData) throws Exception
	{
		final String METHOD_NAME = "AddPodUtil.extractElementSettings(): ";
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE",METHOD_NAME +"Extract element settings "+".");

		ActionElementConfig config = actionData.getActionElementConfig();
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Action element configurations "+" :"+config.toString());
		
		/*
		 *  Iterating through all settings
		 */
		if (config.getSettingNames() != null)
		{
			// Names are compared exactly; anything other than the three reserved names becomes a
			// data element with the setting's value.
			for (String settingName : config.getSettingNames())
			{
				if (settingName.equals("customerId"))
				{
					customerId = config.getSettingValue(settingName, actionData);
					
					if(SvcMgrUtil.getSvcMgr().willTrace(1L))
						SvcMgrUtil.getSvcMgr().trace("MESSAGE","Customer Id "+" :"+customerId);
				}
				else if (settingName.equals("tags"))
				{
					// A value such as "vip, billing" is split and trimmed into the tags vip and
					// billing.
					List<String> stringList = extractCommaSeparatedValues(config.getSettingValue(settingName,actionData));

					if (tagSet.isEmpty())
						tagSet = new HashSet<Tag>();

					/*
					 * Adding a set of tags to grouping elements
					 */
					for (String s : stringList)
						tagSet.add(new Tag(s));
					
					if(SvcMgrUtil.getSvcMgr().willTrace(1L))
						SvcMgrUtil.getSvcMgr().trace("MESSAGE","Tagset "+" "+ tagSet.toString());
				}
				else if (settingName.equals("fieldsets"))
				{
					// For example "cisco.base.customer, custom.set" gives two entries, and
					// constructPOD later adds cisco.base.pod as a third.
					fieldSet = extractCommaSeparatedValues(config.getSettingValue(settingName,actionData));

					if(SvcMgrUtil.getSvcMgr().willTrace(1L))
						SvcMgrUtil.getSvcMgr().trace("MESSAGE","Fieldset "+" :"+fieldSet.toString());
		
				}
				else
					mapOfDataElements.put(settingName, config.getSettingValue(settingName, actionData));
			}
		}
	}

	@Override
	public void sendRequestToContextService(ActionElementData actionData) throws LanrenorException
	{
		final String METHOD_NAME = "AddPodUtil.sendRequestToContextService(): ";
		
		Pod pod = constructPOD(actionData);
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE",METHOD_NAME+"pod "+" :"+pod.toString());
		
		String podId = sendRequest(actionData, pod);
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Pod id "+" :"+podId);
		
		// A fresh result replaces the one created by the BaseUtil constructor; only podId is set,
		// and the other fields keep their defaults.
		result = new ContextServiceResult();
		result.setPodId(podId);
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Context service result "+" :"+result.toString());
	}

	/** 
	 * {@summary This method is used to create pod object through context service. }
	 *
	 * @param actionData
	 * @param pod
	 * 			- Point of data
	 * @return podId
	 * 			- Returns id of the pod
	 * @throws LanrenorException
	 */
	protected String sendRequest(ActionElementData actionData, Pod pod)
			throws LanrenorException
	{
		final String METHOD_NAME = "AddPodUtil.sendRequest(): ";

		/*
		 *  Get context service client
		 */
		ContextServiceClient client = getContextServiceClient(actionData);
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE",METHOD_NAME +"Context service client "+" :"+client.toString());
	
		// When this check fails, the alert is logged and the exception stops the create, so no
		// result is stored and BaseUtil records a failed pod operation before rethrowing.
		if (ContextServiceClientManager.getInstance().isRegistered() == false)
		{
			SvcMgrUtil.getSvcMgr().log(CCBULevel.ALERT, CVPLogMessages.VXML_SERVER_ALERT, 
					"Context service object initialization failed.");


			throw new LanrenorException("Context service object initialization failed.");
		}
		// Elapsed wall-clock milliseconds around the create call alone are written to the call log
		// as an int.
		long beforeTime = System.currentTimeMillis();
		ClientResponse response = client.create(pod);
		long afterTime = System.currentTimeMillis();
		Integer time = (int) (afterTime - beforeTime);
		actionData.addToLog("Time taken for CS create Pod "+" : ",time.toString());
		
		if(SvcMgrUtil.getSvcMgr().willTrace(1L))
			SvcMgrUtil.getSvcMgr().trace("MESSAGE","Time taken for CS create Pod :  "+time.toString());
	
			return SDKUtils.getIdFromResponse(response);
	}
}
