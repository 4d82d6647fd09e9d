package com.lanrenor.server.voiceElement.wxm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanrenor.server.wxm.Question;
import com.lanrenor.server.wxm.Questionnaire;
import com.lanrenor.server.wxm.WxmService;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The rules the survey element rests on: which question is asked next, and how prefills are
 * answered.
 */
class MwXmUtilTest
{
	private static Questionnaire survey(String responses)
	{
		return new Gson().fromJson("{\"responses\":" + responses + "}", Questionnaire.class);
	}

	@Test
	void theNextQuestionIsTheFirstUnansweredOneThatIsNoPrefillAndTheServiceCountsTheSame()
	{
		Questionnaire survey = survey("[{\"prefill\":true},{\"numberInput\":3},{\"textInput\":\" \"},{}]");
		// blank text is no answer
		assertSame(survey.getResponses().get(2), MwXmUtil.getUnansweredQuestion(survey));
		assertEquals(2, WxmService.getUnansCount(survey));

		survey.getResponses().get(2).setTextInput("fine");
		survey.getResponses().get(3).setNumberInput(0);
		// the unanswered prefill is not asked
		assertNull(MwXmUtil.getUnansweredQuestion(survey));
		assertEquals(0, WxmService.getUnansCount(survey));
	}

	@Test
	void piiPrefillsAreHashedAndEmptyPrefillsAreDiscarded() throws Exception
	{
		Questionnaire survey = survey("[{\"prefill\":true,\"piiEnabled\":true,\"questionTags\":[\"cc_AgentId\"]},"
				+ "{\"prefill\":true,\"questionTags\":[\"cc_QueueId\"]},{\"prefill\":true,\"questionTags\":[\"cc_TeamId\"]},{}]");
		MwXmUtil.populatePrefillTag(survey, "cc_AgentId", "1001", "SHA384");
		MwXmUtil.populatePrefillTag(survey, "cc_QueueId", "20", "SHA384");
		MwXmUtil.populatePrefillTag(survey, "cc_TeamId", null, "SHA384");
		MwXmUtil.discardEmptyPrefills(survey);

		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-384").digest("1001".getBytes(StandardCharsets.UTF_8)));
		// the question to ask stays
		assertEquals(List.of("sha384:" + hash, "20", "-"),
				survey.getResponses().stream().map(Question::getTextInput).map(t -> t == null ? "-" : t).collect(Collectors.toList()));
	}
}
