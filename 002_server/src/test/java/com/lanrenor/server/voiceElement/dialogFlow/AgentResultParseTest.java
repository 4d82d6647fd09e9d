/*
 * Three readers are tested here: MDialogFlow.parseDialogueFlowResponse for ES query results,
 * MDialogFlowUtil.parseDialogFlowCxResponse for CX, and InferInsightParseUtil for NLU results.
 * Each JSON string is read and then checked through the getters of the result.
 */
package com.lanrenor.server.voiceElement.dialogFlow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrenor.server.voiceElement.nlu.InferInsightParseUtil;
import com.lanrenor.server.voiceElement.nlu.InferInsightResponse;

import org.junit.jupiter.api.Test;

/**
 * The reading of the agent results that the voice browser posts back.
 */
class AgentResultParseTest
{
	private static final String QUERY_RESULT = "{\"queryText\":\"small\",\"intent\":{\"displayName\":\"size\"},\"allRequiredParamsPresent\":true,"
		+ "\"intentDetectionConfidence\":0.5,\"participantId\":\"p-1\"}";

	@Test
	void esReadsTheWrappedAndTheBareQueryResultAndABlankOneAsEmpty() throws Exception
	{
		// The same query result, once wrapped in detectIntentResponse and once bare, must give the
		// same fields.
		for (String json : new String[] { "{\"detectIntentResponse\":{\"queryResult\":" + QUERY_RESULT + "}}", QUERY_RESULT })
		{
			MDialogueFlowResponse response = new MDialogFlow().parseDialogueFlowResponse(json, null);
			// The JSON is the failure message, so a failure shows which form broke.
			assertEquals("size", response.getIntent(), json);
			assertEquals("small", response.getQueryText());
			// 0.5 is exact in float, so the float comparison holds.
			assertEquals(0.5f, response.getConfidence());
			assertEquals("p-1", response.getParticipantId());
			// Complete because allRequiredParamsPresent is true.
			assertTrue(response.isComplete());
		}
		// only completeNBestStr came back
		assertNull(new MDialogFlow().parseDialogueFlowResponse(null, null).getIntent());
	}

	@Test
	void cxReadsTheResponseMessagesAndTheBrowsersMembers()
	{
		// There is no "transcript" member, so the transcript falls back to "text"; there is no
		// endInteraction message, so the session does not end.
		MDialogflowCxResponse response = MDialogFlowUtil.parseDialogFlowCxResponse("{\"detectIntentResponse\":{\"queryResult\":{"
			+ "\"text\":\"agent please\",\"match\":{\"confidence\":0.8},\"participantId\":\"p-2\",\"eventName\":\"transfer\","
			+ "\"acceptsDtmfInput\":true,\"customExit\":true,\"responseMessages\":[{\"text\":{\"text\":[\"One\",\"moment.\"],"
			+ "\"allowPlaybackInterruption\":true}},{\"payload\":{\"queue\":\"sales\"}},{\"liveAgentHandoff\":{}}]}}}");
		// The two text lines are joined with one space.
		assertEquals("One moment.", response.getFulfillmentText());
		assertEquals("agent please", response.getTranscript());
		// The confidence is read as the string "0.8" and passed through Float.valueOf, which gives
		// the same float as the literal 0.8f.
		assertEquals(0.8f, response.getConfidence());
		assertEquals("p-2", response.getParticipantId());
		assertEquals("transfer", response.getEventName());
		assertEquals("{\"queue\":\"sales\"}", response.getCustomPayload());
		assertTrue(response.isLiveAgenthandOff() && response.isAllowPlaybackInterruption() && response.isAccetpsDtmfInput()
			&& response.isCustomExit());
		assertFalse(response.isEndOfSession());

		// Null input reads as an empty object: an empty fulfilment text, no confidence, and false
		// flags.
		MDialogflowCxResponse blank = MDialogFlowUtil.parseDialogFlowCxResponse(null);
		assertEquals("", blank.getFulfillmentText());
		assertNull(blank.getConfidence());
		assertFalse(blank.isEndOfSession());
	}

	@Test
	void nluReadsABlankResultAsNoErrorAndANullIntentAsNoIntent()
	{
		// A blank result reads as error code 0.
		assertEquals(0, InferInsightParseUtil.parseInferInsightResponse("").getErrorCode());
		InferInsightResponse noIntent = InferInsightParseUtil.parseInferInsightResponse(
			"{\"errorCode\":0,\"virtualAgentResult\":{\"nlu\":{\"inputText\":\"hello\",\"intent\":null}}}");
		assertEquals("hello", noIntent.getQueryText());
		assertNull(noIntent.getIntent());
	}
}
