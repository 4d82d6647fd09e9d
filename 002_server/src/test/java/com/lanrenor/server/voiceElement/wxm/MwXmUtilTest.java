package com.lanrenor.server.voiceElement.wxm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanrenor.server.wxm.Questionnaire;
import com.lanrenor.server.wxm.WxmService;
import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

/**
 * The rule the survey element rests on: which question is asked next.
 */
class MwXmUtilTest
{
	private static Questionnaire survey(String responses)
	{
		// Wraps the array as the responses member, so each test writes only the answers.
		return new Gson().fromJson("{\"responses\":" + responses + "}", Questionnaire.class);
	}

	@Test
	void theNextQuestionIsTheFirstUnansweredOneThatIsNoPrefillAndTheServiceCountsTheSame()
	{
		// Index 2 is the first unanswered question that is no prefill. Indexes 2 and 3 count as
		// unanswered; the prefill at 0 does not.
		Questionnaire survey = survey("[{\"prefill\":true},{\"numberInput\":3},{\"textInput\":\" \"},{}]");
		// blank text is no answer
		assertSame(survey.getResponses().get(2), MwXmUtil.getUnansweredQuestion(survey));
		assertEquals(2, WxmService.getUnansCount(survey));

		survey.getResponses().get(2).setTextInput("fine");
		// A number input of 0 counts as an answer, so no question is left to ask.
		survey.getResponses().get(3).setNumberInput(0);
		// the unanswered prefill is not asked
		assertNull(MwXmUtil.getUnansweredQuestion(survey));
		assertEquals(0, WxmService.getUnansCount(survey));
	}
}
