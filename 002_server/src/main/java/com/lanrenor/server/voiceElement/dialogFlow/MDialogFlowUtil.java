package com.lanrenor.server.voiceElement.dialogFlow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.util.VoiceElementUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * What the virtual-agent elements share: the masked copy of secure element data and the reading of
 * the Dialogflow CX result the voice browser posts back.
 */
public final class MDialogFlowUtil
{
	private MDialogFlowUtil()
	{
	}

	/**
	 * With secure logging, logs a masked copy (name_secureLogging) of the element data that was
	 * stored unlogged, as the other voice elements do; without it, does nothing.
	 */
	public static void secureLog(String name, boolean secure, VoiceElementData md) throws ElementException
	{
		if (secure)
		{
			// Logged with type 0; the value is the shared mask, never the real data.
			md.setElementData(name + "_secureLogging", VoiceElementUtil.MASK, 0, true);
		}
	}

	/**
	 * Reads the Dialogflow CX query result, bare or under "queryResult" or
	 * "detectIntentResponse.queryResult", with the members the voice browser adds to it
	 * (participantId, eventName, acceptsDtmfInput, customExit). The fulfilment text joins the texts
	 * of the responseMessages; an endInteraction or liveAgentHandoff message ends the session or
	 * hands off to an agent; the first payload message is the custom payload; a text that allows
	 * playback interruption allows barge-in. The transcript is "transcript", else "text"; the
	 * confidence is "match.confidence". Blank input gives an empty result.
	 */
	public static MDialogflowCxResponse parseDialogFlowCxResponse(String json)
	{
		// Blank input or a root that is not an object becomes an empty object, so every read below
		// falls back to its default.
		JsonObject result = object(StringUtils.isBlank(json) ? null : JsonParser.parseString(json));
		// detectIntentResponse is unwrapped first, so that a queryResult nested under it is
		// reached by the next check.
		if (result.has("detectIntentResponse"))
		{
			result = object(result.get("detectIntentResponse"));
		}
		if (result.has("queryResult"))
		{
			result = object(result.get("queryResult"));
		}
		StringBuilder fulfillment = new StringBuilder();
		String payload = null;
		boolean end = false;
		boolean handoff = false;
		boolean bargein = false;
		for (JsonElement item : array(result, "responseMessages"))
		{
			JsonObject message = object(item);
			JsonObject text = object(message.get("text"));
			// Lines join with single spaces, so messages ["Hi"] and ["How", "are you"] give "Hi
			// How are you".
			for (JsonElement line : array(text, "text"))
			{
				fulfillment.append(fulfillment.length() == 0 ? "" : " ").append(line.getAsString());
			}
			// Any one message's flag turns barge-in on, and later messages never turn it off.
			bargein |= "true".equals(string(text, "allowPlaybackInterruption"));
			if (payload == null && message.has("payload"))
			{
				// toString keeps the payload as JSON text.
				payload = message.get("payload").toString();
			}
			end |= message.has("endInteraction");
			handoff |= message.has("liveAgentHandoff");
		}
		String transcript = string(result, "transcript");
		// A confidence that is not numeric makes Float.valueOf throw NumberFormatException.
		String confidence = string(object(result.get("match")), "confidence");
		return MDialogflowCxResponse.builder().json(json).fulfillmentText(fulfillment.toString()).isEndOfSession(end)
			.isLiveAgenthandOff(handoff).isAccetpsDtmfInput("true".equals(string(result, "acceptsDtmfInput")))
			.participantId(string(result, "participantId")).allowPlaybackInterruption(bargein)
			.transcript(transcript != null ? transcript : string(result, "text"))
			.confidence(confidence == null ? null : Float.valueOf(confidence)).customPayload(payload)
			.eventName(string(result, "eventName")).isCustomExit("true".equals(string(result, "customExit"))).build();
	}

	/**
	 * The element as an object; anything else gives an empty object.
	 */
	private static JsonObject object(JsonElement element)
	{
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
	}

	/**
	 * The member as an array; an absent member or another kind gives an empty array.
	 */
	private static JsonArray array(JsonObject object, String name)
	{
		JsonElement element = object.get(name);
		return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
	}

	/**
	 * The member's text when it is a string, number or boolean; otherwise null.
	 */
	private static String string(JsonObject object, String name)
	{
		JsonElement element = object.get(name);
		// getAsString gives "true" for a JSON boolean, so a flag matches whether it is sent as a
		// boolean or as a string.
		return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
	}
}
