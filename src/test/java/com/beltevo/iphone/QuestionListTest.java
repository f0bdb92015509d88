/*
 * Checks how QuestionList steps through questions and picks the level it reports, and how
 * Utils.parseQuestion and Utils.parseResult read the server's replies into the shared singletons.
 * Each test starts from cleared singletons and loads judge questions through levels. It then walks
 * them with answer, which calls hasNextQuestion, getNextQuestion and setQuestionResult in that
 * order for each question.
 */
package com.beltevo.iphone;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QuestionListTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void clear() {
		// QuestionList, UserInfo and ResultInfo are singletons, so without this one test's
		// questions, user and level would carry into the next test.
		TestQuestions.clearAll();
	}

	/**
	 * Each level string becomes one judge question with answer "0" and voice v0.mp3, v1.mp3 and so
	 * on, in argument order, so the list's runs of levels follow the arguments.
	 */
	private void levels(String... levels) throws Exception {
		JSONObject[] questions = new JSONObject[levels.length];
		for (int i = 0; i < levels.length; i++) {
			questions[i] = TestQuestions.judge(levels[i], "0", "v" + i + ".mp3", "p.png");
		}
		TestQuestions.load(app, questions);
	}

	/**
	 * A question must remain before each one is taken, so answering more questions than the list
	 * holds fails at this assertion.
	 */
	private void answer(boolean... results) {
		for (boolean result : results) {
			assertNotNull(QuestionList.getInstance().hasNextQuestion());
			QuestionList.getInstance().getNextQuestion();
			QuestionList.getInstance().setQuestionResult(result);
		}
	}

	@Test
	public void fiveWrongEndTheTestButANewLevelRestartsTheCount() throws Exception {
		// Four wrong answers in A are followed by one wrong in B, and the test goes on because the
		// count restarts at B. Four more wrong answers make five in B and end it, reporting B,
		// with getCurIndex at 8 after nine answers.
		levels("A", "A", "A", "A", "B", "B", "B", "B", "B", "C");
		answer(false, false, false, false);
		answer(false);
		assertEquals("judge", QuestionList.getInstance().hasNextQuestion());
		answer(false, false, false, false);
		assertNull(QuestionList.getInstance().hasNextQuestion());
		assertEquals("B", QuestionList.getInstance().getResultLevel());
		assertEquals(8, QuestionList.getInstance().getCurIndex());
	}

	@Test
	public void levelReachedIsTheFinishedOneUntilSixRight() throws Exception {
		// Two right answers in A report A. Two right and one wrong in B still report A, because B
		// has not reached six right.
		levels("A", "A", "B", "B", "B", "B", "B", "B");
		answer(true, true);
		assertEquals("A", QuestionList.getInstance().getResultLevel());
		answer(true, true, false);
		assertEquals("A", QuestionList.getInstance().getResultLevel());

		// clearInstance lets a fresh list load. Right then wrong in A still reports A, and once
		// all six are answered both hasNextQuestion and getNextQuestion return null.
		QuestionList.clearInstance();
		levels("A", "A", "A", "A", "A", "A");
		answer(true, false);
		assertEquals("A", QuestionList.getInstance().getResultLevel());
		answer(true, true, true, true);
		assertNull(QuestionList.getInstance().hasNextQuestion());
		assertNull(QuestionList.getInstance().getNextQuestion());
		assertEquals("A", QuestionList.getInstance().getResultLevel());
	}

	@Test
	public void sixRightInALevelReportsThatLevel() throws Exception {
		// The first right answer covers the only A question. Five right answers in B keep A as the
		// level, and the sixth right answer in B makes B the reported level.
		levels("A", "B", "B", "B", "B", "B", "B");
		answer(true, true, true, true, true, true);
		assertEquals("A", QuestionList.getInstance().getResultLevel());
		answer(true);
		assertEquals("B", QuestionList.getInstance().getResultLevel());
	}

	@Test
	public void parseQuestionBuildsServerAndLocalPathsAndRefusesAFailedAnswer() throws Exception {
		TestQuestions.load(app, TestQuestions.choose("A", "2", "c1.mp3", "a.png", "b.png"));
		Question q = QuestionList.getInstance().getAllQuestions().get(0);
		// The question's ATTACHMENT_PATH, here "/A", is joined to the files base to give the
		// folder that the voice URL and each picture URL share. The local voice path sits under
		// ABIE/file on external storage instead.
		String files = "http://203.0.113.10:8082/ABIE/files/A/";
		assertEquals(files + "c1.mp3", q.mContentVoiceUrl);
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/ABIE/file/c1.mp3", q.mContentVoice);
		assertEquals(Arrays.asList(files + "a.png", files + "b.png"), q.mContentImageItems);
		assertEquals("7", UserInfo.getInstance().getUserID());

		// A reply whose result is not "0" returns -1. The user ID 7 and the one question from the
		// earlier reply stay in place.
		assertEquals(-1, Utils.parseQuestion(app, "{\"result\":\"1\",\"childId\":\"8\",\"question\":[]}"));
		assertEquals("7", UserInfo.getInstance().getUserID());
		assertEquals(1, QuestionList.getInstance().getTotalCount());
	}

	@Test
	public void parseResultKeepsTheLevelAndEveryPicture() {
		// A failed result leaves the level unset. A good result fills the level and splits
		// IMG_NAME at commas into one URL per picture under ATTACHMENT_PATH. A good result that
		// lacks those fields still returns -1.
		assertEquals(-1, Utils.parseResult(app, "{\"result\":\"1\"}"));
		assertNull(ResultInfo.getInstance().getLevel());
		assertEquals(0, Utils.parseResult(app,
				"{\"result\":\"0\",\"COURSE_ID\":\"B\",\"ATTACHMENT_PATH\":\"/course/B\",\"IMG_NAME\":\"a.png,b.png\"}"));
		assertEquals("B", ResultInfo.getInstance().getLevel());
		assertEquals(Arrays.asList("http://203.0.113.10:8082/ABIE/files/course/B/a.png",
				"http://203.0.113.10:8082/ABIE/files/course/B/b.png"), ResultInfo.getInstance().getImages());
		assertEquals(-1, Utils.parseResult(app, "{\"result\":\"0\",\"COURSE_ID\":\"C\"}"));
	}
}
