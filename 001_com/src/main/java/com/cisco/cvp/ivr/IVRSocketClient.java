/*
 * Sends call-control messages, built from HTTP request parameters or from finished run-script
 * results, to a call server and returns its reply events. init builds the shared subsystem and
 * socket provider, taking the timeout and port from IVRPropManager, and must run before any send
 * method. Each send method wraps a protocol message in an IVREvent and borrows a pooled
 * VXMLIvrClient registered under the call id. It then either blocks for a reply with
 * executeIvrEvent or fires the event with sendEvent. Every send path's finally block cleans the
 * client up, removes it from VXMLIvrClientManager unless it is already flagged deleted, and
 * returns it to the pool.
 */
package com.cisco.cvp.ivr;

import com.lanrenor.core.serviceability.SvcMgrUtil;
import com.lanrenor.server.util.ParameterMap;
import com.cisco.cvp.callserver.client.event.ClientDisconnectEvent;
import com.cisco.cvp.callserver.client.event.ClientEventReportEvent;
import com.cisco.cvp.callserver.client.event.ClientIcmLabelRequestEvent;
import com.cisco.cvp.callserver.client.event.ClientNewCallEvent;
import com.cisco.cvp.callserver.client.event.ClientRunScriptResultEvent;
import com.cisco.cvp.callserver.client.pool.VXMLIvrClient;
import com.cisco.cvp.callserver.client.pool.VXMLIvrClientManager;
import com.cisco.cvp.callserver.client.pool.VXMLIvrClientPool;
import com.cisco.cvp.callserver.client.provider.VXMLIvrClientProvider;
import com.cisco.cvp.callserver.event.CSEvent;
import com.cisco.cvp.callserver.event.IVREvent;
import com.cisco.cvp.callserver.ged125.CauseCode;
import com.cisco.cvp.callserver.ged125.Disconnect;
import com.cisco.cvp.callserver.ged125.ECCArrayItem;
import com.cisco.cvp.callserver.ged125.ECCVarType;
import com.cisco.cvp.callserver.ged125.ECCVariable;
import com.cisco.cvp.callserver.ged125.EventID;
import com.cisco.cvp.callserver.ged125.EventReport;
import com.cisco.cvp.callserver.ged125.ExpCallVarValue;
import com.cisco.cvp.callserver.ged125.RunScriptResult;
import com.cisco.cvp.callserver.transport.ConnectionInfo;
import com.cisco.cvp.ivr.microapp.CollectionResponse;
import com.cisco.cvp.ivr.microapp.RunScriptResponse;
import com.cisco.cvp.ivr.util.ReqICMLabelUtils;
import com.cisco.cvp.serviceability.CVPLogMessages;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class IVRSocketClient
{
  /**
   * Fallback listen port, used when the configured port lies outside 1 to 65535.
   */
  private static final int DEFAULT_BIND_PORT = 8002;
  /**
   * Static, so every instance shares it; only init sets it, and a later init on any instance
   * replaces the provider that all instances send through.
   */
  static VXMLIvrClientProvider provider = null;
  static VXMLServerSubsystem csSubsytem = null;
  /**
   * Constant sequence number stamped on every CALL_NEW; run-script results take theirs from the
   * CALL_SEQ_NUM request parameter instead.
   */
  final static int sequenceNo = 1;
  private VXMLIvrOutofSequenceHandlerImpl handler;
  /**
   * Reply wait in milliseconds handed to each client; it stays at 7000 unless init finds a
   * positive configured timeout.
   */
  private int timeout=7000;
  
  /**
   * The order matters: the subsystem is initialised before the provider is built on it, and the
   * handler, port and timeout are set before provider.init starts the provider.
   */
  public void init() throws Exception {

    csSubsytem = new VXMLServerSubsystem();
    csSubsytem.init();
    handler = new VXMLIvrOutofSequenceHandlerImpl();
    provider = new VXMLIvrClientProvider(csSubsytem);
    provider.setHandler(handler);
    // The wait is one second less than the configured number of seconds: 8 gives (8-1)*1000 = 7000
    // ms, and 1 gives 0. Zero or a negative setting keeps the current value.
    timeout=IVRPropManager.getInstance().getIVRSSTimeoutSecs() > 0 ? (IVRPropManager.getInstance().getIVRSSTimeoutSecs()-1)*1000 : timeout;
    SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Setting the timeout as : "+timeout});
    int port = IVRPropManager.getInstance().getIVRServerPort();
    // Zero, negative and above-65535 values cannot be socket ports, so they fall back to 8002.
    if(port<=0 || port >= 65536){
        port = DEFAULT_BIND_PORT;
    }
    provider.setPort(port);
    SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Setting the port as : "+port});
    provider.init();
    

 }

 public VXMLServerSubsystem getSS() {
      return csSubsytem;
 }
  

 /**
  * Creates an empty IVREvent from the shared factory, tagged only with the session id; callers add
  * connection info and the message afterwards.
  */
 private IVREvent createEvent(String sessionId) throws Exception {

    IVREvent event = CSEvent.factory.newIVREventInstance();
    event.set_SessionId(sessionId);    
    return event;
 }

 /**
  * Borrows a pooled client and wires it to the shared provider, the outgoing event and the
  * timeout. The client is registered in VXMLIvrClientManager, so the caller must deregister it and
  * return it to the pool when finished.
  */
 private VXMLIvrClient createVXMLClient(HttpServletRequest httpRequest,IVREvent event, String callId) {
    VXMLIvrClient client = (VXMLIvrClient) VXMLIvrClientPool.borrowObject();
    client.setProvider(provider);
    client.setRequest(event);
    client.setTimeout(timeout);
    // The request's CALL_ID wins when a request is given. The callId argument is used only for a
    // null request, which is how the paths without a request register their clients.
    if (null != httpRequest)
    {
      VXMLIvrClientManager.addClient(getCallId(httpRequest),client);
    }
    else
    {
      VXMLIvrClientManager.addClient(callId,client);
    }
    return client;
 }
 
 /**
  * Sends CALL_NEW for the call described by the request parameters and blocks until a reply
  * arrives or the client gives up. Returns the reply, or null if there is no reply or any
  * exception occurs.
  */
 public IVREvent sendCallNewRequest(HttpServletRequest httpRequest)
 {  
    VXMLIvrClient client = null; 
    try {
       String callserver_IP = ParameterMap.getParameter(httpRequest, "PRIMARY");
       SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Call Server IP received in the request is "+callserver_IP});
       // provider is set only by init, so before init this line throws and the method returns null
       // through the catch.
       SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Current Call Server IP is "+provider.getAddr().getHostAddress().toString()});
       IVREvent event = createEvent(getCallId(httpRequest));
       // set the destination address to the CallServer given in the request, or the local host if none
       ConnectionInfo info = new ConnectionInfo();
       // A missing or empty PRIMARY parameter sends the event to this host's own address instead.
       if (null != callserver_IP && !callserver_IP.isEmpty()) {
     	  info.setRemoteAddress(InetAddress.getByName(callserver_IP));
       }
       else {
     	  info.setRemoteAddress(InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()));
       }
       event.setConnectionInfo(info);
       ClientNewCallEvent clientNewCallEvent = createClientNewCallEvent(httpRequest);
       SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] { "Sending CALL_NEW " + clientNewCallEvent.getTrace()});  
       event.setMessage(clientNewCallEvent);
       client = createVXMLClient(httpRequest,event, "");   
       IVREvent responseEvent = client.executeIvrEvent();   
          // A null reply is only logged and handed back unchanged, unlike sendCallResult, which
          // substitutes a disconnect event.
          if(responseEvent == null)
          {
            SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Received response for CALL_NEW event from Call Server : NULL," + 
                          "Sending DISCONNECT Event sessionId = " + getCallId(httpRequest) });               
          } 
          return responseEvent;
    } catch (Exception e) {
       SvcMgrUtil.getSvcMgr().dumpStackTrace(e, this, "sendCallNewRequest");
       SvcMgrUtil.getSvcMgr().error(CVPLogMessages.VXML_CALL_ERROR,new Object[] {"An Exception Occurred While Processing CALL_NEW Request : " + e.getMessage() +" sessionId = " + getCallId(httpRequest)});                      
       return null;
    } finally {
       if (null != client) {       
          // Deregistration is skipped when the client is already flagged deleted. Cleanup and
          // return to the pool happen in both cases, so the borrowed object always goes back.
          if (!client.isDeleted.get()) {
             VXMLIvrClientManager.removeClient(getCallId(httpRequest)); 
          } else {
             SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Client already deleted for, sessionId = " + getCallId(httpRequest)});           
          }        
          client.cleanup();
          VXMLIvrClientPool.returnObject(client);
       }              
    }
 }

 /**
  * Copies CALL_DNIS, CALL_LEGID and CALL_UUI straight from the request, so a missing parameter
  * becomes null. ANI goes through extractAni first.
  */
 private ClientNewCallEvent createClientNewCallEvent(HttpServletRequest httpRequest)
 {
    ClientNewCallEvent newCallEvent = new ClientNewCallEvent();   
    newCallEvent.setClientDnis(httpRequest.getParameter("CALL_DNIS"));
    newCallEvent.setSessionId(getCallId(httpRequest));
    newCallEvent.setClientCallId(httpRequest.getParameter("CALL_LEGID"));
    newCallEvent.setClientUui(httpRequest.getParameter("CALL_UUI"));
    newCallEvent.setClientSeqNo(sequenceNo);
    newCallEvent.setClientAni(extractAni(httpRequest.getParameter("CALL_ANI")));
    
    return newCallEvent;
 }
 
 /**
  * If the input contains "sip:" then extract the username from the SIP URL (null if none is found),
  * else just return the input as it is.
  * @param inputSipUrl
  * @return
  */
 protected String extractAni(String inputSipUrl){
	 // A null input returns null, and input without "sip:" is returned unchanged, e.g. "5551234"
	 // stays "5551234".
	 if(null!= inputSipUrl){
	 if(!inputSipUrl.contains("sip:")){
		 return inputSipUrl;
	 }
	 // "<sip:1234@host>" splits into "<" and "1234@host>", then on "@" into "1234", which is
	 // returned. "sip:1234" has no "@" and yields null.
	 String[] subString= inputSipUrl.split("sip:");
	 if(subString.length >1){
	 String[] splitArray = subString[1].split("@");
	 if(splitArray.length > 1){
		 return splitArray[0];
	 }
	   }
	 }
	 return null;
 }
 /**
  * Rewrites the given event in place, replacing its message with a disconnect carrying the cause
  * code, and returns that same object; a null event returns null.
  */
 public static IVREvent getDisconnectEvent(IVREvent ivrEvent,int code,String sessionId) 
 {  
   if(ivrEvent == null)
   {
      return null;
   }
   
   // A code of -1 becomes cause 0; every other value passes through as given.
   code = code != -1 ? code : 0;
   // A blank sessionId falls back to the session id already on the event, so the event and the
   // disconnect message always carry the same id.
   String sessionid =  StringUtils.isNotBlank(sessionId)? sessionId: ivrEvent.get_SessionId();
   ivrEvent.set_SessionId(sessionid);
   
   ClientDisconnectEvent disconnectEvent = new ClientDisconnectEvent();
   disconnectEvent.setSessionId(sessionid);
   Disconnect event = new Disconnect();
   event.setCauseCode(code);
   
   disconnectEvent.setMessage(event);
   ivrEvent.setMessage(disconnectEvent);
   return ivrEvent;

 }
 
 /**
  * Sends RUN_SCRIPT_RESULT for the request's call to the call server bound to call. In synchronous
  * mode it returns the reply, or a disconnect event if there is none. In async mode it only sends
  * and returns null. Any exception also returns null.
  */
 public IVREvent sendCallResult(HttpServletRequest httpRequest,VXMLResponse vxmlResp,boolean isAsyncCallResult, ErrCode errorCode, IVRCall call)
 {
      VXMLIvrClient client = null;
      try 
      { 
            IVREvent event = createEvent(getCallId(httpRequest));
            // for call result events, set the destination address to that of the associated CallServer
            event.setConnectionInfo(call.getOutBoundConnectionInfo());
            ClientRunScriptResultEvent clientRunScriptResultEvent = createclientRunScriptResultEvent(httpRequest);
            RunScriptResult gedRunScriptResultEvent = createGEDRunScriptResultEvent(httpRequest,vxmlResp, errorCode);
            SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] { "Sending " + gedRunScriptResultEvent.getTrace()+ " sessionId=" + clientRunScriptResultEvent.getSessionId() });   
            clientRunScriptResultEvent.setMessage(gedRunScriptResultEvent);
            event.setMessage(clientRunScriptResultEvent);
            client = createVXMLClient(httpRequest,event, ""); 
            // Only the synchronous path waits for a reply; the async path sends and falls through
            // to the finally block and the final return.
            if(!isAsyncCallResult) {               
               IVREvent responseEvent = client.executeIvrEvent();   
               if(responseEvent == null)
               {
                  SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Received response From CallServer For RUN_SCRIPT_RESULT is NULL " 
                    + "after waiting for " + client.getDelay() + ", Sending DISCONNECT event, sessionId = " + getCallId(httpRequest) });           
                  // Reuses the outgoing event as the reply, rewritten into a disconnect with cause
                  // 4 under the same session id, so callers get a non-null result on timeout.
                  responseEvent = getDisconnectEvent(event,4,event.get_SessionId());                            
               }
               return responseEvent;
            }
            else 
            {
               client.sendEvent(event);
            }            
               
      } catch (Exception e) {
         e.printStackTrace();
         SvcMgrUtil.getSvcMgr().error(CVPLogMessages.VXML_CALL_ERROR,new Object[] {"An Exception Occured While processing RUN_SCRIPT_RESULT : " + e.getMessage() +" sessionId = " + getCallId(httpRequest)});         
         return null;
      } finally {
         if (null != client) {           
            client.cleanup();
            if (!client.isDeleted.get()) {
               VXMLIvrClientManager.removeClient(getCallId(httpRequest));
            } else {
               SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Client already deleted for, sessionId = " + getCallId(httpRequest)});           
            }
            VXMLIvrClientPool.returnObject(client);
         }
      } 
      
      // Reached only by the async path, after its finally block has already released the client.
      return null;
   }
 
 /**
  * CALL_SEQ_NUM must be a decimal integer; a missing or non-numeric value throws
  * NumberFormatException, which sendCallResult catches and turns into null.
  */
 private ClientRunScriptResultEvent createclientRunScriptResultEvent(HttpServletRequest httpRequest)
 {
    ClientRunScriptResultEvent clientRunScriptResultEvent = new ClientRunScriptResultEvent();
    clientRunScriptResultEvent.setSessionId(getCallId(httpRequest));
    clientRunScriptResultEvent.setClientSeqNo(Integer.parseInt(httpRequest.getParameter("CALL_SEQ_NUM")));   
    return clientRunScriptResultEvent;
 }
 
 /**
  * Builds the RUN_SCRIPT_RESULT body from the microapp response and the request parameters:
  * optional metadata, external VXML array items, pod id, caller input, the result code and a
  * transaction flag of 0.
  */
 private RunScriptResult createGEDRunScriptResultEvent(HttpServletRequest httpRequest,VXMLResponse vxmlResp, ErrCode errorCode)
 {
    RunScriptResult gedRunScriptResultEvent = new RunScriptResult();
    String callCed = httpRequest.getParameter("CALLCED");

    /** Meta data is added only when the error code allows it */
    if(vxmlResp instanceof RunScriptResponse && vxmlResp instanceof CollectionResponse)     
    {
       CollectionResponse collResp = (CollectionResponse)vxmlResp;       
       if (CallResultHandler.doSetRunScriptMetaData(errorCode))
       {
    	   ECCVariable metaData = new ExpCallVarValue(ECCVarType.USER_MICROAPP_METADATA,collResp.getMetaData().toString());
    	   gedRunScriptResultEvent.get_eccVariables().addECCVariable(metaData); 
       }
    }
    
    String fromExtVXML0 = httpRequest.getParameter("FROM_EXTVXML0");
    String fromExtVXML1 = httpRequest.getParameter("FROM_EXTVXML1");
    String fromExtVXML2 = httpRequest.getParameter("FROM_EXTVXML2");
    String fromExtVXML3 = httpRequest.getParameter("FROM_EXTVXML3");
    String podId = httpRequest.getParameter("PODID");
    
    // FROM_EXTVXML0 to FROM_EXTVXML3 become array items at indexes 0 to 3. Each is added only when
    // present, and an empty string still counts as present.
    if(fromExtVXML0 != null)
    {
       ECCArrayItem ecc1 = new ECCArrayItem(0, ECCVarType.USER_MICROAPP_FROMEXTVXML,fromExtVXML0);
       gedRunScriptResultEvent.get_eccArrayItems().addECCArrayItem(ecc1);
    } 
    
    if(fromExtVXML1 != null)
    {
       ECCArrayItem ecc2 = new ECCArrayItem(1, ECCVarType.USER_MICROAPP_FROMEXTVXML,fromExtVXML1);
       gedRunScriptResultEvent.get_eccArrayItems().addECCArrayItem(ecc2);
    }
    
    if(fromExtVXML2 != null)
    {
       ECCArrayItem ecc3 = new ECCArrayItem(2, ECCVarType.USER_MICROAPP_FROMEXTVXML,fromExtVXML2);
       gedRunScriptResultEvent.get_eccArrayItems().addECCArrayItem(ecc3);
    }
    
    if(fromExtVXML3 != null)
    {
       ECCArrayItem ecc4 = new ECCArrayItem(3, ECCVarType.USER_MICROAPP_FROMEXTVXML,fromExtVXML3);
       gedRunScriptResultEvent.get_eccArrayItems().addECCArrayItem(ecc4);
    }  
    
    // Unlike the FROM_EXTVXML values, PODID is skipped when blank, not just when absent.
    if(StringUtils.isNotBlank(podId)){
        ExpCallVarValue eccVar = new ExpCallVarValue(ECCVarType.POD_ID,podId);
        gedRunScriptResultEvent.get_eccVariables().addECCVariable(eccVar);
    }
    
    // For GS responses the CED is sent as an ECC variable instead of as caller entered digits
    if (null != vxmlResp && vxmlResp.getType() == Response.Type.GS)
    { 
        if(StringUtils.isNotBlank(callCed))
          {
             ECCVariable ced = new ExpCallVarValue(ECCVarType.USER_MICROAPP_CALLER_INPUT,callCed);
             gedRunScriptResultEvent.get_eccVariables().addECCVariable(ced);  
          }
    }
    
    else
    {
       // For a null response or any non-GS type, the CED goes in the caller-entered-digits field.
       // A blank CED is sent as "" rather than null.
       if(StringUtils.isNotBlank(callCed))
       {    
          gedRunScriptResultEvent._callerEnteredDigits = callCed; 
       }
       else
       {
         gedRunScriptResultEvent._callerEnteredDigits = "";
       }
    }
    
    // errorCode must not be null, because getCode is called on it unconditionally.
    gedRunScriptResultEvent.set_resultCode(errorCode.getCode());
    // Always 0 here; only a capture result in sendVxmlCallResult sets this flag to 1.
    gedRunScriptResultEvent._newTransaction = 0;
     
    return gedRunScriptResultEvent;
 }  
 
 /**
  * Treats null and empty alike: ("", "x") and (null, "x") both give "x", while a blank " " is kept
  * as is.
  */
 String getOptionalEccParam(String value, String defaultValue) { 
      return (value == null || value.length() == 0) ? defaultValue : value;
 }
 
 /**
  * Stops the provider before the subsystem it was built on, the reverse of the order in init.
  */
 public void shutDownSocketCOnnection() throws Exception{
	   provider.shutdown(false);
	   csSubsytem.shutdown();
 }
 
 /**
  * CALL_ID is the session id and the VXMLIvrClientManager key. The finally blocks read it again
  * from the same request, so registration and removal use the same key.
  */
 static String getCallId(HttpServletRequest httpRequest)
 {
    return httpRequest.getParameter("CALL_ID");
 }
 
 /**
  * Reports a run-script result that did not come from an HTTP request, using the result's own call
  * id as both session and client call id. Blocks for the reply and returns it, or null on no reply
  * or on an exception.
  */
 public IVREvent sendVxmlCallResult(com.cisco.cvp.ivr.microapp.RunScriptResult rsResult, IVRCall call)
 {
      VXMLIvrClient client = null;
      
      try 
      { 
            IVREvent event = createEvent(rsResult.getCallId());
            // for call result events, set the destination address to that of the associated CallServer
            event.setConnectionInfo(call.getOutBoundConnectionInfo());
            
            ClientRunScriptResultEvent clientRunScriptResultEvent = new ClientRunScriptResultEvent();
            clientRunScriptResultEvent.setSessionId(rsResult.getCallId());
            clientRunScriptResultEvent.setClientCallId(rsResult.getCallId());
            clientRunScriptResultEvent.setClientDnis(rsResult.getDNIS());
            
            RunScriptResult gedRunScriptResultEvent = new RunScriptResult();
            gedRunScriptResultEvent.set_resultCode(rsResult.getErrorCode().getCode());
            
            // A capture result opens a new transaction (flag 1) and carries the CED, with null
            // sent as "". Any other result sends flag 0 and no caller digits.
            if(rsResult.isCaptureResult())
            {
              SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Handling Capture request from Call server."});
              gedRunScriptResultEvent._newTransaction = 1;
              gedRunScriptResultEvent._callerEnteredDigits = (rsResult.getCed() == null) ? "" :rsResult.getCed();
            }
            
            else
            {
              SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"A Microapp Exception has occured."});
              gedRunScriptResultEvent._newTransaction = 0;
            }
            
            SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] { "Sending " + gedRunScriptResultEvent.getTrace()+ " SessionId=" + clientRunScriptResultEvent.getSessionId() });   
            clientRunScriptResultEvent.setMessage(gedRunScriptResultEvent);
            event.setMessage(clientRunScriptResultEvent);
            
            // With no request, the client is registered under the result's call id, the same key
            // the finally block removes.
            client = createVXMLClient(null,event, rsResult.getCallId());
            
            IVREvent responseEvent = client.executeIvrEvent();   
            if(responseEvent == null)
            {
              SvcMgrUtil.getSvcMgr().error(CVPLogMessages.VXML_CALL_ERROR,new Object[] {"Received response From CallServer For RUN_SCRIPT_RESULT in sendVxmlCallResult is NULL, sessionId = " + rsResult.getCallId() });               
            }
            return responseEvent;
      }
      
      catch (Exception e) {
         e.printStackTrace();
         SvcMgrUtil.getSvcMgr().error(CVPLogMessages.VXML_CALL_ERROR,new Object[] {"An Exception Occured While processing RUN_SCRIPT_RESULT in sendVxmlCallResult : " + e.getMessage() +" sessionId = " + rsResult.getCallId()});                             
         return null;
      } finally {
         if (null != client) {       
            client.cleanup();
            if (!client.isDeleted.get()) {
               VXMLIvrClientManager.removeClient(rsResult.getCallId());
            } else {
               SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Client already deleted for, sessionId = " + rsResult.getCallId()});           
            }
            VXMLIvrClientPool.returnObject(client);
         }
      }     
   }
 
 /**
  * Method to send the ClientICMLabelRequest message to CVP Call Server.   
  * @param reqICMLabelParams
  * @return the response event, or null if none was received or an error occurred
  */ 
 public IVREvent sendClientICMLabelRequestEvent(Object[] reqICMLabelParams)
 {  
    VXMLIvrClient client = null;
    // The first element must be the call GUID as a String. This cast runs before the try, so an
    // empty array or a non-String element throws to the caller instead of returning null.
    String callGUID = (String)reqICMLabelParams[0];
    try 
    {   
  	   IVREvent event = createEvent(callGUID);  	   
  	   // The label request and its embedded new-call message are both built from the same
  	   // parameter array by ReqICMLabelUtils.
  	   ClientIcmLabelRequestEvent clientIcmLabelRequestEvent = ReqICMLabelUtils.createClientIcmLabelRequestEvent(reqICMLabelParams);
  	   clientIcmLabelRequestEvent.setMessage(ReqICMLabelUtils.createNewCall(reqICMLabelParams));
  	   event.setMessage(clientIcmLabelRequestEvent);
  	   // Registered under the GUID taken from the parameters, which is also the key the finally
  	   // block removes.
  	   client = createVXMLClient(null,event, callGUID);
  	   
  	   SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] { "Sending Client_ICM_Label " + clientIcmLabelRequestEvent.getTrace()});  
  	   // Blocks for the reply; a null reply or any exception returns null to the caller.
  	   IVREvent responseEvent = client.executeIvrEvent();
  	    
          if(responseEvent == null)
          {
            SvcMgrUtil.getSvcMgr().error(CVPLogMessages.VXML_CALL_ERROR,new Object[] {"Received response for CALL_NEW event from Call Server : NULL, sessionId = " + callGUID });                        
          } 
          return responseEvent;
  	   
    } catch (Exception e) {
       
       SvcMgrUtil.getSvcMgr().error(CVPLogMessages.VXML_CALL_ERROR,new Object[] {"An Exception Occurred While Processing Client_ICM_Label Request : " + e.getMessage() +" sessionId = " + callGUID });                             
       return null;
    } finally {
       if (null != client) {      
          client.cleanup();
          if (!client.isDeleted.get()) {
             VXMLIvrClientManager.removeClient(callGUID);
          } else {
             SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Client already deleted for, sessionId = " + callGUID});           
          }  
          VXMLIvrClientPool.returnObject(client);
       }
    }
 }
 
 
 /**
  * Method to send the EventReport message to CVP Call Server.
  * @param callGUID
  * @param callLegID
  * @param dnis
  * @param ani
  * @param answerAndDisconnect
  */
 public void sendEventReport(String callGUID, String callLegID, String dnis, String ani, 
       boolean answerAndDisconnect)
 {
	VXMLIvrClient client = null; 
    try
    {
       // Both branches send fire-and-forget with sendEvent and never wait for a reply. Exceptions
       // are logged and swallowed, so the caller gets no sign of failure.
       IVREvent event = createEvent(callGUID);
       ClientEventReportEvent clientEventReportEvent = 
          ReqICMLabelUtils.createClientEventReportEvent(callGUID, callLegID, dnis, ani);
       
       // The answer-and-disconnect form sends two reports in order: ANSWER with the
       // call-transferred cause, then DISCONNECT with the normal-completion cause. Each report
       // gets its own event and its own pooled client.
       if(answerAndDisconnect)
       {  
          EventReport eventReportAnswer = new EventReport();
          eventReportAnswer.setEventID(EventID.ANSWER);
          eventReportAnswer.setCauseCode(CauseCode.CAUSE_CALL_TRANSFERRED.getCauseCode()); 
          clientEventReportEvent.setMessage(eventReportAnswer);
          event.setMessage(clientEventReportEvent);
          client = createVXMLClient(null,event, callGUID);
          client.sendEvent(event);
          SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Client sending ANSWER EVENT_REPORT , sessionId = " + callGUID});
          
          if (null != client) {
        	  // The first client is released here, so the DISCONNECT can use a fresh pooled client
        	  // under the same GUID; the finally block then releases only the second client.
        	  client.cleanup();
              if (!client.isDeleted.get()) {
                 VXMLIvrClientManager.removeClient(callGUID);
              } else {
                 SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Client already deleted for, sessionId = " + callGUID});           
              }
              VXMLIvrClientPool.returnObject(client);
           }
          
          IVREvent event1 = createEvent(callGUID);         
          ClientEventReportEvent clientEventReportEvent1 = 
             ReqICMLabelUtils.createClientEventReportEvent(callGUID, callLegID, dnis, ani);
          EventReport eventReportDisconnect = new EventReport();
          eventReportDisconnect.setEventID(EventID.DISCONNECT);
          eventReportDisconnect.setCauseCode(CauseCode.CAUSE_NORMAL_COMPLETION.getCauseCode());
          clientEventReportEvent1.setMessage(eventReportDisconnect);
          event1.setMessage(clientEventReportEvent1);
          client = createVXMLClient(null,event1, callGUID);
          client.sendEvent(event1);
          SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Client sending DISCONNECT EVENT_REPORT , sessionId = " + callGUID});
       }
       else
       {  
          // The plain form sends a single DISCONNECT with the no-cause code and no ANSWER.
          EventReport eventReportDisconnect = new EventReport();
          eventReportDisconnect.setEventID(EventID.DISCONNECT);    
          eventReportDisconnect.setCauseCode(CauseCode.CAUSE_NONE.getCauseCode());      
          clientEventReportEvent.setMessage(eventReportDisconnect);
          event.setMessage(clientEventReportEvent);
          client = createVXMLClient(null,event, callGUID);
          client.sendEvent(event);
       }          
    } catch (Exception e) {
       // The failure is only logged; the method returns normally, and the finally block still
       // releases whichever client is held.
       SvcMgrUtil.getSvcMgr().error(CVPLogMessages.VXML_CALL_ERROR,new Object[] {"Received response for CALL_NEW event from Call Server : NULL, sessionId = " + callGUID });
       return ;
     } finally {
        if (null != client) {      
           client.cleanup();
           if (!client.isDeleted.get()) {
              VXMLIvrClientManager.removeClient(callGUID);
           } else {
              SvcMgrUtil.getSvcMgr().info(CVPLogMessages.VXML_INFO,new Object[] {"Client already deleted for, sessionId = " + callGUID});           
           }
           VXMLIvrClientPool.returnObject(client);
        }
     }
 }
}
