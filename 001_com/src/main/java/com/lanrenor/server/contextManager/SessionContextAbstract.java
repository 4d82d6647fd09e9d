/*
 * Turns Dialogflow query results into Intent parameters and pushes the filled ones into controller
 * element data. Subclasses supply init and clearContext. This class keeps the session's controller
 * data, an insertion-ordered map of intents by name, the name of the changed intent and a project
 * id. processParameters fills an intent's parameters from a query result, and updateElementData
 * later writes each filled parameter to the element named on it. Element and sub flow names, for
 * example from Intent.updateElementName, therefore need to be set before that second step.
 */
package com.lanrenor.server.contextManager;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ControllerData;
import com.google.cloud.dialogflow.v2.Context;
import com.google.cloud.dialogflow.v2.QueryResult;
import com.google.protobuf.Value;
import com.google.protobuf.util.JsonFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.lang.StringUtils;

public abstract class SessionContextAbstract implements SessionContext{
	
	protected static final String CVP_HOME = "CVP_HOME";
	
	private ControllerData controllerData;
	private LinkedMap<String, Intent> intentMap;
	private String changedIntent;
	private String projectId;
	
	public abstract void init() throws Exception;
	public abstract void clearContext();
	
	/**
	 * Returns null, and does not throw, for a null name, an unset map or an unknown name.
	 */
	public Intent getIntent(String intentName) {
		if(getIntentMap() != null && intentName != null && getIntentMap().containsKey(intentName)) {
			return getIntentMap().get(intentName);
		}
		
		return null;
	}
	
	/**
	 * Merges the query result's parameters into the intent and returns the entry for paramKey, or
	 * null when paramKey is null. For each top-level parameter name the existing entry is reused
	 * or a new one built, and it is stored only when both its ".original" text and its JSON value
	 * are non-blank. For example, "date" with "date.original" = "tomorrow" stores paramValue
	 * "tomorrow" and paramObject holding the JSON form of the "date" value.
	 */
	public Parameter processParameters(Intent intent, QueryResult queryResult, String paramKey) throws Exception {
		// Creates the map on first use so the loop below can add entries to it.
		if(null == intent.getParameters()) {
			intent.setParameters(new HashMap<String, Parameter>());
		}
		
		if(null != queryResult && null != queryResult.getParameters() 
				&& null != queryResult.getParameters().getFieldsMap()) {
			Set<String> params = queryResult.getParameters().getFieldsMap().keySet();
			String originalValue = null;
			String jsonValue = null;
			Parameter param = null;
			// Values are read from the top-level parameters; keys missing there, such as the
			// ".original" entries, are taken from the output contexts in order.
			Map<String, Value> paramMap = new HashMap<String, Value>(queryResult.getParameters().getFieldsMap());
			for(Context outputContext : queryResult.getOutputContextsList()) {
				for(Map.Entry<String, Value> ctxEntry : outputContext.getParameters().getFieldsMap().entrySet())
					paramMap.putIfAbsent(ctxEntry.getKey(), ctxEntry.getValue());
			}
			for(String paramName : params) {
				if(intent.getParameters().containsKey(paramName) && null != intent.getParameters().get(paramName))
					param = intent.getParameters().get(paramName);
				else
					param = Parameter.builder().paramName(paramName).build();
				
				originalValue = getOriginalValue(paramMap, paramName);
				jsonValue = getJsonValue(paramMap, paramName);
				
				if(StringUtils.isNotBlank(originalValue) && StringUtils.isNotBlank(jsonValue)) {
					param.setParamValue(originalValue);
					param.setParamObject(jsonValue);
					intent.getParameters().put(paramName, param);
				}
				// Confidence and sentiment are set on every visited parameter, but a newly built
				// one that was not stored above is discarded along with them.
				param.setConfidence(queryResult.getIntentDetectionConfidence());
				param.setSentimentScore(getSentimentScore(queryResult));
				
			}
			
			// Gives the requested key an entry even when the result did not fill it, so the lookup
			// below finds an empty placeholder rather than null.
			if(StringUtils.isNotBlank(paramKey) && !intent.getParameters().containsKey(paramKey)) {
				param = Parameter.builder().paramName(paramKey).build();
				param.setParamValue(paramKey);
				param.setParamValue(null);
				param.setParamObject(null);
				intent.getParameters().put(paramKey, param);
			}
		}
		
		if(null != paramKey)
			return intent.getParameters().get(paramKey);
		return null;
	}

	/**
	 * Returns the string of the "<name>.original" entry; a non-string Value yields protobuf's
	 * empty default, which the caller treats as blank.
	 */
	protected String getOriginalValue(Map<String, Value> paramMap, String paramName) {
		if(paramMap.containsKey(paramName + ".original") && null != paramMap.get(paramName + ".original")) 			
			return paramMap.get(paramName + ".original").getStringValue();
		return null;
	}
	
	/**
	 * Prints the raw Value as JSON, so a string comes back quoted and a struct as a JSON object; a
	 * printing error propagates out of processParameters.
	 */
	protected String getJsonValue(Map<String, Value> paramMap, String paramName) throws Exception {
		if(paramMap.containsKey(paramName) && null != paramMap.get(paramName)) 
			return JsonFormat.printer().print(paramMap.get(paramName));
		return null;
	}
	
	/**
	 * Writes each filled parameter as two element data entries on the element and sub flow
	 * recorded on it: "value" with the JSON object and "original_value" with the original text.
	 * Nothing is written without parameters or controller data.
	 */
	protected void updateElementData(Intent intent) throws LanrenorException {
		ControllerData controllerData = getControllerData();
		if(null != intent.getParameters() && null != controllerData) {
			for(Map.Entry<String, Parameter> entry : intent.getParameters().entrySet()) {
				Parameter parameter = entry.getValue();
				if(null != parameter && StringUtils.isNotBlank(parameter.getParamValue()) && StringUtils.isNotBlank(parameter.getParamObject())) {
					controllerData.setElementData(parameter.getElementName(), parameter.getSubFlowName(), 
							"value", parameter.getParamObject(), 0, false);
					controllerData.setElementData(parameter.getElementName(), parameter.getSubFlowName(), 
							"original_value", parameter.getParamValue(), 0, false);
				}
			}
		}
	}
	
	/**
	 * Any exception while reaching the nested sentiment score gives null instead of failing the
	 * parameter update.
	 */
	protected Float getSentimentScore(QueryResult queryResult) {
		try {
			return queryResult.getSentimentAnalysisResult().getQueryTextSentiment().getScore();
		}catch(Exception ex) {
			return null;
		}
	}
	
	public ControllerData getControllerData() {
		return controllerData;
	}

	public void setControllerData(ControllerData controllerData) {
		this.controllerData = controllerData;
	}
	
	public LinkedMap<String, Intent> getIntentMap() {
		return intentMap;
	}

	public void setIntentMap(LinkedMap<String, Intent> intentMap) {
		this.intentMap = intentMap;
	}
	
	public String getChangedIntent() {
		return changedIntent;
	}

	public void setChangedIntent(String changedIntent) {
		this.changedIntent = changedIntent;
	}
	
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

    
}
