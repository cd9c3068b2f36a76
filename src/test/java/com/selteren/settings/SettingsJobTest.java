/*
 * Drives the Settings screen as a user would and checks what it stores and changes. The first test
 * flips every listed check box, sets every listed spinner, ticks and cancels visible days, answers
 * the ringtone picker and turns muting on. It then leaves Settings, opens a fresh one and compares
 * each control with the choice. It also checks that muting off queues a MuteService stop, that the
 * dark design's unticked box is visible and that the week view now opens the day view. The second
 * test follows the remove-ads box with and without a network; fromDrawer and idle come from
 * FreeDaysJobTest.
 */
package com.selteren.settings;

import static com.selteren.events.FreeDaysJobTest.fromDrawer;
import static com.selteren.events.FreeDaysJobTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.billing.RemoveAds;
import com.selteren.main.DayView;
import com.selteren.main.WeekView;
import com.selteren.service.MuteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings: every control is saved under the key the app reads, so it is shown again after a
 * restart and rules what it names; muting starts and stops its service; removing the ads leads to
 * the purchase, which is not available.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	/**
	 * Each box is clicked once, so after the restart each must show the opposite of its earlier
	 * state.
	 */
	private static final int[] CHECK_BOXES = { R.id.cbLocation, R.id.cbType, R.id.cbPastSubjectsTransparent, R.id.cb24HourFormat,
			R.id.cbDateBesideWeekday, R.id.cbWeekNumbers, R.id.cb_timetable_name, R.id.cbHideEmptyDays, R.id.cbSkipHolidays,
			R.id.cbTimeIntervals, R.id.cbTimeIntervalsHide, R.id.cbTimeIntervalsLeft, R.id.cbNotifications };
	private static final int[] SPINNERS = { R.id.spinnerDesigns, R.id.spinnerFontSize, R.id.spinner_start_view,
			R.id.spinner_week_a_or_b, R.id.spinner_dayofweek, R.id.spinner_notification_alarm_mode };
	/**
	 * Positions for SPINNERS, index for index; the -1 is replaced by the swapped week before use,
	 * so if position 0 is current, 1 is chosen.
	 */
	private final int[] chosen = { 2, 2, 1, -1, 6, 3 };

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void everySettingIsKeptAfterARestartAndRulesTheApp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WeekView weekView = Robolectric.buildActivity(WeekView.class).setup().get();
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, fromDrawer(weekView, R.id.tv_settings)).setup();
		Settings settings = controller.get();

		boolean[] before = new boolean[CHECK_BOXES.length];
		for (int i = 0; i < CHECK_BOXES.length; i++) {
			CheckBox box = (CheckBox) settings.findViewById(CHECK_BOXES[i]);
			before[i] = box.isChecked();
			box.performClick();
		}
		// the current week swapped between A and B
		chosen[3] = 1 - ((Spinner) settings.findViewById(R.id.spinner_week_a_or_b)).getSelectedItemPosition();
		for (int i = 0; i < SPINNERS.length; i++) {
			((Spinner) settings.findViewById(SPINNERS[i])).setSelection(chosen[i]);
		}

		// visible days: saturday ticked in the dialog
		settings.findViewById(R.id.field_visible_days).performClick();
		// Positions count from Monday at 0, so 5 is Saturday and 6, below, Sunday; the positive
		// button keeps Saturday.
		android.app.Dialog days = ShadowDialog.getLatestDialog();
		((AlertDialog) days).getListView().performItemClick(null, 5, 5);
		((AlertDialog) days).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's click handling finish before the next dialog opens.
		idle();
		// sunday ticked, then cancelled
		settings.findViewById(R.id.field_visible_days).performClick();
		// Sunday's tick is dropped by the negative button, so the saved days end at Sat.
		days = ShadowDialog.getLatestDialog();
		((AlertDialog) days).getListView().performItemClick(null, 6, 6);
		((AlertDialog) days).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		// the ringtone picker, answered
		settings.findViewById(R.id.field_notification_alarm_sound).performClick();
		// The sound field starts the ringtone picker for a result; receiveResult answers with OK
		// and a media URI, which must end up under KEY_NOTIFICATION_RINGTONE.
		Intent picker = shadowOf(settings).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

		// muting with vibration, from 5 minutes before to 10 after
		((CheckBox) settings.findViewById(R.id.cbMuting)).performClick();
		// Ticking muting queues a MuteService start without EXTRA_STOP, the extra that marks a
		// stop.
		Intent mute = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MuteService.class.getName(), mute.getComponent().getClassName());
		assertFalse(mute.hasExtra("EXTRA_STOP"));
		((CheckBox) settings.findViewById(R.id.cb_muting_vibrations)).performClick();
		((EditText) settings.findViewById(R.id.mute_before)).setText("5");
		((EditText) settings.findViewById(R.id.mute_after)).setText("10");

		// Back, then the rest of the lifecycle to destroy, before the result code and the stored
		// preferences are read.
		settings.onBackPressed();
		controller.pause().stop().destroy();
		// the design and the first day of the week changed: the week view is asked to restart
		assertEquals(5, shadowOf(settings).getResultCode());
		assertEquals(tone.toString(), app.getSharedPreferences("prefs", 0).getString("KEY_NOTIFICATION_RINGTONE", null));

		// A new Settings instance has only the stored preferences to show.
		Settings again = Robolectric.buildActivity(Settings.class).setup().get();
		for (int i = 0; i < CHECK_BOXES.length; i++) {
			// The resource entry name labels each assertion, so a failure names the control.
			assertEquals(app.getResources().getResourceEntryName(CHECK_BOXES[i]), !before[i], ((CheckBox) again.findViewById(CHECK_BOXES[i])).isChecked());
		}
		for (int i = 0; i < SPINNERS.length; i++) {
			assertEquals(app.getResources().getResourceEntryName(SPINNERS[i]), chosen[i], ((Spinner) again.findViewById(SPINNERS[i])).getSelectedItemPosition());
		}
		assertEquals("Mon, Tue, Wed, Thu, Fri, Sat", ((TextView) again.findViewById(R.id.field_visible_days)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.cbMuting)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_muting_vibrations)).isChecked());
		assertEquals("5", ((EditText) again.findViewById(R.id.mute_before)).getText().toString());
		assertEquals("10", ((EditText) again.findViewById(R.id.mute_after)).getText().toString());

		// muting off stops the service
		((CheckBox) again.findViewById(R.id.cbMuting)).performClick();
		Intent stop = null;
		// Drains the started-service queue to its end, keeping the last start, the one from
		// unticking.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			stop = started;
		}
		assertTrue(stop.hasExtra("EXTRA_STOP"));
		// the dark design's unticked box can be seen on its black background
		Drawable unticked = ((CheckBox) again.findViewById(R.id.cbMuting)).getButtonDrawable();
		// A drawable's bounds start empty; here it is given its own size to fill the bitmap.
		unticked.setBounds(0, 0, unticked.getIntrinsicWidth(), unticked.getIntrinsicHeight());
		Bitmap box = Bitmap.createBitmap(unticked.getIntrinsicWidth(), unticked.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		// The bitmap is filled black first, then the box is drawn over it through a second canvas
		// on the same bitmap.
		new Canvas(box).drawColor(Color.BLACK);
		unticked.draw(new Canvas(box));
		// Only the middle row is scanned for its largest green channel; over 0x60, 96 of 255,
		// counts as visible on black, and real pixels come from the NATIVE graphics mode.
		int brightest = 0;
		for (int x = 0; x < box.getWidth(); x++) {
			brightest = Math.max(brightest, Color.green(box.getPixel(x, box.getHeight() / 2)));
		}
		assertTrue(brightest > 0x60);

		// the app now starts with the day view
		WeekView restarted = Robolectric.buildActivity(WeekView.class).setup().get();
		// On start the week view hands over to DayView, the start view chosen at position 1.
		assertEquals(DayView.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void removingTheAdsLeadsToThePurchaseOnlineAndToAMessageOffline() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		CheckBox removeAds = (CheckBox) settings.findViewById(R.id.cbRemoveAds);

		// The click does not leave the box ticked; it opens the upgrade dialog instead.
		removeAds.performClick();
		assertFalse(removeAds.isChecked());
		AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(RemoveAds.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, confirming leads to the no_internet toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		removeAds.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(settings.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		// The RemoveAds start was already taken from the queue above, so null means the offline
		// confirm started nothing.
		assertEquals(null, shadowOf(settings).getNextStartedActivity());
	}
}
