/*
 * Builds question JSON in the shape the server sends and feeds it through Utils.parseQuestion, so
 * tests start from the QuestionList state the loading screen produces. registerSounds gives
 * Robolectric's media player a duration for the app's raw sounds and for each loaded question's
 * voice, so playback runs and completes under the looper. It reads the list, so the questions must
 * be loaded first for their voices to be covered.
 */
package com.beltevo.iphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Builds answers shaped like the server's, and does the media system's part for the app's sounds. */
final class TestQuestions {

	/**
	 * Every registered sound gets this duration, and tests idle this long to let one finish.
	 */
	static final int SOUND_MS = 500;

	static JSONObject choose(String level, String answer, String voice, String... items) throws JSONException {
		JSONObject content = new JSONObject().put("content", "Which one is it?").put("voice", voice)
				.put("itemsImg", new JSONArray(java.util.Arrays.asList(items)));
		return question(level, answer, "choose", content);
	}

	static JSONObject judge(String level, String answer, String voice, String img) throws JSONException {
		JSONObject content = new JSONObject().put("content", "Is it right?").put("voice", voice).put("img", img);
		return question(level, answer, "judge", content);
	}

	private static JSONObject question(String level, String answer, String type, JSONObject content) throws JSONException {
		// TEST_CONTENT holds the content object as a string, not as nested JSON. ATTACHMENT_PATH,
		// "/" plus the level, names the folder the files are fetched from.
		return new JSONObject().put("ATTACHMENT_PATH", "/" + level).put("COURSE_LEVEL", level)
				.put("TEST_ANSWER", answer).put("TYPE", type).put("TEST_CONTENT", content.toString());
	}

	/** Hands the questions to the app as LoadingQuestionActivity does with the server's answer. */
	static void load(Context context, JSONObject... questions) throws JSONException {
		// childId "7" becomes the user ID. A result other than 0 throws instead of leaving an
		// empty list.
		JSONObject answer = new JSONObject().put("result", "0").put("childId", "7")
				.put("question", new JSONArray(java.util.Arrays.asList(questions)));
		if (Utils.parseQuestion(context, answer.toString()) != 0) {
			throw new IllegalStateException("not parsed");
		}
		registerSounds(context);
	}

	/** Media info for the app's raw sounds and for each question's voice file. */
	static void registerSounds(Context context) {
		for (int id : new int[] {R.raw.alarm, R.raw.timeover, R.raw.listenandchoose, R.raw.rightorwrong}) {
			// Raw sounds are addressed by the android.resource URI built from the app's package
			// and the resource id.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
					new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
		}
		for (Question q : QuestionList.getInstance().getAllQuestions()) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(q.mContentVoice)),
					new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
		}
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Checks that from started the screen of the given type, and returns the intent. */
	static Intent started(Activity from, Class<?> type) {
		// getNextStartedActivity takes the intent off the queue, so each started screen can be
		// checked once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Resets the three singletons the app shares between screens.
	 */
	static void clearAll() {
		UserInfo.clearInstance();
		QuestionList.clearInstance();
		ResultInfo.clearInstance();
	}
}
