/*
 * Holds the outcome of one dialog turn as a mutable bean: the matched intent and action, reply
 * text, whether all required parameters were present, whether the interaction ends, the recognized
 * query, confidence, language, sentiment score and an exit state from the voice element layer.
 * Parameters and output context are kept as plain strings, not parsed structures. An instance
 * starts empty from the default constructor and is filled through setters, and toString renders
 * every field for logging.
 */
package com.lanrenor.server.voiceElement.dialogFlow;

import com.lanrenor.server.voiceElement.ExitState;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class MDialogueFlowResponse {

	private String intent;
	private String action;
	private String fulfillmentText;
	/**
	 * Boxed, so it stays null until set, which callers must tell apart from false.
	 */
	private Boolean allRequiredParamsPresent;
	private Boolean endInteraction;
	private String queryText;
	private ExitState exitState;
	private String parameters;
	private String outputContext;
	/**
	 * Primitive, so an unset value reads as false rather than null.
	 */
	private boolean complete;
	/**
	 * Boxed like the sentiment score, so null means no value was recorded.
	 */
	private Float confidence;
	private String languageCode;
	private Float sentimentScore;
	private String participantId;

	@Override
	public String toString() {
		// Reflection lists every field with the short class name prefix, nulls included; the false
		// flag leaves out transient fields.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE, false);
	}

	public String getIntent() {
		return intent;
	}

	public String getAction() {
		return action;
	}

	public String getFulfillmentText() {
		return fulfillmentText;
	}

	public Boolean getAllRequiredParamsPresent() {
		return allRequiredParamsPresent;
	}

	public Boolean getEndInteraction() {
		return endInteraction;
	}

	public String getQueryText() {
		return queryText;
	}

	public ExitState getExitState() {
		return exitState;
	}

	public String getParameters() {
		return parameters;
	}

	public String getOutputContext() {
		return outputContext;
	}

	public boolean isComplete() {
		return complete;
	}

	public Float getConfidence() {
		return confidence;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public Float getSentimentScore() {
		return sentimentScore;
	}

	public String getParticipantId() {
		return participantId;
	}

	public void setIntent(String intent) {
		this.intent = intent;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setFulfillmentText(String fulfillmentText) {
		this.fulfillmentText = fulfillmentText;
	}

	public void setAllRequiredParamsPresent(Boolean allRequiredParamsPresent) {
		this.allRequiredParamsPresent = allRequiredParamsPresent;
	}

	public void setEndInteraction(Boolean endInteraction) {
		this.endInteraction = endInteraction;
	}

	public void setQueryText(String queryText) {
		this.queryText = queryText;
	}

	public void setExitState(ExitState exitState) {
		this.exitState = exitState;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public void setOutputContext(String outputContext) {
		this.outputContext = outputContext;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public void setConfidence(Float confidence) {
		this.confidence = confidence;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public void setSentimentScore(Float sentimentScore) {
		this.sentimentScore = sentimentScore;
	}

	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

}
