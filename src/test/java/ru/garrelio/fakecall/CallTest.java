/*
 * Runs the fake call end to end under Robolectric: the dialer arms a call, the alarm fires, the
 * service rings, and the call screen's sliding tab answers or declines. Most tests start with
 * ringArmedCall, which leaves the service under serviceController and every MediaPlayer created so
 * far in players, newest last. The newest entry is read as the player the step just made.
 * Main-looper work runs only when idle() or idleFor is called, so posted results show up only
 * after that. Other tests cover real-call interruptions, vibrate rules, player failures and the
 * proximity sensor.
 */
package ru.garrelio.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.garrelio.fakecall.view.SlidingTab;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.ShadowVibrateSetting.class)
public class CallTest {

	/**
	 * The framework's audio service keeps no vibrate setting under Robolectric; this one does.
	 */
	@Implements(AudioManager.class)
	public static class ShadowVibrateSetting extends ShadowAudioManager {
		/**
		 * Static, so every AudioManager shadow the app obtains shares one value; setUp resets it
		 * to ON before each test.
		 */
		static int vibrateSetting;

		@Implementation
		protected int getVibrateSetting(int vibrateType) {
			return vibrateSetting;
		}

		@Implementation
		protected void setVibrateSetting(int vibrateType, int setting) {
			vibrateSetting = setting;
		}
	}

	private FakeCall app;
	/**
	 * Filled by the create listener set in setUp, in creation order.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private ServiceController<CallerService> serviceController;

	@Before
	public void setUp() {
		app = (FakeCall) RuntimeEnvironment.getApplication();
		ShadowVibrateSetting.vibrateSetting = AudioManager.VIBRATE_SETTING_ON;
		// Every media source reports a 30000 ms duration and no preparation delay, so 30 s of
		// looper time plays a non-looping voice to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private void idle() {
		// Runs everything already due on the main looper without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Arms a call in one minute on the dialer, lets the minute pass and fires its alarm; the system
	 * then starts the service that the receiver asked for.
	 */
	private CallerService ringArmedCall() throws Exception {
		DialerActivity dialer = Robolectric.buildActivity(DialerActivityFree.class).setup().get();
		((ViewGroup) dialer.findViewById(R.id.times)).getChildAt(0).performClick();
		// The call button arms the call with the delay of the toggle just checked.
		dialer.findViewById(R.id.call).performClick();

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The due time is moved into the past before the alarm fires, so the app treats the call
		// as due without waiting a minute.
		app.getSettings().timeAt = System.currentTimeMillis() - 1;
		// send() broadcasts the alarm's intent to the receiver; idle() lets the receiver run.
		alarm.operation.send();
		idle();

		// Robolectric records a service start instead of running it, so the service is built from
		// that same intent and given start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CallerService.class.getName(), started.getComponent().getClassName());
		serviceController = Robolectric.buildService(CallerService.class, started).create().startCommand(0, 1);
		idle();
		return serviceController.get();
	}

	@Test
	public void armedCallRingsAndBringsUpTheCallScreen() throws Exception {
		CallerService service = ringArmedCall();

		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Ringing creates the ringtone player last, so it is the newest entry.
		MediaPlayer ringtone = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
		assertTrue(ringtone.isLooping());
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		assertEquals(CallerService.STATE_RINGTONE, service.getState());

		// The service opens SplashActivity, which in turn starts CallerActivity.
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		assertEquals(CallerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private CallerActivity showCallScreen(CallerService service) {
		// Robolectric binds nothing by itself. This hands the running service's binder to any
		// bindService for CallerService, so the screen attaches to the same instance the test
		// holds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallerService.class), service.onBind(null));
		CallerActivity screen = Robolectric.buildActivity(CallerActivity.class).setup().get();
		idle();
		return screen;
	}

	private static void slide(SlidingTab tab, float from, float to) {
		// Events are sent at mid-height so the press lands inside a tab's hit rect. A single move
		// jumps straight to the end point; SlidingTab reads only positions, so one shared
		// timestamp is enough.
		float y = tab.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, y, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, y, 0));
	}

	private String elapsedAfter(CallerActivity screen, Duration played) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(played);
		// The service's timer thread posts the elapsed time every 500 ms.
		Thread.sleep(700);
		// Runs the elapsed-time update that the timer thread posted.
		idle();
		return ((TextView) screen.findViewById(R.id.elapsedTime)).getText().toString();
	}

	@Test
	public void slidingLeftAnswersWithTheVoiceAndTheEndButtonDeclines() throws Exception {
		app.getSettings().contactVoice = "v1";
		CallerService service = ringArmedCall();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		CallerActivity screen = showCallScreen(service);
		SlidingTab tab = screen.findViewById(R.id.sliding_tab);

		// From 10 px inside the left edge to 10 px short of the right edge is well past two
		// thirds, so the left tab triggers and the call is answered.
		slide(tab, 10, tab.getWidth() - 10);
		idle();

		assertEquals(CallerService.STATE_VOICE, service.getState());
		// Answering creates the voice player, so it is now the newest entry.
		MediaPlayer voice = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(voice).getState());
		assertFalse(voice.isLooping());
		assertEquals(AudioManager.MODE_IN_CALL, app.getSystemService(AudioManager.class).getMode());
		assertEquals(View.GONE, tab.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.buttons).getVisibility());
		assertEquals("00:05", elapsedAfter(screen, Duration.ofSeconds(5)));

		screen.findViewById(R.id.btn_speaker).performClick();
		assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());

		screen.findViewById(R.id.btn_end_call).performClick();
		assertTrue(screen.isFinishing());
		assertNull(app.getSettings().intentUri);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Under Robolectric a service that stops itself is not destroyed, so the controller
		// destroys it before the wake lock is checked.
		serviceController.destroy();
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void slidingRightDeclines() throws Exception {
		CallerService service = ringArmedCall();
		CallerActivity screen = showCallScreen(service);
		SlidingTab tab = screen.findViewById(R.id.sliding_tab);
		// Starting 10 px from the right edge grabs the right tab; ending 10 px from the left is
		// past one third, so it declines.
		slide(tab, tab.getWidth() - 10, 10);
		assertEquals(CallerService.STATE_DECLINE, service.getState());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aRealCallPausesTheFakeCallAndIdleResumesIt() throws Exception {
		ringArmedCall();
		MediaPlayer ringtone = players.get(players.size() - 1);
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);

		// The shadow's state is set before the broadcast, so anything reading TelephonyManager
		// when the broadcast arrives sees RINGING.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(ringtone).getState());
		assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
	}

	@Test
	public void slidingTabTriggersOnlyPastTheThresholdOnTheFarSide() {
		// Built without a window, so its size comes only from the measure and layout below: 300 px
		// wide and as tall as its taller tab.
		SlidingTab tab = new SlidingTab(app);
		tab.setLeftTabResources(R.drawable.ic_jog_dial_answer, R.drawable.jog_tab_target_green, R.drawable.jog_tab_bar_left_answer,
				R.drawable.jog_tab_left_answer);
		tab.setRightTabResources(R.drawable.ic_jog_dial_decline, R.drawable.jog_tab_target_red, R.drawable.jog_tab_bar_right_decline,
				R.drawable.jog_tab_right_decline);
		tab.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		tab.layout(0, 0, 300, tab.getMeasuredHeight());
		final List<String> calls = new ArrayList<>();
		tab.setOnTriggerListener(new SlidingTab.OnTriggerListener() {
			@Override
			public void onTrigger(View v, int whichHandle) {
				calls.add("trigger " + whichHandle);
			}

			@Override
			public void onGrabbedStateChange(View v, int grabbedState) {
				calls.add("grab " + grabbedState);
			}
		});

		// 150 lies between the two tabs, so the press grabs nothing and no callback comes.
		slide(tab, 150, 290);
		assertEquals("nothing is grabbed between the tabs", 0, calls.size());
		// 190 is short of two thirds of 300, so the left tab is grabbed and let go without a
		// trigger.
		slide(tab, 10, 190);
		assertEquals(List.of("grab 1", "grab 0"), calls);
		calls.clear();
		// 210 passes 200, so onTrigger with the left handle comes between the two grab reports.
		slide(tab, 10, 210);
		assertEquals(List.of("grab 1", "trigger 1", "grab 0"), calls);
		calls.clear();
		// The right tab triggers at or left of one third of the width, about 100; 90 qualifies.
		slide(tab, 290, 90);
		assertEquals(List.of("grab 2", "trigger 2", "grab 0"), calls);
	}

	@Test
	public void theStubVoiceLoopsAndCountsOnWhileAChosenVoiceEndsTheCall() throws Exception {
		CallerService service = ringArmedCall();
		CallerActivity screen = showCallScreen(service);
		// Only x counts at release, so an end point beyond the right edge still answers with the
		// left tab.
		slide(screen.findViewById(R.id.sliding_tab), 10, 310);
		idle();
		MediaPlayer stub = players.get(players.size() - 1);
		// 35 s is longer than the 30 s every source reports, so a clock still counting and a
		// player still started show that the stub voice loops.
		assertEquals("00:35", elapsedAfter(screen, Duration.ofSeconds(35)));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(stub).getState());
		assertEquals(CallerService.STATE_VOICE, service.getState());

		// A chosen voice is played without looping; 31 s of looper time takes it past its 30 s
		// end, and the end declines the call.
		app.getSettings().contactVoice = "v2";
		service.playVoice();
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(CallerService.STATE_DECLINE, service.getState());
		assertTrue(screen.isFinishing());
		assertNull(app.getSettings().intentUri);
	}

	@Test
	public void aPlayerErrorEndsTheCall() throws Exception {
		app.getSettings().contactVoice = "/sdcard/voice.mp3";
		// With contactVoiceInRes false the voice is read from the given path, as the data source
		// check shows.
		app.getSettings().contactVoiceInRes = false;
		CallerService service = ringArmedCall();
		service.playVoice();
		idle();
		MediaPlayer file = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource("/sdcard/voice.mp3"), shadowOf(file).getDataSource());

		// Raises an error through the player's shadow, as if playback had failed.
		shadowOf(file).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(CallerService.STATE_DECLINE, service.getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void anUnreadableContactRingtoneEndsTheCall() throws Exception {
		app.getSettings().contactRingtone = "content://media/ring/404";
		// addException makes setting this URI as a data source throw IOException, so the ringtone
		// cannot be opened.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("content://media/ring/404")), new IOException());
		CallerService service = ringArmedCall();
		assertEquals(CallerService.STATE_DECLINE, service.getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void ringingVibratesByRingerModeAndVibrateSetting() throws Exception {
		ringArmedCall();
		AudioManager audio = app.getSystemService(AudioManager.class);
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		// Each row is ringer mode, vibrate setting, and 1 when ringing should vibrate. Every case
		// pauses the call with a real ringing call, changes mode and setting, then resumes with
		// IDLE, so vibration is judged when ringing restarts.
		int[][] cases = {
				{ AudioManager.RINGER_MODE_NORMAL, AudioManager.VIBRATE_SETTING_ON, 1 },
				{ AudioManager.RINGER_MODE_VIBRATE, AudioManager.VIBRATE_SETTING_ON, 1 },
				{ AudioManager.RINGER_MODE_SILENT, AudioManager.VIBRATE_SETTING_ON, 0 },
				{ AudioManager.RINGER_MODE_VIBRATE, AudioManager.VIBRATE_SETTING_ONLY_SILENT, 1 },
				{ AudioManager.RINGER_MODE_SILENT, AudioManager.VIBRATE_SETTING_ONLY_SILENT, 0 },
				{ AudioManager.RINGER_MODE_NORMAL, AudioManager.VIBRATE_SETTING_ONLY_SILENT, 0 },
				{ AudioManager.RINGER_MODE_VIBRATE, AudioManager.VIBRATE_SETTING_OFF, 0 } };
		for (int[] c : cases) {
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			idle();
			audio.setRingerMode(c[0]);
			audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, c[1]);
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			idle();
			// The message names the ringer mode and setting of a failing row.
			assertEquals("ringer " + c[0] + ", setting " + c[1], c[2] == 1, shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		}
	}

	@Test
	public void aCallScreenConnectingMidCallFollowsTheServiceState() throws Exception {
		CallerService service = ringArmedCall();
		// The voice is already playing when the screen connects, so the screen takes its first
		// state from a call in progress.
		service.playVoice();
		idle();
		CallerActivity screen = showCallScreen(service);
		assertEquals(View.GONE, screen.findViewById(R.id.sliding_tab).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.hold).getVisibility());

		service.decline();
		assertTrue(screen.isFinishing());
		// Even with settings that again hold a due call and a stored intent, a screen bound to the
		// declined service finishes at once.
		app.getSettings().timeAt = System.currentTimeMillis() - 1;
		app.getSettings().intentUri = "#Intent;end";
		CallerActivity late = showCallScreen(service);
		assertTrue(late.isFinishing());
	}

	@Test
	public void theEarOverTheSensorLocksTheButtonsAndDimsTheScreen() throws Exception {
		// A proximity sensor with a maximum range of 5: a reading of 0 counts as near and the
		// maximum as far.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5f);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(proximity);
		CallerActivity screen = showCallScreen(ringArmedCall());

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		assertFalse(screen.findViewById(R.id.btn_end_call).isClickable());
		assertEquals(CallerActivity.BRIGHTNESS_NONE, screen.getWindow().getAttributes().screenBrightness, 0f);

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
		assertTrue(screen.findViewById(R.id.btn_end_call).isClickable());
		assertEquals(CallerActivity.BRIGHTNESS_AUTO, screen.getWindow().getAttributes().screenBrightness, 0f);
	}
}
