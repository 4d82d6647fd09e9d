package com.lanrenor.server.action.contextservice.util;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.management.ContextServiceClientManager;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.xml.ActionElementConfig;
import com.cisco.ccbu.infra.serviceability.logging.CCBULevel;
import com.cisco.cvp.serviceability.CVPLogMessages;
import com.cisco.thunderhead.client.ContextServiceClient;
import com.cisco.thunderhead.client.Operation;
import com.cisco.thunderhead.client.SearchParameters;
import com.cisco.thunderhead.pod.Pod;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads pods from Context Service, either one pod by its id or every pod found for a customer id,
 * and exposes the first pod's details as the element result.
 */
public class ReadPodUtil extends BaseUtil {

    private static final String CLASS_NAME = "ReadPodUtil.";

    private String iD; // can be POD or Customer id
    private String idType; // POD or Customer

    /**
     * 
     * @param actionData ActionElementData which encapsulates all the action element configurations
     * @return List<POD> : Returns list of Pod objects.
     * @throws LanrenorException
     * 
     *             This API fetches the POD based on ID type. If CustomerID is selected, it will return list of PODs. If POD is
     *             selected, it will return single POD.
     */
    protected List<Pod> fetchPods(ActionElementData actionData) throws LanrenorException {
        final String METHOD_NAME = CLASS_NAME + "fetchPods(): ";
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", METHOD_NAME + "Retrieving pod from context service.");
        }

        ContextServiceClient client = getContextServiceClient(actionData);
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Context service client :" + client.toString());
        }

        // The client is fetched and traced before this check, so the trace runs even when
        // registration has failed; the throw stops any request from being sent.
        if (!(ContextServiceClientManager.getInstance().isRegistered())) {
            SvcMgrUtil.getSvcMgr().log(CCBULevel.ALERT, CVPLogMessages.VXML_SERVER_ALERT,
                    new Object[] { "Context service object initialization failed." });
            throw new LanrenorException("Context service object initialization failed.");
        }

        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", METHOD_NAME + "ID Type is :" + idType + " and ID is :" + iD);
        }

        // Any idType other than exactly "POD" is handled as a customer id search, so a misspelled
        // or missing type falls through to the customer search.
        if ("POD".equals(idType)) {
            final List<Pod> podList = new ArrayList<Pod>();
            // An unknown POD id gives an empty list, as a customer without PODs does.
            final Pod pod = client.get(Pod.class, iD);
            if (pod != null) {
                podList.add(pod);
            }
            return podList;
        } else {
            // If its customerid
            SearchParameters searchParameters = new SearchParameters();
            searchParameters.add("customerId", this.iD);
            // The search result goes back unwrapped, so an empty list is what signals that no pods
            // matched the customer.
            return client.search(Pod.class, searchParameters, Operation.AND);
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
        ActionElementConfig config = actionData.getActionElementConfig();

        // Both settings are read fresh on each call, so values never carry over from an earlier
        // extraction on this object.
        idType = config.getSettingValue("IDType", actionData);
        iD = config.getSettingValue("ID", actionData);

        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            if ("Customer".equals(idType)) {
                SvcMgrUtil.getSvcMgr().trace("MESSAGE", METHOD_NAME + "Customer id :" + iD);
            } else {
                SvcMgrUtil.getSvcMgr().trace("MESSAGE", METHOD_NAME + "POD id :" + iD);
            }
        }
    }

    @Override
    public void sendRequestToContextService(ActionElementData actionData) throws LanrenorException {
        List<Pod> podList = fetchPods(actionData);
        if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
            SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Pod List  :" + podList.toString());
        }

        // With no pods, result is left unchanged, so it keeps whatever value it had before this
        // call.
        if (podList.size() == 0) {
            // Context Service returned nothing
            return;
        } else {
            result = new ContextServiceResult();
            String podListAsJson = "";

            podListAsJson = PrepareContextServiceElementData.parseList(podList);
            if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
                SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Pod list as json " + podListAsJson);
            }

            // Only the first pod fills the single-value fields; with a customer search returning
            // several pods, the rest appear only in the JSON list.
            Pod firstPod = podList.get(0);
            result.setSearchResultAsJson(podListAsJson);
            result.setPodId(firstPod.getPodId().toString());
            result.setTags(firstPod.getTags());
            result.setMediaType(firstPod.getMediaType());
            result.setState(firstPod.getState());
            result.setDataElementSet(firstPod.getDataElements());
            if (SvcMgrUtil.getSvcMgr().willTrace(1L)) {
                SvcMgrUtil.getSvcMgr().trace("MESSAGE", "Context service result  :" + result.toString());
            }
        }
    }
}
