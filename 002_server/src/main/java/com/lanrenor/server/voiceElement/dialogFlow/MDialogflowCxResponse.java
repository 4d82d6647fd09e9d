package com.lanrenor.server.voiceElement.dialogFlow;

import lombok.Builder;

/**
 * Lombok generates a builder that passes every field to the package-private constructor below, so
 * the constructor's parameter order must match the field order declared here.
 */
@Builder
public class MDialogflowCxResponse {

	private String fulfillmentText;
	private String json;
	private boolean isEndOfSession;
	private boolean isLiveAgenthandOff;
	private boolean isAccetpsDtmfInput;
	private String participantId;
	private boolean allowPlaybackInterruption;
	private String transcript;
	/**
	 * Boxed Float, so null means no confidence was set; callers must check before unboxing.
	 */
	private Float confidence;
	private String customPayload;
	private String eventName;
	private boolean isCustomExit;

	/**
	 * @param fulfillmentText - dialog response
	 * @param json - json response in string format
	 * @param isEndOfSession - marks the end of dialog session
	 * @param isLiveAgenthandOff - marks the call transfer to live agent
	 * @param isAccetpsDtmfInput - accept DTMF inputs from user
	 * @param participantId - participant id
	 * @param allowPlaybackInterruption - barge-in: allow playback interruption
	 * @param transcript - user Speech input in string format
	 * @param confidence - confidence returned by Dialogflow
	 * @param customPayload - custom payload
	 * @param eventName - event name
	 * @param isCustomExit - Flag if the gathered response is Exit
	 * [True / False]
	 */
	MDialogflowCxResponse(String fulfillmentText, String json, boolean isEndOfSession, boolean isLiveAgenthandOff, boolean isAccetpsDtmfInput,
			String participantId, boolean allowPlaybackInterruption, String transcript, Float confidence, String customPayload, String eventName, boolean isCustomExit) {
		// Plain field copy with no validation: null strings and a null confidence are stored as
		// given.
		super();
		this.fulfillmentText = fulfillmentText;
		this.json = json;
		this.isEndOfSession = isEndOfSession;
		this.isLiveAgenthandOff = isLiveAgenthandOff;
		this.isAccetpsDtmfInput = isAccetpsDtmfInput;
		this.participantId = participantId;
		this.allowPlaybackInterruption = allowPlaybackInterruption;
		this.transcript = transcript;
		this.confidence = confidence;
		this.customPayload = customPayload;
		this.eventName = eventName;
		this.isCustomExit = isCustomExit;
	}

	public String getFulfillmentText() {
		return fulfillmentText;
	}

	public String getJson() {
		return json;
	}

	/**
	 * Getters on the "is" fields drop the prefix in their names, and the setters do the same, so a
	 * property named by these methods differs from the field name.
	 */
	public boolean isEndOfSession() {
		return isEndOfSession;
	}

	public boolean isLiveAgenthandOff() {
		return isLiveAgenthandOff;
	}

	public boolean isAccetpsDtmfInput() {
		return isAccetpsDtmfInput;
	}

	public String getParticipantId() {
		return participantId;
	}

	public boolean isAllowPlaybackInterruption() {
		return allowPlaybackInterruption;
	}

	public String getTranscript() {
		return transcript;
	}

	public Float getConfidence() {
		return confidence;
	}

	public String getCustomPayload() {
		return customPayload;
	}

	public String getEventName() {
		return eventName;
	}

	public boolean isCustomExit() {
		return isCustomExit;
	}

	public void setFulfillmentText(String fulfillmentText) {
		this.fulfillmentText = fulfillmentText;
	}

	public void setJson(String json) {
		this.json = json;
	}

	/**
	 * Sets the same flag the builder sets through the constructor; the object stays mutable after
	 * build().
	 */
	public void setEndOfSession(boolean isEndOfSession) {
		this.isEndOfSession = isEndOfSession;
	}

	public void setLiveAgenthandOff(boolean isLiveAgenthandOff) {
		this.isLiveAgenthandOff = isLiveAgenthandOff;
	}

	public void setAccetpsDtmfInput(boolean isAccetpsDtmfInput) {
		this.isAccetpsDtmfInput = isAccetpsDtmfInput;
	}

	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

	public void setAllowPlaybackInterruption(boolean allowPlaybackInterruption) {
		this.allowPlaybackInterruption = allowPlaybackInterruption;
	}

	public void setTranscript(String transcript) {
		this.transcript = transcript;
	}

	public void setConfidence(Float confidence) {
		this.confidence = confidence;
	}

	public void setCustomPayload(String customPayload) {
		this.customPayload = customPayload;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setCustomExit(boolean isCustomExit) {
		this.isCustomExit = isCustomExit;
	}

}
