/*
 * Opens Info from the week view's drawer and checks the version line and the contact line it
 * shows.
 */
package com.selteren.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selteren.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Info, opened from the week view's drawer, shows the app's version and the contact address.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoJobTest {

	@Test
	public void infoFromTheDrawerShowsVersionAndContact() {
		WeekView week = Robolectric.buildActivity(WeekView.class).setup().get();
		week.findViewById(R.id.tv_info).performClick();
		// The drawer entry acts after a delay, so the main looper runs 300 ms before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent toInfo = shadowOf(week).getNextStartedActivity();

		Info info = Robolectric.buildActivity(Info.class, toInfo).setup().get();
		assertEquals("Version 1.0 (1)", ((TextView) info.findViewById(R.id.tv_version)).getText().toString());
		// The contact text is compared with the Constants.EMAIL value itself.
		assertEquals(Constants.EMAIL, ((TextView) info.findViewById(R.id.tv_contact)).getText().toString());
	}
}
