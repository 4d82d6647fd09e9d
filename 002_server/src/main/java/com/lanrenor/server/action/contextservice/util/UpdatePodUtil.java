/*
 * Applies call-flow settings to an existing Context Service POD and sends the changed POD back as
 * an update. extractElementSettings must run first: it sorts the configured settings into fields
 * for the POD id, customer id, tags, fieldsets and a name-to-value map of every other setting.
 * sendRequestToContextService then takes the client from the ContextServiceClientManager
 * singleton, checks registration, and calls updatePOD, which fetches the POD and merges those
 * fields into it before sendRequest posts it. The id read from the update response becomes the POD
 * id of a new result. The client field is only assigned in sendRequestToContextService, so getPod
 * and sendRequest depend on that call having run.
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
import com.cisco.thunderhead.DataElement;
import com.cisco.thunderhead.client.ClientResponse;
import com.cisco.thunderhead.client.ContextServiceClient;
import com.cisco.thunderhead.pod.Pod;
import com.cisco.thunderhead.tag.Tag;
import com.cisco.thunderhead.util.DataElementUtils;
import com.cisco.thunderhead.util.SDKUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UpdatePodUtil extends BaseUtil {

    private static final String CLASS_NAME = "UpdatePodUtil.";

    /**
     * Host name recorded as the POD's contributor; a failed lookup in updatePOD leaves whatever
     * value it already holds, which starts as "Unknown".
     */
    private String contributorHostname = "Unknown";

    /**
     * Starts as the immutable empty set; extractElementSettings swaps in a HashSet before the
     * first add, and later tags settings keep adding to that same set.
     */
    private Set<Tag> tagSet = Collections.emptySet();

    /**
     * Replaced wholesale by each fieldsets setting; it is only read, never modified, when merged
     * into the POD.
     */
    private List<String> fieldSet = Collections.emptyList();

    /**
     * Set from the podId setting; stays empty if that setting is absent and is passed as is to
     * getPod.
     */
    private String podID = "";

    /**
     * Settings other than podId, customerId, tags and fieldsets, keyed by setting name; a TreeMap
     * replaces the immutable empty map before the first put, so keys are held in sorted order.
     */
    private Map<String, Object> mapOfDataElements = Collections.emptyMap();

    /**
     * Kept as text; converted to a UUID only when it is not blank.
     */
    private String customerId = "";

    /**
     * Null until sendRequestToContextService assigns it from the manager singleton.
     */
    ContextServiceClient client = null;

    /**
     * @param updatePodID podid
     * @param actionData ActionElementData which encapsulates all the action element configurations
     * @return Pod: Returns Pod object after updating with new information specified arguments
     * 
     * 
     *         This method internally fetches the pod for given podid and updates as follows. The following optional parameters are
     *         used to send update POD request to Context Service : customerId, dataElements, contributorHostname, fieldSet and tags
     */
    protected Pod updatePOD(String updatePodID, ActionElementData actionData) {
        final String METHOD_NAME = CLASS_NAME + "updatePOD(): ";
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE",
                    METHOD_NAME + "Fetch and update the pod object with new information .");
        }
        // The fetched POD is changed in place by the steps below and is the same object this
        // method returns.
        final Pod pod = getPod(updatePodID);

        updateCustomerID(pod);
        updateTags(pod);
        updateFieldSet(pod);

        // get the contributor details
        try {
            // A lookup failure only logs a warning, so the update still goes ahead with the host
            // name the field already held.
            contributorHostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            actionData.logWarning("Unable to get contributor hostname. It has been set as Unknown.");
        }

        // The contributor is rebuilt on every call from the current host name.
        Contributor contributor = new Contributor("machine", contributorHostname);
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Contributor :" + contributor.toString());
        }

        pod.setNewContributor(contributor);
        updateDataElements(pod);
        return pod;
    }

    protected Pod getPod(String podId) {

        final String METHOD_NAME = CLASS_NAME + "getPod(): ";
        // The id is turned into the POD's relative URL, and that URL, not the bare id, is what the
        // client fetches.
        String url = Pod.getRelURL(podId);
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", METHOD_NAME + "Pod url :  " + url);
        }
        return client.get(Pod.class, url);
    }

    private void updateCustomerID(Pod pod) {
        final String METHOD_NAME = CLASS_NAME + "updateCustomerID(): ";
        // A blank or absent setting leaves the POD's current customer id untouched; a non-blank
        // value not in UUID form makes UUID.fromString throw IllegalArgumentException.
        if (StringUtils.isNotBlank(customerId)) {
            pod.setCustomerId(UUID.fromString(customerId));
            if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
                SvcMgrUtil.getSvcMgr().trace("MESSAGE", METHOD_NAME + "Customer id is updated .");
            }
        }
    }

    private void updateTags(Pod pod) {
        final String METHOD_NAME = CLASS_NAME + "updateTags(): ";
        // Configured tags are added to the POD's existing tags rather than replacing them; when
        // the POD has no tag set, the configured set is given to it directly.
        if (tagSet != null) {
            Set<Tag> tagsToUpdate = pod.getTags();
            if (tagsToUpdate != null) {
                tagsToUpdate.addAll(tagSet);
                pod.setTags(tagsToUpdate);
            } else {
                pod.setTags(tagSet);
            }
            if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
                SvcMgrUtil.getSvcMgr().trace("MESSAGE",
                        METHOD_NAME + "Added tag informations to pod :" + pod.toString());
            }
        }

    }

    private void updateFieldSet(Pod pod) {
        final String METHOD_NAME = CLASS_NAME + "updateFieldSet(): ";
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", METHOD_NAME + "Fieldset :" + fieldSet.toString());
        }

        // Each configured fieldset name is appended once and names the POD already lists are
        // skipped, so configuring "a,b" against a POD listing [b] gives [b, a].
        if (fieldSet != null) {
            List<String> fieldSetToUpdate = pod.getFieldsets();
            Iterator<String> iter = fieldSet.iterator();
            while (iter.hasNext()) {
                String fieldSetName = iter.next();
                if (!fieldSetToUpdate.contains(fieldSetName)) {
                    fieldSetToUpdate.add(fieldSetName);
                }

            }
            pod.setFieldsets(fieldSetToUpdate);
            if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
                SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Field set to update :" + fieldSetToUpdate.toString());
            }
        }
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE" + "pod after updating field set  :", pod.toString());
        }
    }

    private void updateDataElements(Pod pod) {
        final String METHOD_NAME = CLASS_NAME + "updateDataElements(): ";
        // An empty map is swapped for a fresh TreeMap before conversion, so the converter always
        // receives a mutable sorted map.
        if (mapOfDataElements.isEmpty()) {
            mapOfDataElements = new TreeMap<String, Object>();
            if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
                SvcMgrUtil.getSvcMgr().trace("MESSAGE",
                        METHOD_NAME + "Map of data elements :" + mapOfDataElements.toString());
            }
        }

        Set<DataElement> existingDataElements = pod.getDataElements();
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Existing data element  :" + existingDataElements);
        }
        // The configured values, to which any existing elements of the pod are added.
        Set<DataElement> updatedDataElements = DataElementUtils.convertDataMapToSet(mapOfDataElements);
        if (existingDataElements != null) {
            updatedDataElements.addAll(existingDataElements);
        }
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.trace("MESSAGE", "Updated data elements :" + updatedDataElements.toString());
        }
        pod.setDataElements(updatedDataElements);
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Pod  :" + pod.toString());
        }
    }

    /**
     * 
     * @param actionData ActionElementData which encapsulates all the action element configurations
     * 
     *            This API extracts the element settings given from the call flows to the local data members.
     */
    @Override
    public void extractElementSettings(ActionElementData actionData) throws Exception {
        final String METHOD_NAME = CLASS_NAME + "extractElementSettings(): ";
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE",
                    METHOD_NAME + "Extracts the element settings to class members .");
        }

        ActionElementConfig config = actionData.getActionElementConfig();
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Action element configuration :" + config.toString());

        }

        // A null list of setting names leaves every field at its previous value.
        if (config.getSettingNames() != null) {
            for (String settingName : config.getSettingNames()) {
                // If the setting name is POD id, store it for later use..
                if (settingName.equals("podId")) {
                    // Names are matched exactly and case-sensitively, so "PodId" would fall
                    // through to the data element map.
                    podID = config.getSettingValue(settingName, actionData);
                    if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
                        SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Pod id  :" + podID);
                    }
                } else if (settingName.equals("customerId")) {
                    // Store the customer id for later use
                    customerId = config.getSettingValue(settingName, actionData);
                    if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
                        SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Customer Id  :" + customerId);
                    }
                } else if (settingName.equals("tags")) {
                    // Extract the tags and store in the set obj. tags are separated by comma
                    List<String> stringList = extractCommaSeparatedValues(config.getSettingValue(settingName,
                            actionData));
                    // The immutable empty default cannot take adds, so a HashSet is put in its
                    // place before the first tag goes in.
                    if (tagSet.isEmpty()) {
                        tagSet = new HashSet<Tag>();
                    }
                    for (String s : stringList) {
                        tagSet.add(new Tag(s));
                    }
                    if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
                        SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Tagset :" + tagSet.toString());
                    }
                } else if (settingName.equals("fieldsets")) {
                    // Extract the fieldsets and store in the list. fieldsets are separated by comma
                    fieldSet = extractCommaSeparatedValues(config.getSettingValue(settingName, actionData));
                    if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
                        SvcMgrUtil.getSvcMgr().trace("MESSAGE", "FieldSet :" + fieldSet.toString());
                    }
                } else {
                    // All other dataelements and set in the map
                    if (mapOfDataElements.isEmpty()) {
                        // Same swap as for the tag set; the TreeMap keeps setting names sorted.
                        mapOfDataElements = new TreeMap<String, Object>();
                    }
                    // Any setting name not matched above becomes a data element key holding its
                    // configured value.
                    mapOfDataElements.put(settingName, config.getSettingValue(settingName, actionData));
                    if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
                        SvcMgrUtil.getSvcMgr().trace("MESSAGE",
                                "Map of data elements :" + mapOfDataElements.toString());
                    }
                }
            }
        }

    }

    @Override
    public void sendRequestToContextService(ActionElementData actionData) throws LanrenorException {
        final String METHOD_NAME = CLASS_NAME + "updateDataElements(): ";

        // The client is stored in the field before updatePOD runs, since getPod and sendRequest
        // read it from there.
        client = ContextServiceClientManager.getInstance().getContextServiceClient();

        // Registration is checked before any fetch, so an unregistered client fails here with an
        // alert log and a LanrenorException instead of reaching Context Service.
        if (!(ContextServiceClientManager.getInstance().isRegistered())) {
            SvcMgrUtil.getSvcMgr().log(CCBULevel.ALERT, CVPLogMessages.VXML_SERVER_ALERT,
                    new Object[] { "Context service object initialization failed." });
            throw new LanrenorException("Context service object initialization failed.");
        }
        final Pod pod = updatePOD(podID, actionData);
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", METHOD_NAME + "pod  :" + pod.toString());
        }
        // The id used for the result comes from the update response, not from the configured
        // podID.
        String podId = sendRequest(actionData, pod);
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", "pod id :" + podId);
        }
        // A new result is built on every call and holds only the POD id.
        result = new ContextServiceResult();
        result.setPodId(podId);
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Context service result :" + result.toString());
        }
    }

    protected String sendRequest(ActionElementData actionData, Pod pod) {
        final String METHOD_NAME = CLASS_NAME + "sendRequest(): ";
        // Wall-clock milliseconds are taken around the update call alone; fetching and merging are
        // not counted.
        long beforeTime = System.currentTimeMillis();
        ClientResponse response = client.update(pod);
        long afterTime = System.currentTimeMillis();
        // The millisecond difference is narrowed to int for the log; for example, 1250 after a
        // start of 1000 logs 250.
        Integer time = (int) (afterTime - beforeTime);
        actionData.addToLog("Time taken for CS Update POD: ", time.toString());
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE",
                    METHOD_NAME + "Time taken for CS Update POD :" + time.toString());
        }
        // The id is read from the response by the SDK helper rather than taken from the POD object
        // that was sent.
        return SDKUtils.getIdFromResponse(response);
    }

}
