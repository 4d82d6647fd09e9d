/*
 * Holds one recognized intent of a conversation with its slot parameters, keyed by parameter name,
 * along with recognition details such as text, action, confidence and sentiment. Instances come
 * from the nested builder, which hands every field to the package-private constructor. The
 * parameters map is the shared state. checkIfParameterExistsInIntent adds empty placeholders to
 * it, updateElementName tags entries with the flow location that collects them, and
 * clearParameters drops it. A parameter counts as filled only when both its value and its object
 * text are non-blank, and that same test decides what updateParameters copies.
 */
package com.lanrenor.server.contextManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Intent {
	
	private String intentName;
	private String intentId;
	/**
	 * Keyed by parameter name and null until the builder or setParameters supplies a map; every
	 * method here that reads it does nothing while it is null.
	 */
	private Map<String, Parameter> parameters;
	/**
	 * The constructor always overwrites this initializer, so a builder-made intent takes the
	 * builder's value, which also defaults to false.
	 */
	private boolean isCompleted = false;
	private String intentText;
	private String fulfillmentText;
	private String action;
	private boolean actionOnly = false;
	private String queryResult;
	private String languageCode;
	private Float confidence;
	private Float sentimentScore;
	
	
	/**
	 * Copies each filled parameter of parametersNew into parametersOld, keyed by the parameter's
	 * own name rather than its entry key, and replaces any entry with that name. Null or unfilled
	 * parameters are skipped, so a filled old value is never replaced by a blank one. Nothing
	 * happens if either map is null, and this intent's own map changes only if it is passed in.
	 */
	public void updateParameters(Map<String, Parameter> parametersNew, Map<String, Parameter> parametersOld) {		
		if(null != parametersNew && null != parametersOld) {
			for(Map.Entry<String, Parameter> entry : parametersNew.entrySet()) {
				Parameter parameter = entry.getValue();
				if(null != parameter && StringUtils.isNotBlank(parameter.getParamObject()) && StringUtils.isNotBlank(parameter.getParamValue())) {
					parametersOld.put(parameter.getParamName(), parameter);
				}
			}			
		}
	}
	
	/**
	 * Empties the map before dropping the reference, so anyone else holding the same map object
	 * also sees it empty; afterwards getParameters returns null.
	 */
	protected void clearParameters() {
		if(null != parameters) {
			parameters.clear();
			parameters = null;
		}
	}
	
	/**
	 * Records the sub flow and element that the named parameter belongs to; an unknown name, a
	 * null entry or a null map leaves everything unchanged.
	 */
	public void updateElementName(String paramName, String subFlow, String elementName) {
		if(null != parameters) {
			if(parameters.containsKey(paramName) && null != parameters.get(paramName)) {
				parameters.get(paramName).setSubFlowName(subFlow);
				parameters.get(paramName).setElementName(elementName);
			}
		}
	}
	
	/**
	 * Returns true only if the named parameter is present with a non-blank value and object. As a
	 * side effect, an unknown name is added as an empty placeholder with a no-match count of 0, so
	 * the map also lists parameters that were asked about but never filled. A known but unfilled
	 * entry is left as it is, and with a null map nothing is added and false is returned.
	 */
	public boolean checkIfParameterExistsInIntent(String paramName) {
		if(null != parameters) {
			if(parameters.containsKey(paramName)) {
				Parameter parameter = parameters.get(paramName); 
				if(StringUtils.isNotBlank(parameter.getParamValue()) && StringUtils.isNotBlank(parameter.getParamObject())) {
					return true;
				}
			} else {
				Parameter parameter = Parameter.builder()
												.paramName(paramName)
												.noMatchCount(0)
												.build();
				parameters.put(paramName, parameter);
			}
		}
		return false;
	}
	
	/**
	 * Package-private, so code outside the package builds intents through the builder; the
	 * parameters map is stored as given, so the caller and this intent hold the same map.
	 */
	Intent(String intentName, String intentId, Map<String, Parameter> parameters, boolean isCompleted,
			String intentText, String fulfillmentText, String action, boolean actionOnly,
			String queryResult, String languageCode, Float confidence, Float sentimentScore) {
		this.intentName = intentName;
		this.intentId = intentId;
		this.parameters = parameters;
		this.isCompleted = isCompleted;
		this.intentText = intentText;
		this.fulfillmentText = fulfillmentText;
		this.action = action;
		this.actionOnly = actionOnly;
		this.queryResult = queryResult;
		this.languageCode = languageCode;
		this.confidence = confidence;
		this.sentimentScore = sentimentScore;
	}

	public static IntentBuilder builder() {
		return new IntentBuilder();
	}

	public String getIntentName() {
		return intentName;
	}

	public String getIntentId() {
		return intentId;
	}

	/**
	 * Returns the stored map itself, which processParameters adds entries to directly.
	 */
	public Map<String, Parameter> getParameters() {
		return parameters;
	}

	public String getIntentText() {
		return intentText;
	}

	public String getFulfillmentText() {
		return fulfillmentText;
	}

	public String getAction() {
		return action;
	}

	public boolean isActionOnly() {
		return actionOnly;
	}

	public String getQueryResult() {
		return queryResult;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public Float getConfidence() {
		return confidence;
	}

	public Float getSentimentScore() {
		return sentimentScore;
	}

	public void setIntentName(String intentName) {
		this.intentName = intentName;
	}

	public void setIntentId(String intentId) {
		this.intentId = intentId;
	}

	public void setParameters(Map<String, Parameter> parameters) {
		this.parameters = parameters;
	}

	public void setIntentText(String intentText) {
		this.intentText = intentText;
	}

	public void setFulfillmentText(String fulfillmentText) {
		this.fulfillmentText = fulfillmentText;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionOnly(boolean actionOnly) {
		this.actionOnly = actionOnly;
	}

	public void setQueryResult(String queryResult) {
		this.queryResult = queryResult;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public void setConfidence(Float confidence) {
		this.confidence = confidence;
	}

	public void setSentimentScore(Float sentimentScore) {
		this.sentimentScore = sentimentScore;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	/**
	 * Collects field values one call at a time, and unset references stay null and unset flags
	 * false. Each setter returns the same builder. build may be called repeatedly, each call
	 * giving a new Intent that shares the same parameters map.
	 */
	public static class IntentBuilder {
		 private String intentName;
		 private String intentId;
		 private Map<String, Parameter> parameters;
		 private boolean isCompleted;
		 private String intentText;
		 private String fulfillmentText;
		 private String action;
		 private boolean actionOnly;
		 private String queryResult;
		 private String languageCode;
		 private Float confidence;
		 private Float sentimentScore;

		  IntentBuilder() {
		  }

		 
		 public Intent.IntentBuilder intentName(String intentName) {
		   this.intentName = intentName;
		   return this;
		 }

		 
		 public Intent.IntentBuilder intentId(String intentId) {
		   this.intentId = intentId;
		   return this;
		 }

		 
		 public Intent.IntentBuilder parameters(Map<String, Parameter> parameters) {
		   this.parameters = parameters;
		   return this;
		 }

		 
		 public Intent.IntentBuilder isCompleted(boolean isCompleted) {
		   this.isCompleted = isCompleted;
		   return this;
		 }

		 
		 public Intent.IntentBuilder intentText(String intentText) {
		   this.intentText = intentText;
		   return this;
		 }

		 
		 public Intent.IntentBuilder fulfillmentText(String fulfillmentText) {
		   this.fulfillmentText = fulfillmentText;
		   return this;
		 }

		 
		 public Intent.IntentBuilder action(String action) {
		   this.action = action;
		   return this;
		 }

		 
		 public Intent.IntentBuilder actionOnly(boolean actionOnly) {
		   this.actionOnly = actionOnly;
		   return this;
		 }

		 
		 public Intent.IntentBuilder queryResult(String queryResult) {
		   this.queryResult = queryResult;
		   return this;
		 }

		 
		 public Intent.IntentBuilder languageCode(String languageCode) {
		   this.languageCode = languageCode;
		   return this;
		 }

		 
		 public Intent.IntentBuilder confidence(Float confidence) {
		   this.confidence = confidence;
		   return this;
		 }

		 
		 public Intent.IntentBuilder sentimentScore(Float sentimentScore) {
		   this.sentimentScore = sentimentScore;
		   return this;
		 }

		 
		 public Intent build() {
		   return new Intent(this.intentName, this.intentId, this.parameters, this.isCompleted, this.intentText, this.fulfillmentText, this.action, this.actionOnly, this.queryResult, this.languageCode, this.confidence, this.sentimentScore);
		 }

		 
		 /**
		  * Prints every collected field, with the parameters map rendered through its own
		  * toString.
		  */
		 public String toString() {
		   return "Intent.IntentBuilder(intentName=" + this.intentName + ", intentId=" + this.intentId + ", parameters=" + this.parameters + ", isCompleted=" + this.isCompleted + ", intentText=" + this.intentText + ", fulfillmentText=" + this.fulfillmentText + ", action=" + this.action + ", actionOnly=" + this.actionOnly + ", queryResult=" + this.queryResult + ", languageCode=" + this.languageCode + ", confidence=" + this.confidence + ", sentimentScore=" + this.sentimentScore + ")";
		 }
	}
}
