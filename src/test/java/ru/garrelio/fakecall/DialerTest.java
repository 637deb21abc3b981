/*
 * Drives the dialer and the Settings it writes under Robolectric: picking a contact, choosing a
 * delay or a clock time, arming and disarming the alarm and its notification, re-arming after
 * boot, the review and paid-app prompts, crash reporting, analytics logging, and how Settings
 * formats, saves and clears a call. Every test reads and changes the same Settings object the app
 * holds, so values set before a dialer is built show up in it. Posted main-looper work runs only
 * when idle() is called.
 */
package ru.garrelio.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import ru.garrelio.fakecall.app.Scheduller;
import ru.garrelio.fakecall.app.Settings;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

	private FakeCall app;
	private Settings settings;

	@Before
	public void setUp() {
		app = (FakeCall) RuntimeEnvironment.getApplication();
		settings = app.getSettings();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup() runs create, start and resume, so the returned dialer is on screen.
	 */
	private ActivityController<DialerActivityFree> dialer() {
		return Robolectric.buildActivity(DialerActivityFree.class).setup();
	}

	/**
	 * The times group holds one toggle per preset delay: the assertions show index 1 is two
	 * minutes, 3 is five and 4 is ten.
	 */
	private static ToggleButton minutes(Activity dialer, int index) {
		return (ToggleButton) ((ViewGroup) dialer.findViewById(R.id.times)).getChildAt(index);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	private Notification notification() {
		// The dialer posts under id 0; null means no notification is shown.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
	}

	@Test
	public void aPickedContactFillsTheCard() {
		// Registers SqlProvider under the contacts authority with these two tables, so the
		// dialer's contact queries read the rows inserted below.
		SqlProvider contacts = SqlProvider.register(ContactsContract.AUTHORITY,
				"contacts (_id INTEGER PRIMARY KEY, photo_id INTEGER, display_name TEXT, custom_ringtone TEXT, has_phone_number INTEGER, data15 BLOB)",
				"data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
		// Anna has a ringtone and a phone number; Boris has neither, which covers a contact with
		// nothing extra.
		contacts.db.execSQL("INSERT INTO contacts VALUES (7, 0, 'Anna', 'content://media/ring/3', 1, NULL), (8, 0, 'Boris', NULL, 0, NULL)");
		contacts.db.execSQL("INSERT INTO data VALUES (1, 7, '+7 900 000-00-07')");
		ActivityController<DialerActivityFree> controller = dialer();
		DialerActivity dialer = controller.get();

		dialer.findViewById(R.id.callCardPersonInfo).performClick();
		Intent pick = shadowOf(dialer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The dialer is paused before the result arrives, as it would be while the picker is in
		// front.
		controller.pause();
		shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("Anna", ((TextView) dialer.findViewById(R.id.name)).getText().toString());
		assertEquals("+7 900 000-00-07", ((TextView) dialer.findViewById(R.id.phoneNumber)).getText().toString());
		assertEquals("content://media/ring/3", settings.contactRingtone);

		controller.resume();
		dialer.findViewById(R.id.contacts).performClick();
		pick = shadowOf(dialer).getNextStartedActivityForResult().intent;
		controller.pause();
		shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
		assertEquals("Boris", ((TextView) dialer.findViewById(R.id.name)).getText().toString());
		// Boris has has_phone_number 0, so no phone is stored, but his id still is.
		assertNull(settings.contactPhone);
		assertEquals(8, settings.contactId);
	}

	@Test
	public void minuteTogglesAndTheTimePickerChooseWhen() {
		DialerActivity dialer = dialer().get();
		// Checking another toggle unchecks the first; the delay is kept in milliseconds.
		minutes(dialer, 0).performClick();
		minutes(dialer, 3).performClick();
		assertFalse(minutes(dialer, 0).isChecked());
		assertEquals(5 * 60 * 1000, settings.timeIn);
		// Clicking the checked toggle again clears both the delay and the clock time, so their sum
		// is 0.
		minutes(dialer, 3).performClick();
		assertEquals(0, settings.timeIn + settings.timeAt);

		// The framework's clock, which the picker reads, is Robolectric's own: set it to the middle of this minute.
		Calendar now = Calendar.getInstance();
		now.set(Calendar.SECOND, 30);
		SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
		dialer.findViewById(R.id.time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Picking the current minute when it is already half over means the time has passed, so
		// the call is placed on the next day: more than 23 hours and at most one day ahead.
		picker.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		long ahead = settings.timeAt - System.currentTimeMillis();
		assertTrue("a passed minute is tomorrow: " + ahead, ahead > 23 * DateUtils.HOUR_IN_MILLIS && ahead <= DateUtils.DAY_IN_MILLIS);
		assertEquals(settings.getFormattedTimeAt(), ((Button) dialer.findViewById(R.id.time)).getText().toString());

		// A dialer built while a two-minute delay is stored checks the matching toggle, index 1.
		settings.timeIn = 2 * 60 * 1000;
		ActivityController<DialerActivityFree> again = dialer();
		assertTrue(minutes(again.get(), 1).isChecked());
	}

	@Test
	public void armingSchedulesTheCallAndDisarmingCancelsIt() throws Exception {
		ActivityController<DialerActivityFree> controller = dialer();
		DialerActivity dialer = controller.get();
		View call = dialer.findViewById(R.id.call);
		minutes(dialer, 3).performClick();
		call.performClick();

		// Arming shows a toast and an ongoing notification and sets an RTC_WAKEUP alarm at timeAt
		// that broadcasts to CallerReceiver.
		assertEquals(dialer.getString(R.string.time_in) + "5 minutes", ShadowToast.getTextOfLatestToast());
		assertEquals(settings.getFormattedTime(), shadowOf(notification()).getContentText());
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(settings.timeAt, alarm.triggerAtTime);
		assertEquals(CallerReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// While armed, the contact button and the delay toggles are disabled.
		assertFalse(dialer.findViewById(R.id.contacts).isEnabled() || minutes(dialer, 0).isEnabled());
		// The countdown is updated from another thread; after 300 ms a tick has been posted, and
		// the 04:5 prefix allows for the seconds already gone.
		Thread.sleep(300);
		idle();
		TextView countdown = dialer.findViewById(R.id.elapsedTime);
		assertEquals(View.VISIBLE, countdown.getVisibility());
		assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith(dialer.getString(R.string.time_in) + "04:5"));

		call.performClick();
		assertNull(alarms().peekNextScheduledAlarm());
		assertNull(notification());
		assertEquals(View.GONE, countdown.getVisibility());
		assertTrue(dialer.findViewById(R.id.time).isEnabled());

		// Toggle 3 is still checked, so this click unchecks it and clears the delay. Arming with
		// no delay broadcasts to CallerReceiver at once and sets timeAt to the present.
		minutes(dialer, 3).performClick();
		call.performClick();
		Intent now = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(CallerReceiver.class.getName(), now.getComponent().getClassName());
		assertTrue(settings.timeAt > 0 && settings.timeAt <= System.currentTimeMillis());

		// Leaving while armed finishes the dialer and keeps the stored intent, which a fresh
		// Settings reads back from storage.
		controller.pause();
		assertTrue(dialer.isFinishing());
		assertEquals(settings.intentUri, new Settings(app).intentUri);
	}

	@Test
	public void leavingTheDialerDisarmedClearsTheCall() {
		// A call that was saved but never armed is wiped when the dialer pauses, both in memory
		// and in storage.
		settings.contactName = "Anna";
		settings.timeIn = 60 * 1000;
		settings.save();
		dialer().pause();
		assertNull(settings.contactName);
		assertEquals(0, new Settings(app).timeIn);
	}

	@Test
	public void aRebootReArmsAScheduledCall() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// With nothing armed, boot posts no notification.
		app.sendBroadcast(boot);
		idle();
		assertNull(notification());

		ActivityController<DialerActivityFree> controller = dialer();
		minutes(controller.get(), 4).performClick();
		controller.get().findViewById(R.id.call).performClick();
		controller.pause();
		// The reboot drops the alarm and the notification.
		alarms().getNextScheduledAlarm();
		app.getSystemService(NotificationManager.class).cancelAll();
		app.sendBroadcast(boot);
		idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(settings.timeAt, alarm.triggerAtTime);
		assertEquals(CallerReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(settings.getFormattedTime(), shadowOf(notification()).getContentText());
		assertEquals(DialerActivityFree.class.getName(),
				shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
		// A dialer opened after the boot shows the call as armed, and one click disarms it.
		DialerActivity dialer = dialer().get();
		assertTrue(((ToggleButton) dialer.findViewById(R.id.call)).isChecked());
		dialer.findViewById(R.id.call).performClick();
		assertNull(alarms().peekNextScheduledAlarm());

		settings.timeAt = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
		settings.intentUri = "intent:#Intent;X.key=value;end";
		// With this stored intent re-arming on boot fails, and the failure is shown both in the
		// notification and in a toast prefixed with the app name.
		app.sendBroadcast(boot);
		idle();
		String failed = app.getString(R.string.app_restart_failed);
		assertEquals(failed, shadowOf(notification()).getContentText());
		assertEquals(app.getString(R.string.app_name) + ": " + failed, ShadowToast.getTextOfLatestToast());
	}

	private static void answer(int button) {
		// Clicks a button of the newest alert dialog and runs what the click posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void everyFifthBackPressAsksForAReview() {
		// Starting at 3, the next back press is the fourth and just finishes; the one after is the
		// fifth and shows the review dialog instead.
		settings.reviewCounter = 3;
		DialerActivity dialer = dialer().get();
		dialer.onBackPressed();
		assertTrue(dialer.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		dialer = dialer().get();
		dialer.onBackPressed();
		assertFalse(dialer.isFinishing());
		assertEquals(dialer.getString(R.string.review_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Agreeing marks the review as shown, finishes the dialer and opens the free app's store
		// page.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(settings.reviewShowed && dialer.isFinishing());
		assertEquals(Uri.parse("market://details?id=ru.garrelio.fakecall"), shadowOf(dialer).getNextStartedActivity().getData());
	}

	@Test
	public void everyTenthLaunchOffersThePaidApp() {
		// At 9 the next launch is the tenth, so the offer appears while the dialer is created.
		settings.paidCounter = 9;
		DialerActivity dialer = dialer().get();
		assertEquals(dialer.getString(R.string.paid_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The neutral answer opens nothing and leaves the offer unmarked.
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(settings.paidShowed);
		assertNull(shadowOf(dialer).getNextStartedActivity());

		// The dialer's own market button opens the paid app's store page.
		dialer.findViewById(R.id.market_button).performClick();
		assertEquals(Uri.parse("market://details?id=ru.garrelio.fakecall.paid"), shadowOf(dialer).getNextStartedActivity().getData());
	}

	@Test
	public void crashesAreReportedWithAToast() {
		// Crashes are reported in toast mode with the app's own crash message.
		assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
		assertEquals(R.string.app_runtime_crashed, ACRA.getConfig().resToastText());
	}

	@Test
	public void theDialerReportsItsSessionAndTheArmedCall() {
		ActivityController<DialerActivityFree> controller = dialer();
		minutes(controller.get(), 4).performClick();
		controller.get().findViewById(R.id.call).performClick();
		controller.pause().stop();
		// The analytics agent is checked through its log output under its tag: a session start on
		// create, one call event, and a session end on stop.
		List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("FlurryAgent");
		assertEquals(3, log.size());
		assertEquals("onStartSession DialerActivityFree YOUR_FLURRY_API_KEY", log.get(0).msg);
		// The call event records the unknown contact and voice as undefined and the ten-minute
		// delay in milliseconds.
		assertTrue(log.get(1).msg, log.get(1).msg.startsWith("logEvent call {") && log.get(1).msg.contains("contact=undefined")
				&& log.get(1).msg.contains("time_1.1.0=600000") && log.get(1).msg.contains("voice_1.2.0=undefined"));
		assertEquals("onEndSession DialerActivityFree", log.get(2).msg);
	}

	@Test
	public void aDelayIsShownInTheLargestUnitThatFits() {
		// Each delay is shown in its largest whole unit, rounded down: 90 minutes reads as 1 hour.
		long[] delays = { 1000, 59 * 1000, 60 * 1000, 90 * 60 * 1000, 2 * 24 * 60 * 60 * 1000 };
		String[] texts = { "1 second", "59 seconds", "1 minute", "1 hour", "2 days" };
		for (int i = 0; i < delays.length; i++) {
			settings.timeIn = delays[i];
			assertEquals(app.getString(R.string.time_in) + texts[i], settings.getFormattedTime());
		}
	}

	@Test
	public void aClockTimeGoesBeforeADelayAndShowsSecondsOnlyWhenSet() {
		Calendar at = Calendar.getInstance();
		at.set(2026, Calendar.DECEMBER, 16, 14, 5, 0);
		settings.timeIn = 60 * 1000;
		// Dividing and multiplying by 1000 drops the milliseconds Calendar kept from the present,
		// so seconds are exactly zero and only hours and minutes are shown.
		settings.timeAt = at.getTimeInMillis() / 1000 * 1000;
		// A clock time wins over a delay when both are set.
		assertEquals(app.getString(R.string.time_at) + "14:05", settings.getFormattedTime());
		settings.timeAt += 9 * 1000;
		assertEquals("14:05:09", settings.getFormattedTimeAt());
		settings.timeAt = settings.timeIn = 0;
		// With neither a delay nor a clock time the text is the fixed invalid time.
		assertEquals("invalid time", settings.getFormattedTime());
	}

	@Test
	public void clearDropsThePendingCallAndKeepsCountersAndFlags() {
		settings.reviewCounter = 4;
		settings.paidShowed = settings.licenseChecked = true;
		settings.intentUri = "intent:#Intent;end";
		settings.timeAt = 5;
		settings.contactName = "Anna";
		settings.contactVoiceInRes = false;
		settings.save();
		Settings loaded = new Settings(app);
		assertEquals("Anna", loaded.contactName);
		assertFalse(loaded.contactVoiceInRes);

		// clear empties the call fields and restores contactVoiceInRes to true, while the review
		// counter and the paid and license flags survive.
		loaded.clear();
		Settings cleared = new Settings(app);
		assertNull(cleared.intentUri);
		assertNull(cleared.contactName);
		assertEquals(0, cleared.timeAt);
		assertTrue(cleared.contactVoiceInRes);
		assertEquals(4, cleared.reviewCounter);
		assertTrue(cleared.paidShowed && cleared.licenseChecked);
	}

	@Test
	public void aStoredCallIsScheduledUntilItsTimeAndCallingAfter() {
		Scheduller scheduller = app.getScheduller();
		settings.timeAt = System.currentTimeMillis() + 60 * 1000;
		// isScheduled needs both a stored intent and a future timeAt; once timeAt has passed, the
		// same call counts as calling instead.
		assertFalse(scheduller.isScheduled() || scheduller.isCalling());
		settings.intentUri = "intent:#Intent;end";
		assertTrue(scheduller.isScheduled() && !scheduller.isCalling());
		settings.timeAt = System.currentTimeMillis() - 1;
		assertTrue(scheduller.isCalling() && !scheduller.isScheduled());
	}
}
