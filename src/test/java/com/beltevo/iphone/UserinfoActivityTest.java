package com.beltevo.iphone;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserinfoActivityTest {

	@Test
	public void launcherOpensForm() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.beltevo.iphone");
		UserinfoActivity activity = (UserinfoActivity) Robolectric.buildActivity(UserinfoActivity.class, launch).setup().get();
		assertTrue(activity.getApplication() instanceof MyApplication);
		assertFalse(((Button) activity.findViewById(R.id.buttonStart)).isEnabled());
	}
}
