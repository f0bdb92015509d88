/*
 * Runs the screens that reach the server, LoadingQuestionActivity, LoadingResultActivity and
 * ResultActivity, against an AbieServer that serves the stubs folder. The server listens on the
 * port named by the http.proxyPort system property. waitFor awaits work on other threads and keeps
 * idling the main looper, so results posted back get handled. completeDownloads finishes downloads
 * by broadcasting completion for each request the app enqueued. LegacyStorageRequest lets those
 * requests target the app's public folder.
 */
package com.beltevo.iphone;

import static org.junit.Assert.*;
import static com.beltevo.iphone.TestQuestions.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import abie.AbieServer;

/** The jobs that talk to the server, with the stand-in in stubs/ behind the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyStorageRequest.class)
public class ServerJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Only tests that need replies start it. Tests that leave it null see the network request
	 * fail.
	 */
	private AbieServer server;

	@Before
	public void clear() {
		TestQuestions.clearAll();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private void startServer() throws Exception {
		server = new AbieServer(Paths.get("stubs"));
		// The port comes from the JVM's proxy setting, so requests the app sends through that
		// proxy reach this server.
		server.start(Integer.getInteger("http.proxyPort"));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 400 times at 25 ms, about ten seconds in all, then fails if the condition
		// still does not hold.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// Builds the new screen from the intent the previous screen started, so it sees whatever
		// extras that screen passed.
		return Robolectric.buildActivity(type, TestQuestions.started(from, type)).setup().get();
	}

	private static boolean animates(Activity activity) {
		return ((AnimationDrawable) activity.findViewById(R.id.imageViewLoadBear).getBackground()).isRunning();
	}

	/** Registers a child with the stand-in and answers its first three questions right. */
	private void registerAndAnswer() throws Exception {
		// Posts the child's name straight to the question URL, then parses the reply as
		// LoadingQuestionActivity would. This leaves a registered child on the server without
		// running the screens.
		HttpURLConnection post = (HttpURLConnection) new URL(ABIEConstant.URL_BASE + ABIEConstant.URL_REQUEST_QUESTION).openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write("children.child_name=Lily".getBytes());
		assertEquals(0, Utils.parseQuestion(app, new String(post.getInputStream().readAllBytes())));
		// Three right answers; the tests that use this expect level A from them.
		for (int i = 0; i < 3; i++) {
			QuestionList.getInstance().getNextQuestion();
			QuestionList.getInstance().setQuestionResult(true);
		}
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/** The system's part: each enqueued download completes. */
	private void completeDownloads() {
		int count = downloads().getRequestCount();
		// Download ids need not be contiguous, so ids are tried from 0 until as many existing
		// requests as were counted have been completed. Idling after each broadcast lets the app's
		// receiver handle it before the next one.
		for (long id = 0, done = 0; done < count; id++) {
			if (downloads().getRequest(id) != null) {
				app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
				shadowOf(Looper.getMainLooper()).idle();
				done++;
			}
		}
	}

	private static void fillDetails() {
		UserInfo info = UserInfo.getInstance();
		info.setUserName("Lily");
		info.setUserPhone("13800000000");
		info.setUserEmail("mum@example.com");
		// Birth year and month are stored as the text the form shows, with the month zero-padded.
		info.setUserBirthYear("2012");
		info.setUserBirthMonth("03");
	}

	@Test
	public void loadingPostsDetailsDownloadsVoicesThenOpensTheFirstQuestion() throws Exception {
		startServer();
		fillDetails();
		// A voice file already on disk is not downloaded again, so only three downloads are
		// expected.
		File kept = new File(Environment.getExternalStorageDirectory(), "ABIE/file/apple.wav");
		kept.getParentFile().mkdirs();
		assertTrue(kept.createNewFile() || kept.isFile());
		LoadingQuestionActivity loading = Robolectric.buildActivity(LoadingQuestionActivity.class).setup().get();
		assertTrue(animates(loading));

		waitFor(() -> UserInfo.getInstance().getUserID() != null);
		assertEquals("13800000000", server.child(UserInfo.getInstance().getUserID()).get("children.parent_phone"));
		// The birthday is sent in seconds. The text month "03" becomes zero-based month 2 on day
		// 1, and the milliseconds are divided by 1000.
		assertEquals(String.valueOf(new GregorianCalendar(2012, 2, 1).getTimeInMillis() / 1000),
				server.child(UserInfo.getInstance().getUserID()).get("birthday"));
		assertEquals(3, downloads().getRequestCount());
		// Ids 0 to 3 are checked because one id may be absent. Each present request must fetch
		// from the server's q folder, and none may fetch the file kept on disk.
		for (long id = 0; id < 4; id++) {
			DownloadManager.Request request = downloads().getRequest(id);
			if (request != null) {
				String url = shadowOf(request).getUri().toString();
				assertTrue(url, url.startsWith("http://203.0.113.10:8082/ABIE/files/q/") && !url.endsWith("apple.wav"));
			}
		}
		// The first question opens only after every download has finished.
		assertNull(shadowOf(loading).getNextStartedActivity());
		completeDownloads();
		TestQuestions.started(loading, TypeChooseActivity.class);
	}

	@Test
	public void noServerShowsNetworkErrorAndOkGoesBackToTheForm() throws Exception {
		// No server is started, so the request fails and the network error dialog appears. Its OK
		// returns to the form.
		fillDetails();
		LoadingQuestionActivity loading = Robolectric.buildActivity(LoadingQuestionActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_network_err),
				text(dialog.getWindow().getDecorView(), R.id.textViewMsg));
		dialog.getWindow().findViewById(R.id.btn_ok).performClick();
		TestQuestions.started(loading, UserinfoActivity.class);
	}

	@Test
	public void refusedOrEmptyAnswerSaysSoUntilOk() throws Exception {
		startServer();
		fillDetails();
		// An empty name gets a reply with no usable questions, so the no-question message shows.
		UserInfo.getInstance().setUserName("");
		LoadingQuestionActivity loading = Robolectric.buildActivity(LoadingQuestionActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(app.getString(R.string.msg_question_null),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textViewMsg));
		// A download-complete broadcast with no id does not move the screen on while the message
		// is up.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loading.isFinishing());
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_ok).performClick();
		TestQuestions.started(loading, UserinfoActivity.class);
	}

	@Test
	public void resultShowsPostsAndPicturesTheLevelAndRetryKeepsTheChild() throws Exception {
		startServer();
		registerAndAnswer();
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class).setup().get();
		// ResultActivity posts the level for child 1 and loads the level's first picture, whose
		// URL ends in the course folder.
		assertEquals("A", text(result.getWindow().getDecorView(), R.id.textViewLevel));
		waitFor(() -> ((ImageView) result.findViewById(R.id.imageViewLevel)).getDrawable() != null);
		assertEquals("A", server.child("1").get("level"));
		assertTrue(ResultInfo.getInstance().getImages().get(0).endsWith("/course/a1.png"));

		// Retry keeps the child's ID but empties the question list, so the next load reuses the
		// same child.
		result.findViewById(R.id.buttonRetry).performClick();
		TestQuestions.started(result, LoadingQuestionActivity.class);
		assertEquals("1", UserInfo.getInstance().getUserID());
		assertEquals(0, QuestionList.getInstance().getTotalCount());
	}

	@Test
	public void resultCallsOnlyWhenGrantedOpensTheLinkAndExitForgetsTheChild() throws Exception {
		TestQuestions.load(app, TestQuestions.judge("A", "0", "j.mp3", "j.png"));
		QuestionList.getInstance().getNextQuestion();
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class).setup().get();
		// Without CALL_PHONE granted the tap starts nothing. Once it is granted, the tap dials the
		// number from the string resource.
		result.findViewById(R.id.imageViewPhone).performClick();
		assertNull(shadowOf(result).getNextStartedActivity());
		shadowOf(result).grantPermissions(Manifest.permission.CALL_PHONE);
		result.findViewById(R.id.imageViewPhone).performClick();
		Intent call = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + app.getString(R.string.result_phone), call.getDataString());

		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		String link = "http://" + app.getString(R.string.result_link);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
		result.findViewById(R.id.textViewLink).performClick();
		assertEquals(link, shadowOf(result).getNextStartedActivity().getDataString());

		// Exit goes back to the form and forgets the child's ID.
		result.findViewById(R.id.buttonExit).performClick();
		TestQuestions.started(result, UserinfoActivity.class);
		assertNull(UserInfo.getInstance().getUserID());
	}

	@Test
	public void loadingResultPostsTheLevelAndOpensTheResult() throws Exception {
		startServer();
		registerAndAnswer();
		// Posts the level from the answered questions, then finishes after starting
		// ResultActivity.
		LoadingResultActivity loading = Robolectric.buildActivity(LoadingResultActivity.class,
				new Intent(app, LoadingResultActivity.class)).setup().get();
		assertTrue(animates(loading));
		waitFor(loading::isFinishing);
		assertEquals("A", server.child("1").get("level"));
		TestQuestions.started(loading, ResultActivity.class);
	}

	@Test
	public void loadingResultWithoutServerSaysSoAndOkCloses() throws Exception {
		// Taking one question gives the screen a level to post. With no server the post fails and
		// an alert shows the network error, and its positive button finishes the screen.
		TestQuestions.load(app, TestQuestions.judge("A", "0", "j.mp3", "j.png"));
		QuestionList.getInstance().getNextQuestion();
		LoadingResultActivity loading = Robolectric.buildActivity(LoadingResultActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_network_err), text(dialog.getWindow().getDecorView(), android.R.id.message));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(loading::isFinishing);
	}

	/** Opens the next question, waits for its picture, picks an answer and goes on. */
	private Activity answer(Activity previous, Class<? extends Activity> type, int picture, int pick) throws Exception {
		Activity question = open(previous, type);
		// Pictures load on another thread, so the pick waits until the named view has a drawable.
		waitFor(() -> ((ImageView) question.findViewById(picture)).getDrawable() != null);
		question.findViewById(pick).performClick();
		question.findViewById(R.id.buttonNext).performClick();
		return question;
	}

	/** How the app starts here: from the launcher, through every question, to the result. */
	@Test
	public void wholeTestFromTheLauncherToTheResult() throws Exception {
		startServer();
		// Starts from the launcher intent, fills in the form and follows each screen's started
		// intent.
		UserinfoActivity form = UserinfoActivityTest.launch();
		((EditText) form.findViewById(R.id.editTextName)).setText("Lily");
		((EditText) form.findViewById(R.id.editTextPhone)).setText("13800000000");
		((EditText) form.findViewById(R.id.editTextEmail)).setText("mum@example.com");
		form.findViewById(R.id.buttonStart).performClick();
		LoadingQuestionActivity loading = open(form, LoadingQuestionActivity.class);
		waitFor(() -> UserInfo.getInstance().getUserID() != null);
		// Sounds can be registered only now, after the server's questions have been parsed into
		// QuestionList.
		TestQuestions.registerSounds(app);
		completeDownloads();

		// The four picks cover both question types, and the last answer leads on to the result
		// screen.
		Activity question = answer(loading, TypeChooseActivity.class, R.id.imageViewContent03, R.id.imageViewContent02);
		question = answer(question, TypeYNActivity.class, R.id.imageViewContent, R.id.radioButtonRight);
		question = answer(question, TypeChooseActivity.class, R.id.imageViewContent02, R.id.imageViewContent01);
		question = answer(question, TypeYNActivity.class, R.id.imageViewContent, R.id.radioButtonWrong);
		ResultActivity result = open(question, ResultActivity.class);
		assertEquals("A", text(result.getWindow().getDecorView(), R.id.textViewLevel));
		waitFor(() -> ((ImageView) result.findViewById(R.id.imageViewLevel)).getDrawable() != null);
		assertEquals("A", server.child("1").get("level"));
	}
}
