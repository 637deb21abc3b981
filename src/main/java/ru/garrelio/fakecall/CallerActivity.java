/*
 * The fake in-call screen. While resumed it binds to CallerService and registers itself as the
 * service's state listener; while paused it detaches and unbinds. The service's state at connect
 * time decides what the screen shows: the armed slide tab while ringing, the connected layout once
 * answered, or it closes if the call was declined. Afterwards the service drives the screen
 * through callbacks: the volume stream, the elapsed time and the decline. The proximity sensor
 * locks the buttons and dims the screen while something is near.
 */
package ru.garrelio.fakecall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ToggleButton;

import ru.garrelio.fakecall.view.SlidingTab;

public class CallerActivity extends BaseActivity implements ServiceConnection, CallerService.OnStateListener, SlidingTab.OnTriggerListener, SensorEventListener {
	/**
	 * screenBrightness -1 gives control back to the user's brightness setting. 1.0 is full
	 * brightness and 0.1 is the dim level used while the phone is held to the ear.
	 */
	public static final float BRIGHTNESS_AUTO = -1.0f;
	public static final float BRIGHTNESS_MAX = 1.0f;
	public static final float BRIGHTNESS_NONE = 0.1f;
	
	public static int STATE_CREATE = 0;
	public static int STATE_START = 1;
	public static int STATE_RESUME = 2;
	public static int STATE_PAUSE = 3;
	public static int STATE_STOP = 4;
	public static int STATE_DESTROY = 5;

	private SlidingTab slidingTab;
	private View btnSpeaker, btnMute, btnBluetooth, btnDialpad, btnEndCall, btnAddCall, btnHold;
	private CallerService callerService;
	/**
	 * True from a successful bindService in onResume until the unbind in onPause.
	 * onServiceConnected ignores connections that arrive outside that window.
	 */
	private boolean isBinded;
	/**
	 * Set by onTrigger and acted on only when the handle is released, in onGrabbedStateChange.
	 */
	private int whichHandle;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("CallerActivity", "Create");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caller_activity);
		
		// Lets the screen appear over the lock screen and ignore cheek presses during the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
		
		btnSpeaker = findViewById(R.id.btn_speaker);
		btnMute = findViewById(R.id.btn_mute);
		btnBluetooth = findViewById(R.id.btn_bluetooth);
		btnDialpad = findViewById(R.id.btn_dialpad);
		btnEndCall = findViewById(R.id.btn_end_call);
		btnAddCall = findViewById(R.id.btn_add_call);
		btnHold = findViewById(R.id.btn_hold);
		slidingTab = (SlidingTab) findViewById(R.id.sliding_tab);
		
		// The left tab is green and answers; the right tab is red and declines.
		slidingTab.setLeftTabResources(R.drawable.ic_jog_dial_answer, R.drawable.jog_tab_target_green, R.drawable.jog_tab_bar_left_answer,
				R.drawable.jog_tab_left_answer);
		slidingTab.setRightTabResources(R.drawable.ic_jog_dial_decline, R.drawable.jog_tab_target_red, R.drawable.jog_tab_bar_right_decline,
				R.drawable.jog_tab_right_decline);
		slidingTab.setLeftHintText(R.string.slide_to_answer_hint);
		slidingTab.setRightHintText(R.string.slide_to_decline_hint);
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Fetched once. Its maximum range is the threshold used in onSensorChanged.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}
	
	@Override
	protected void onStart() {
		Log.i("CallerActivity", "Start");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		Log.i("CallerActivity", "Resume");
		super.onResume();
		// The sensor listener is paired with the unregister in onPause, so readings arrive only
		// while the screen is in front.
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
		
		// If no call is in progress the screen closes at once. Otherwise it binds a single time,
		// creating the service if needed.
		if (app.getScheduller().isCalling()) {
			if (!isBinded) {
				Intent intent = new Intent(this, CallerService.class);
				// isBinded takes the result of bindService, so a failed bind is tried again on the
				// next resume.
				isBinded = bindService(intent, this, Context.BIND_AUTO_CREATE);
			}
		} else {
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		Log.i("CallerActivity", "Pause");
		super.onPause();
		sensorManager.unregisterListener(this);
		
		// The listener is detached before unbinding, so the service stops calling back into a
		// screen that is going away. With no listener, the service's start() reopens
		// SplashActivity instead.
		if (isBinded) {
			if (callerService != null) {
				callerService.disconnect();
				callerService = null;
			}
			unbindService(this);
			isBinded = false;
		}
	}
	
	@Override
	protected void onStop() {
		Log.i("CallerActivity", "Stop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.i("CallerActivity", "Destroy");
		super.onDestroy();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Log.i("CallerActivity", "onServiceConnected");
		// A connection delivered after onPause has already unbound is ignored.
		if (isBinded) {
			callerService = ((CallerService.ServiceBinder) binder).getService();
			// The service keeps only the first stream it receives and restores that stream
			// whenever it pauses.
			callerService.connect(this, getVolumeControlStream());
			
			// RINGTONE arms the slide tab. VOICE means the call was already answered, for example
			// when the screen comes back, so the connected layout is shown straight away. DECLINE
			// closes the screen.
			switch (callerService.getState()) {
				case CallerService.STATE_RINGTONE:
					slidingTab.setOnTriggerListener(this);
					break;
				case CallerService.STATE_VOICE:
					playVoice();
					break;
				case CallerService.STATE_DECLINE:
					finish();
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i("CallerActivity", "onServiceDisconnected");
		if (callerService != null) {
			callerService.disconnect();
			callerService = null;
		}
	}
	
	@Override
	public void decline() {
		finish();
	}
	
	@Override
	public void setControlStream(int stream) {
		// The hardware volume keys then adjust this stream: ring while ringing, voice call once
		// answered.
		setVolumeControlStream(stream);
	}
	
	@Override
	public void setCallTime(int callTime) {
		// The time is written only after playVoice has made the timer visible. For example,
		// callTime 125 is formatted with arguments 2 and 5, that is 125 / 60 and 125 % 60.
		if (personHolder.elapsedTime.getVisibility() == View.VISIBLE) {
			personHolder.elapsedTime.setText(getResources().getString(R.string.time_hm, callTime / 60, callTime % 60));
		}
	}
	
	@Override
	public void onTrigger(View v, int whichHandle) {
		// The handle is only recorded here. Nothing happens until it is released.
		if (callerService != null) {
			this.whichHandle = whichHandle;
		}
	}
	
	@Override
	public void onGrabbedStateChange(View v, int grabbedState) {
		if (callerService != null) {
			// NO_HANDLE marks the release that follows a trigger. whichHandle still holds the
			// handle that fired.
			if (SlidingTab.NO_HANDLE == grabbedState) {
				// The left handle answers: the service switches to the voice and the screen to the
				// connected layout. The right handle declines, and the service then calls
				// decline(), which finishes this screen.
				if (SlidingTab.LEFT_HANDLE == whichHandle) {
					callerService.playVoice();
					playVoice();
				} else if (SlidingTab.RIGHT_HANDLE == whichHandle) {
					callerService.decline();
				}
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// Any reading below the sensor's maximum range counts as near. Buttons then stop
			// taking clicks and the screen dims; a reading at the maximum restores both and hands
			// brightness back to the user setting.
			if (event.values[0] < proximitySensor.getMaximumRange()) {
				btnSpeaker.setClickable(false);
				btnMute.setClickable(false);
				btnBluetooth.setClickable(false);
				btnDialpad.setClickable(false);
				btnEndCall.setClickable(false);
				btnAddCall.setClickable(false);
				btnHold.setClickable(false);
				setBrightness(BRIGHTNESS_NONE);
			} else {
				btnSpeaker.setClickable(true);
				btnMute.setClickable(true);
				btnBluetooth.setClickable(true);
				btnDialpad.setClickable(true);
				btnEndCall.setClickable(true);
				btnAddCall.setClickable(true);
				btnHold.setClickable(true);
				setBrightness(BRIGHTNESS_AUTO);
			}
		}
	}
	
	/**
	 * The brightness override applies only to this window.
	 */
	public void setBrightness(final float brightness) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = brightness;
		getWindow().setAttributes(params);
	}
	
	/**
	 * Changes only the layout; the service's own playVoice switches the audio. Removing the
	 * trigger listener stops the slide tab from answering twice.
	 */
	private void playVoice() {
		findViewById(R.id.content).setBackgroundResource(R.drawable.bg_in_call_gradient_connected);
		slidingTab.setOnTriggerListener(null);
		slidingTab.setVisibility(View.GONE);
		findViewById(R.id.title).setVisibility(View.GONE);
		findViewById(R.id.hold).setVisibility(View.VISIBLE);
		findViewById(R.id.buttons).setVisibility(View.VISIBLE);
		personHolder.elapsedTime.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Back does nothing here, so the screen leaves only through a decline.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	/**
	 * Passes the toggle's checked state after the click.
	 */
	public void clickSpeakerphone(View v) {
		if (callerService != null) {
			callerService.setSpeakerphoneOn(((ToggleButton) v).isChecked());
		}
	}
	
	/**
	 * The service's decline calls decline() here, which finishes the screen. When no service is
	 * connected the click does nothing.
	 */
	public void clickCancel(View v) {
		if (callerService != null) {
			callerService.decline();
		}
	}
}
