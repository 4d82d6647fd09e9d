/*
 * Turns a JSON reply into an InferInsightResponse. parseInferInsightResponse first reads a
 * top-level errorCode. When that code is non-zero it returns only the code and errorMessage;
 * otherwise it walks virtualAgentResult, then nlu, then intent, and fills whichever fields it
 * finds. The private helpers wrap each lookup in try/catch, so a missing key or a value of the
 * wrong JSON type gives null (or 0 for the code) instead of an exception. Only parsing the string
 * and reading its root as an object can throw.
 */
package com.lanrenor.server.voiceElement.nlu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.lang3.StringUtils;

public class InferInsightParseUtil {

    private static final String VIRTUAL_AGENT_RESULT = "virtualAgentResult";
    private static final String NLU = "nlu";
    private static final String INFER_INSIGHT_RESPONSE = "inferInsightResponse";

    private static final String REPLY_TEXT = "replyText";
    private static final String INTENT = "intent";
    private static final String MATCH_CONFIDENCE = "matchConfidence";
    private static final String DISPLAY_NAME = "displayName";
    private static final String RESPONSE_PAYLOAD = "responsePayload";
    private static final String DETECT_INTENT_RESPONSE = "detect_intent_response";
    private static final String QUERY_RESULT = "query_result";
    private static final String LANGUAGE_CODE = "language_code";
    private static final String QUERY_TEXT = "query_text";
    private static final String ACTION = "action";
    private static final String ALL_REQUIRED_PARAMS_PRESENT = "all_required_params_present";
    private static final String AGENT_TRANSFER = "agentTransfer";
    private static final String END_SESSION = "endVirtualAgent";
    private static final String INPUT_MODE = "inputMode";

    private static final String PARAMETERS = "parameters";

    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MESSAGE = "errorMessage";
    private static final String INPUT_TEXT = "inputText";
    
    public static InferInsightResponse parseInferInsightResponse(String json){
    	
    	// Every local starts as null, false or 0, so a field whose key is absent reaches the
    	// builder with that default.
    	String responsePayload = null;
        String intent = null;
        String confidence = null;
        String replyText = null;
        String queryText = null;
        String languageCode = null;
        String action = null;
        boolean isComplete = false;
        String agentTransfer=null;
        String endOfSession=null;
        String inputMode=null;
        String parameters = null;

        //parse error codes
        int errorCode = 0;
        
        JsonParser jsonParser = new JsonParser();
        // A null or blank string is parsed as "{}", giving errorCode 0 and every text field null;
        // malformed JSON, or a root that is not an object such as "[]", throws out of this method
        // from these lines.
        JsonElement element = jsonParser.parse(StringUtils.isBlank(json) ? "{}" : json);
        JsonObject jsonObject = element.getAsJsonObject();
      
        //error codes return - no nlu response
        errorCode = getErrorCode(jsonObject);
        //error codes guard - check if there is an error code, exit immediately!
        if (0!=errorCode){
        	// Every non-zero code takes this path, negatives included:
        	// {"errorCode":503,"errorMessage":"busy"} returns 503 and "busy" with all NLU fields
        	// null, even if virtualAgentResult is also present.
        	String errorMessage=getStringParam(jsonObject, ERROR_MESSAGE);
        	//return the response
        	return InferInsightResponse
                      .builder()
                      .errorMessage(errorMessage)
                      .errorCode(errorCode)
                      .build();
        }
               
        //virtual agent result
        JsonObject jsonObjectVirtualAgent = getJsonObject(jsonObject, VIRTUAL_AGENT_RESULT);
        // A missing or non-object virtualAgentResult skips all NLU extraction, so the response
        // carries only errorCode 0.
        if (null != jsonObjectVirtualAgent) {
        	//input mode extraction
        	inputMode = getStringParam(jsonObjectVirtualAgent, INPUT_MODE);
        	//responsePayload - entire infer insight payload
        	responsePayload = getStringParam(jsonObjectVirtualAgent, RESPONSE_PAYLOAD);

        	//nlu object
            JsonObject jsonObjectNlu = getJsonObject(jsonObjectVirtualAgent, NLU);
            if (null != jsonObjectNlu) {
            	//input text retrieved from nlu object
            	queryText = getStringParam(jsonObjectNlu, INPUT_TEXT);

            	// A present intent that is not an object leaves the intent fields null.
            	JsonObject jsonObjectIntent = getJsonObject(jsonObjectNlu, INTENT);
            	if (null != jsonObjectIntent) {
                    intent = getStringParam(jsonObjectIntent,DISPLAY_NAME);
                    // getAsString also accepts numbers, so a matchConfidence of 0.87 becomes the
                    // string "0.87".
                    confidence = getStringParam(jsonObjectIntent, MATCH_CONFIDENCE);
                    //parameter extraction - check that the parameters are not null, then get them, cast to string, or null
                    parameters = null!=jsonObjectIntent.get(PARAMETERS) ? jsonObjectIntent.get(PARAMETERS).toString() : null;
                }

                //agent transfer
                if (null != jsonObjectNlu.get(AGENT_TRANSFER)) {
                    // toString() keeps JSON quoting, so "agentTransfer":true gives "true" while
                    // "agentTransfer":"yes" gives the value with its quote marks included;
                    // endVirtualAgent below behaves the same way.
                    agentTransfer = jsonObjectNlu.get(AGENT_TRANSFER).toString();
                }
                if (null!=jsonObjectNlu.get(END_SESSION)){
                	endOfSession=jsonObjectNlu.get(END_SESSION).toString();
                }

                //fulfillment text
                replyText=parseReplyText(jsonObjectNlu);
            }
        }

        		
        InferInsightResponse response = InferInsightResponse.builder()
                .confidence(confidence)
                .intent(intent)
                .languageCode(languageCode)
                .fulfillmentText(replyText)
                .action(action)
                .isComplete(isComplete)
                .queryText(queryText)
                .json(responsePayload)
                //agent handoff direct text
                .agenthandoff(agentTransfer)
                //error code
                .errorCode(errorCode)
                //end of session
                .endOfSession(endOfSession)
                //input mode
                .inputMode(inputMode)
                //parameters 
                .parameters(parameters)
                .build();

        return response;
    }

    /**
     * Returns 0 when errorCode is absent, JSON null or not convertible; Gson turns the string "42"
     * into 42, while "abc" lands in the catch and gives 0, which the caller reads as no error.
     */
    private static int getErrorCode(JsonObject jsonObject){
    	int errorCode = 0;
    	try{
    		//get error codes
            if (null == jsonObject.get(ERROR_CODE)){
            	return errorCode;
            }else{
            	return jsonObject.get(ERROR_CODE).getAsInt();
            }
    	}catch(Exception e){
    		return errorCode;
    	}
    }

    /**
     * Puts one space before each element of the replyText array: ["Hi","there"] gives " Hi there"
     * and an empty array gives ""; a non-array value, or any element that cannot be read as a
     * string, makes the whole result null.
     */
    private static String parseReplyText(JsonObject jsonObjectNlu){
    	try{
    		//reply text
            if (null == jsonObjectNlu.get(REPLY_TEXT)){
            	return null;
            }
            JsonArray jsonArrayReplyText = jsonObjectNlu.get(REPLY_TEXT).getAsJsonArray();
            StringBuilder builderReplyText = new StringBuilder();
            for (int i = 0; i < jsonArrayReplyText.size(); i++) {
            	builderReplyText.append(" ").append(jsonArrayReplyText.get(i).getAsString());
            }
            return builderReplyText.toString();
    	}catch(Exception e){
    		return null;
    	}
    }

    /**
     * Parses responsePayload and descends through detect_intent_response to query_result; a blank
     * payload, malformed JSON, or a missing or non-object level returns null.
     */
    private static JsonObject getQueryResult(String responsePayload){

        //get the query result nlu
    	try{
    		//responsePayload
    		if (!StringUtils.isNotBlank(responsePayload)){
    			return null;
    		}else{
    			try{
    				//parse the responsePayload
		    	    JsonParser jsonParserResult = new JsonParser();
		    	    JsonElement elementResult = jsonParserResult.parse(responsePayload);
		    	    return elementResult.getAsJsonObject().get(DETECT_INTENT_RESPONSE).getAsJsonObject().get(QUERY_RESULT).getAsJsonObject();
		    	}catch(Exception e){
		    		return null;
		    	}
    		}
    	}catch(Exception e){
    		return null;
    	}
    }

    /**
     * False when query_result.intent.display_name is non-blank and all_required_params_present is
     * false, otherwise true: "book" with the flag false gives false, "" with the flag false gives
     * true, and any missing or mistyped key gives false through the catch.
     */
    private static boolean getIsComplete(JsonObject jsonObjectQueryResult){
    	try{
    		//complete unless an intent matched with required parameters missing
    		boolean isComplete = true;
    		String intent = jsonObjectQueryResult.get(INTENT).getAsJsonObject().get("display_name").getAsString();
            boolean isAllRequiredParamsPresent = jsonObjectQueryResult.get(ALL_REQUIRED_PARAMS_PRESENT).getAsBoolean();

            if (StringUtils.isNotBlank(intent) && !isAllRequiredParamsPresent) {
                return false;
            }
            return isComplete;
    	}catch(Exception e){
    		//return that there is no completion to the entire query payload
    		return false;
    	}
    }

    /**
     * Returns null for an absent key and also for a value that is not an object, such as a string
     * or JSON null, so callers need only the null check.
     */
    private static JsonObject getJsonObject(JsonObject jsonObject, String objectName){
    	try{
    		//get the object, virtual agent nlu, etc..
        	if (null == jsonObject.get(objectName)){
        		return null;
        	}
        	return jsonObject.get(objectName).getAsJsonObject();
    	}catch(Exception e){
    		return null;
    	}
    }

    /**
     * Strings, numbers and booleans come back as text (true becomes "true"); absent keys, JSON
     * null and objects give null.
     */
    private static String getStringParam(JsonObject jsonObject, String paramName){
    	try{
    		//get the string value of the param
        	if (null == jsonObject.get(paramName)){
        		return null;
        	}
        	return jsonObject.get(paramName).getAsString();
    	}catch(Exception e){
    		return null;
    	}
    }
}
