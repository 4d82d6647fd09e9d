package com.lanrenor.server.management.stats;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.management.ContextServiceClientManager;
import com.cisco.ccbu.infra.serviceability.ServiceabilityManager;
import com.cisco.ccbu.infra.serviceability.logging.CCBULevel;
import com.cisco.cvp.serviceability.CVPLogMessages;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * This class collects the Context Service jmx stats. 
 * <br>
 */
public class ContextServiceStatsCollector implements Runnable  {
	
	private static final String STATS_SUMMARY_OPERATION_NAME = "statsSummary";
	private static final String RESET_STATS_OPERATION_NAME   = "resetStats";
    
	ServiceabilityManager _svcMgr = SvcMgrUtil.getSvcMgr();

	@Override
	public void run(){
		
		// Without a client there is no MBean to query, so the run is only traced.
		if(null != ContextServiceClientManager.getInstance().getContextServiceClient()) {
			MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
			if(mBeanServer != null){	    	
				try {		
					String statsSummary = getStatsSummary(mBeanServer);
			    	_svcMgr.log(CCBULevel.INFO,CVPLogMessages.VXML_NOTICE, new Object[]{"CS_SDK_STATS_SUMMARY : " +statsSummary});
	    		 	// The reset happens only after the summary has been logged, so each summary
	    		 	// covers the period since the previous run; if reading fails, the reset is
	    		 	// skipped and the counts carry over.
	    		 	resetStats(mBeanServer);
	    		} catch (Exception e) {				
	    			_svcMgr.log(CCBULevel.ERROR,CVPLogMessages.VXML_ALERT, new Object[]{"Exception while handling context Service statistics "+e});			
	    		}
	    	}
			else {
				_svcMgr.log(CCBULevel.ERROR,CVPLogMessages.VXML_ALERT, new Object[]{"Failed to connect Context Service JMX bean server"});
			}
		}	
		else {
			SvcMgrUtil.trace("MESSAGE", "Context Service client is not initialised");
		}
  }
  
	/**
	 * Return Context Service Statistics Summary.
	 * @param mBeanServer MBeanServer object
	 * @return String stat summary
	 * @throws LanrenorException if the JMX operation fails
	 */
	public static String getStatsSummary(MBeanServer mBeanServer) throws LanrenorException {
		// A null result from the MBean gives an empty summary rather than the text "null".
		String statsSummary = "";
		Object resObject = invokeOperation(mBeanServer, STATS_SUMMARY_OPERATION_NAME);
		if (resObject != null) {
			statsSummary = String.valueOf(resObject);
		}
		return statsSummary;
	}
	
	/**
	 * Reset the CS statistics.
	 * @param mBeanServer MBeanServer object
	 * @throws LanrenorException if the JMX operation fails
	 */
	private void resetStats(MBeanServer mBeanServer) throws LanrenorException {
		invokeOperation(mBeanServer, RESET_STATS_OPERATION_NAME);
	}
	 
	/**
	 * Invokes the requested operation without parameters.
	 * @param mBeanServer the MBean server
	 * @param operationName Name of the operation to be invoked. 
	 * @return Object
	 * @throws LanrenorException if the JMX operation fails
	 */
	private static Object invokeOperation(MBeanServer mBeanServer, String operationName) throws LanrenorException {
		Object responseObj = null;
		try {
			// Every operation targets this one MBean name; if it is not registered, invoke throws
			// and the exception is wrapped below.
			ObjectName mbeanName = new ObjectName("com.cisco.context:type=ContextServiceClient");
			// Passing null for both the parameters and the signature invokes the no-argument form
			// of the operation.
			responseObj = mBeanServer.invoke(mbeanName, operationName, null, null);
			return responseObj;
			
		} catch (Exception ex) {
			throw new LanrenorException("context service jmx invoke operation failed", ex);
		}
	}
}
