/*
 * Drives the two question screens, TypeChooseActivity and TypeYNActivity, both BaseTypeActivity
 * subclasses, through sound playback, picking an answer, the countdown clock and the submit
 * dialog. open builds a screen and cancels its timer. After that, tick alone advances the clock by
 * sending the handler the 1000 message. Results are read back from the ABIE-LOG lines the screens
 * write, and the next screen is read from the intent each one starts.
 */
package com.beltevo.iphone;

import static org.junit.Assert.*;
import static com.beltevo.iphone.TestQuestions.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuestionScreensTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void clear() {
		TestQuestions.clearAll();
	}

	/**
	 * Runs everything queued on the main looper, which is how posted clicks, handler messages and
	 * media callbacks take effect in these tests.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a question screen; the test then drives its clock itself. */
	private static <T extends BaseTypeActivity> T open(Class<T> type) {
		T activity = Robolectric.buildActivity(type).setup().get();
		// Stopping the screen's own timer leaves tick as the test's way of moving the clock.
		activity.mTimer.cancel();
		idle();
		return activity;
	}

	/** One second of the screen's clock, as its timer sends it. */
	private static void tick(BaseTypeActivity activity) {
		activity.mHandler.sendEmptyMessage(1000);
		idle();
	}

	private static String lastRecord() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ABIE-LOG");
		// Walks the log newest first, so after several answers it returns the latest tally.
		// Stripping the prefix leaves text such as right=1, wrong=0.
		for (int i = logs.size() - 1; i >= 0; i--) {
			if (logs.get(i).msg.startsWith("current level right=")) {
				return logs.get(i).msg.substring("current level ".length());
			}
		}
		return null;
	}

	private void assertPlays(BaseTypeActivity activity, DataSource source) {
		assertTrue(shadowOf(activity.mMediaPlayer).isReallyPlaying());
		assertEquals(source, shadowOf(activity.mMediaPlayer).getDataSource());
	}

	private void assertPlaysTitleThenVoice(BaseTypeActivity activity, int title) {
		// The title sound is a raw resource. After SOUND_MS, the duration registerSounds gave it,
		// the player moves on to the question's voice file, whose animation then runs.
		assertEquals(title, shadowOf(activity.mMediaPlayer).getSourceResId());
		assertTrue(activity.mAnimationDrawableTitleSound.isRunning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestQuestions.SOUND_MS));
		assertPlays(activity, DataSource.toDataSource(app, Uri.parse(activity.mQuestion.mContentVoice)));
		assertTrue(activity.mAnimationDrawableContentVoice.isRunning());
	}

	@Test
	public void choosePicturePlaysPicksAndRecords() throws Exception {
		// The choose question's answer "2" matches the second picture. A judge question follows
		// it, so Next must open TypeYNActivity.
		TestQuestions.load(app, TestQuestions.choose("A", "2", "c1.mp3", "a.png", "b.png", "c.png"),
				TestQuestions.judge("A", "0", "j1.mp3", "j.png"));
		TypeChooseActivity activity = open(TypeChooseActivity.class);
		assertEquals("Which one is it?", text(activity.getWindow().getDecorView(), R.id.textViewContent));
		assertPlaysTitleThenVoice(activity, R.raw.listenandchoose);

		// Tapping each speaker icon plays that icon's own sound again.
		activity.findViewById(R.id.imageViewTitleSound).performClick();
		assertEquals(R.raw.listenandchoose, shadowOf(activity.mMediaPlayer).getSourceResId());
		activity.findViewById(R.id.imageViewContentVoice).performClick();
		assertPlays(activity, DataSource.toDataSource(app, Uri.parse(activity.mQuestion.mContentVoice)));

		// Next stays disabled until a picture is picked. Picking a second picture clears the first
		// mark, so only the latest pick is shown as checked.
		assertFalse(activity.findViewById(R.id.buttonNext).isEnabled());
		activity.findViewById(R.id.imageViewContent03).performClick();
		activity.findViewById(R.id.imageViewContent02).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.imageViewContent03Checked).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewContent02Checked).getVisibility());
		assertTrue(activity.findViewById(R.id.buttonNext).isEnabled());

		activity.findViewById(R.id.buttonNext).performClick();
		// Picking picture 02 is recorded as right, and the screen finishes itself after starting
		// the next one.
		assertEquals("right=1, wrong=0", lastRecord());
		TestQuestions.started(activity, TypeYNActivity.class);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rightOrWrongPlaysAndRecordsTheRadioChoice() throws Exception {
		// With answer "0" the Right button counts as correct, and with answer "1" it counts as
		// wrong, so the two taps give one of each.
		TestQuestions.load(app, TestQuestions.judge("A", "0", "j1.mp3", "j.png"),
				TestQuestions.judge("A", "1", "j2.mp3", "k.png"));
		TypeYNActivity activity = open(TypeYNActivity.class);
		assertEquals("Is it right?", text(activity.getWindow().getDecorView(), R.id.textViewContent));
		assertPlaysTitleThenVoice(activity, R.raw.rightorwrong);

		assertFalse(activity.findViewById(R.id.buttonNext).isEnabled());
		activity.findViewById(R.id.radioButtonRight).performClick();
		assertTrue(activity.findViewById(R.id.buttonNext).isEnabled());
		activity.findViewById(R.id.buttonNext).performClick();
		assertEquals("right=1, wrong=0", lastRecord());
		TestQuestions.started(activity, TypeYNActivity.class);

		Uri missing = Uri.parse(QuestionList.getInstance().getAllQuestions().get(1).mContentVoice);
		// Making the second voice file fail to load shows that the failure leaves mMediaPlayer
		// null while the question can still be answered. As the last question, it leads to
		// ResultActivity.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, missing), new IOException("missing"));
		activity = open(TypeYNActivity.class);
		activity.findViewById(R.id.imageViewContentVoice).performClick();
		assertNull(activity.mMediaPlayer);
		activity.findViewById(R.id.radioButtonRight).performClick();
		activity.findViewById(R.id.buttonNext).performClick();
		assertEquals("right=1, wrong=1", lastRecord());
		TestQuestions.started(activity, ResultActivity.class);
	}

	@Test
	public void clockCountsDownWarnsAndEndsTheTest() throws Exception {
		// Two choose questions give the counters 01 and /02 and a progress bar filled only part of
		// the way.
		TestQuestions.load(app, TestQuestions.choose("A", "1", "c1.mp3", "a.png", "b.png"),
				TestQuestions.choose("A", "2", "c2.mp3", "a.png", "b.png"));
		TypeChooseActivity activity = open(TypeChooseActivity.class);
		assertEquals("01", text(activity.getWindow().getDecorView(), R.id.textViewCurCount));
		assertEquals("/02", text(activity.getWindow().getDecorView(), R.id.textViewTotalCount));
		int done = activity.findViewById(R.id.viewCustomProgressBarFg).getLayoutParams().width;
		assertTrue(done > 0 && done < activity.findViewById(R.id.viewCustomProgressBarBg).getMeasuredWidth());

		TextView time = (TextView) activity.findViewById(R.id.textViewCostTime);
		// Ticks until ten seconds remain, which is when the time turns red and the clock animation
		// and the alarm start.
		while (!time.getText().toString().equals("00:10")) {
			tick(activity);
		}
		assertEquals(app.getResources().getColor(android.R.color.holo_red_dark), time.getCurrentTextColor());
		assertTrue(activity.mAnimationDrawableClock.isRunning());
		assertEquals(R.raw.alarm, shadowOf(activity.mMediaPlayerAlarm).getSourceResId());
		assertTrue(shadowOf(activity.mMediaPlayerAlarm).isReallyPlaying());

		// At zero the time-over dialog shows and plays its sound, but no screen starts yet.
		while (!time.getText().toString().equals("00:00")) {
			tick(activity);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.hint_timeover), text(dialog.getWindow().getDecorView(), R.id.textViewMsg));
		assertEquals(R.raw.timeover, shadowOf(activity.mMediaPlayerAlarm).getSourceResId());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Five more seconds pass before the unanswered question is recorded as wrong and
		// ResultActivity starts.
		for (int i = 0; i < 5; i++) {
			tick(activity);
		}
		assertEquals("right=0, wrong=1", lastRecord());
		TestQuestions.started(activity, ResultActivity.class);

		// Closing the dialog afterwards only dismisses it: the record stays and no further screen
		// starts.
		dialog.getWindow().findViewById(R.id.btn_ok).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("right=0, wrong=1", lastRecord());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void submitAsksThenEndsOnYesOnly() throws Exception {
		TestQuestions.load(app, TestQuestions.judge("A", "1", "j1.mp3", "j.png"),
				TestQuestions.judge("A", "1", "j2.mp3", "k.png"));
		TypeYNActivity activity = open(TypeYNActivity.class);
		// No closes the confirmation and leaves the test running. Yes records the question and
		// ends the test at ResultActivity.
		activity.findViewById(R.id.textViewSubmit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.getWindow().findViewById(R.id.btn_submit_no).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.findViewById(R.id.textViewSubmit).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_submit_yes).performClick();
		assertEquals("right=1, wrong=0", lastRecord());
		TestQuestions.started(activity, ResultActivity.class);
		assertTrue(activity.isFinishing());
	}
}
