/*
 * Checks the details form that the launcher opens: when Start is enabled, and which phone and
 * email values it refuses. It also checks that good values go to UserInfo and
 * LoadingQuestionActivity, and how the birth date picker reads and writes the shown year and
 * month. Each test clears UserInfo and launches a fresh form.
 */
package com.beltevo.iphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UserinfoActivityTest {

	private UserinfoActivity activity;

	@Before
	public void openFromLauncher() {
		// The form fills itself from UserInfo, so leftover details would prefill the fields.
		UserInfo.clearInstance();
		activity = launch();
	}

	static UserinfoActivity launch() {
		// Uses the package's launch intent, so the cast also checks that the manifest's launcher
		// activity is UserinfoActivity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.beltevo.iphone");
		return (UserinfoActivity) Robolectric.buildActivity(UserinfoActivity.class, launch).setup().get();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return TestQuestions.text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void launcherOpensFormUnderMyApplication() {
		assertTrue(activity.getApplication() instanceof MyApplication);
		assertEquals("", text(R.id.editTextName));
	}

	@Test
	public void startNeedsNamePhoneAndEmail() {
		Button start = (Button) activity.findViewById(R.id.buttonStart);
		// Start is enabled only when name, phone and email are all non-empty, and is disabled
		// again when one is emptied.
		assertFalse(start.isEnabled());
		type(R.id.editTextName, "Lily");
		type(R.id.editTextPhone, "13800000000");
		assertFalse(start.isEnabled());
		type(R.id.editTextEmail, "mum@example.com");
		assertTrue(start.isEnabled());
		type(R.id.editTextName, "");
		assertFalse(start.isEnabled());
	}

	@Test
	public void badPhoneOrEmailShowsMessageAndStays() {
		type(R.id.editTextName, "Lily");
		type(R.id.editTextEmail, "mum@example.com");
		// Ten digits, and eleven digits not starting with 1, are both refused with the phone
		// message. An email without @ gets the email message. In each case nothing starts and the
		// form stays open.
		for (String phone : new String[] {"1380000000", "23800000000"}) {
			type(R.id.editTextPhone, phone);
			activity.findViewById(R.id.buttonStart).performClick();
			assertEquals(activity.getString(R.string.msg_invalid_phone), text(R.id.textViewMsg));
		}
		type(R.id.editTextPhone, "13800000000");
		type(R.id.editTextEmail, "mum.example.com");
		activity.findViewById(R.id.buttonStart).performClick();
		assertEquals(activity.getString(R.string.msg_invalid_email), text(R.id.textViewMsg));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void goodDetailsGoToLoadingAndComeBackFilledIn() {
		type(R.id.editTextName, "Lily");
		type(R.id.editTextPhone, "13800000000");
		type(R.id.editTextEmail, "mum@example.com");
		activity.findViewById(R.id.buttonStart).performClick();
		TestQuestions.started(activity, LoadingQuestionActivity.class);
		// Start copies the fields and the shown birth year and month into UserInfo.
		UserInfo info = UserInfo.getInstance();
		assertEquals("Lily", info.getUserName());
		assertEquals("13800000000", info.getUserPhone());
		assertEquals("mum@example.com", info.getUserEmail());
		assertEquals(text(R.id.textViewBirthYear), info.getUserBirthYear());
		assertEquals(text(R.id.textViewBirthMonth), info.getUserBirthMonth());

		// A new form prefilled from UserInfo has Start enabled at once.
		activity = launch();
		assertEquals("Lily", text(R.id.editTextName));
		assertEquals("13800000000", text(R.id.editTextPhone));
		assertEquals("mum@example.com", text(R.id.editTextEmail));
		assertTrue(activity.findViewById(R.id.buttonStart).isEnabled());
	}

	@Test
	public void birthDatePickerOpensAtShownDateAndWritesPick() {
		activity.findViewById(R.id.imageViewBirthYear).performClick();
		MyDatePickerDialog dialog = (MyDatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		DatePicker picker = dialog.getDatePicker();
		assertEquals(Integer.parseInt(text(R.id.textViewBirthYear)), picker.getYear());
		// The label month is 1-based while DatePicker months are 0-based, hence the minus one. The
		// picker allows years from 2000 up to the present.
		assertEquals(Integer.parseInt(text(R.id.textViewBirthMonth)) - 1, picker.getMonth());
		Calendar min = Calendar.getInstance();
		min.setTimeInMillis(picker.getMinDate());
		assertEquals(2000, min.get(Calendar.YEAR));
		assertTrue(picker.getMaxDate() <= System.currentTimeMillis());

		// Month index 2 is written back as "03", one-based and zero-padded.
		dialog.updateDate(2012, 2, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2012", text(R.id.textViewBirthYear));
		assertEquals("03", text(R.id.textViewBirthMonth));
	}
}
