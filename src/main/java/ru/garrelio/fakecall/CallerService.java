/*
 * Plays the fake call. Creating the service starts the ringtone, with vibration according to the
 * ringer settings; answering switches to a voice recording. When playback ends or fails the call
 * is declined: the player is released, the contact settings are cleared and the service stops. A
 * bound screen registers through connect and disconnect, then receives stream changes, the elapsed
 * time from a 500 ms tick, and the decline. A phone-state receiver pauses the fake call while a
 * real call rings and starts it again when the line is idle. The state field decides what start
 * and pause do.
 */
package ru.garrelio.fakecall;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CallerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	public static final int STATE_RINGTONE = 0;
	public static final int STATE_VOICE = 1;
	public static final int STATE_DECLINE = 2;
	
	/**
	 * Static because it is set by CallerReceiver, possibly before this service is created. It is
	 * released in onDestroy.
	 */
	private static PowerManager.WakeLock wakeLock;

	private FakeCall app;
	private OnStateListener listener;
	private BroadcastReceiver receiver;
	private MediaPlayer player;
	private int state;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Only the stream from the first connect is recorded as the original. Later connects just swap
	 * the listener.
	 */
	private boolean isVolumeControlStream = false;
	private int volumeControlStream;
	/**
	 * Counts completed replays of the looping stub. The handler adds duration × loops to the
	 * current position, so the elapsed time keeps growing.
	 */
	private int loopCounter = 0;
	private boolean loopEnabled = false;
	/**
	 * Lets the handler read duration and position only after onPrepared.
	 */
	private boolean playerPrepared = false;
	private AudioManager audioManager;
	private Vibrator vibrator;
	
	public void connect(OnStateListener listener, final int volumeControlStream) {
		this.listener = listener;
		
		if (!isVolumeControlStream) {
			isVolumeControlStream = true;
			this.volumeControlStream = volumeControlStream;
			// Moves the first listener to the stream of the current state.
			setControlStream(false);
		}
	}
	
	public void disconnect() {
		listener = null;
	}
	
	public void decline() {
		// stop runs while state is still RINGTONE or VOICE. If state were DECLINE first, pause
		// would return early without cancelling vibration or restoring normal audio mode.
		stop();
		state = STATE_DECLINE;
		
		if (listener != null) {
			listener.decline();
		}
		
		app.getSettings().clear();
		stopSelf();
	}
	
	public int getState() {
		return state;
	}
	
	public void setSpeakerphoneOn(boolean on) {
		audioManager.setSpeakerphoneOn(on);
	}
	
	/**
	 * true restores the stream recorded at the first connect. false maps ringtone to STREAM_RING,
	 * and voice to STREAM_VOICE_CALL with the speaker off. Without a listener nothing happens.
	 */
	private void setControlStream(boolean isOriginal) {
		if (listener != null) {
			if (isOriginal) {
				listener.setControlStream(volumeControlStream);
			} else {
				switch (state) {
					case STATE_RINGTONE:
						listener.setControlStream(AudioManager.STREAM_RING);
						break;
					case STATE_VOICE:
						listener.setControlStream(AudioManager.STREAM_VOICE_CALL);
						setSpeakerphoneOn(false);
						break;
				}
			}
		}
	}
	
	private void vibrate() {
		// Setting ON vibrates in normal or vibrate mode; ONLY_SILENT vibrates only in vibrate
		// mode. For example, ON with the ringer silent gives no vibration.
		final int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		final int ringerMode = audioManager.getRingerMode();
		boolean vibrateOn = false;
		
		// If vibration is on and the phone isn't silent, then vibrate.
		if (AudioManager.VIBRATE_SETTING_ON == vibrateSetting) {
			switch (ringerMode) {
				case AudioManager.RINGER_MODE_NORMAL:
				case AudioManager.RINGER_MODE_VIBRATE:
					vibrateOn = true;
					break;
				case AudioManager.RINGER_MODE_SILENT:
				default:
					break;
			}
		}
		
		// Also vibrate in vibrate mode if vibration is on or set to silent-only
		if (vibrateOn || AudioManager.RINGER_MODE_VIBRATE == ringerMode && (AudioManager.VIBRATE_SETTING_ON == vibrateSetting || AudioManager.VIBRATE_SETTING_ONLY_SILENT == vibrateSetting)) {
			// Repeat the pattern from its start until cancelled
			vibrator.vibrate(new long[] {
					0, 1000, 2000
			}, 0);
		}
	}
	
	private void playRingtone() {
		// The state is set before preparing, so the start() that follows onPrepared picks ringtone
		// mode.
		state = STATE_RINGTONE;
		play(AudioManager.STREAM_RING, true);
		
		String ringtone = app.getSettings().contactRingtone;
		Uri uri;
		
		// With no ringtone stored, the system default ringtone is used.
		if (ringtone == null) {
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		} else {
			uri = Uri.parse(ringtone);
		}
		
		try {
			player.setDataSource(this, uri);
			// Playback begins later, in onPrepared, not here.
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable ringtone is a player error too.
			decline();
		}
	}
	
	public void playVoice() {
		// stop releases the ringtone player and restores normal audio before the voice player is
		// built.
		stop();
		state = STATE_VOICE;
		play(AudioManager.STREAM_VOICE_CALL, false);
		
		AssetFileDescriptor afd = null;
		
		// A voice stored outside the resources is used as a path. On success the method returns;
		// if setDataSource throws, it falls through to the raw stub.
		if (!app.getSettings().contactVoiceInRes) {
			try {
				player.setDataSource(app.getSettings().contactVoice);
				player.prepareAsync();
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		int rawId = R.raw.stub;
		
		// A voice stored as a resource name is resolved to its raw id. Otherwise the stub is
		// played with looping enabled, which must be set after play() has reset the flag.
		if (app.getSettings().contactVoiceInRes && app.getSettings().contactVoice != null) {
			rawId = getResources().getIdentifier(app.getSettings().contactVoice, "raw", getPackageName());
		} else {
			loopEnabled = true;
		}
		
		afd = getResources().openRawResourceFd(rawId);
		
		try {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// MediaPlayer does not need the descriptor once setDataSource returns, so it is closed
			// here.
			afd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void play(final int streamType, final boolean loop) {
		// Each new player starts with loop count zero, looping off and no prepared flag, so the
		// handler and onCompletion see only this player's state.
		loopCounter = 0;
		loopEnabled = false;
		playerPrepared = false;
		player = new MediaPlayer();
		player.setAudioStreamType(streamType);
		player.setLooping(loop);
		player.setVolume(100, 100);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnPreparedListener(this);
	}
	
	/**
	 * Called from onPrepared and when the phone line turns idle. It sets the audio mode for the
	 * state and vibrates only while ringing, then starts playback. With no screen attached, it
	 * opens SplashActivity in a new task.
	 */
	private void start() {
		switch (state) {
			case STATE_RINGTONE:
				audioManager.setMode(AudioManager.MODE_RINGTONE);
				vibrate();
				break;
			case STATE_VOICE:
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				setSpeakerphoneOn(false);
				break;
			case STATE_DECLINE:
				return;
		}
		setControlStream(false);
		player.start();
		Log.e("l", "" + listener);
		if (listener == null) {
			Intent intent = new Intent(this, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Undoes start: cancels vibration or turns the speaker off, returns to normal audio mode,
	 * restores the original volume stream, and pauses the player.
	 */
	private void pause() {
		switch (state) {
			case STATE_RINGTONE:
				vibrator.cancel();
				break;
			case STATE_VOICE:
				setSpeakerphoneOn(false);
				break;
			case STATE_DECLINE:
				return;
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
		setControlStream(true);
		player.pause();
	}
	
	private void stop() {
		pause();
		player.release();
		player = null;
	}
	
	public static void setWakeLock(final PowerManager.WakeLock wakeLock) {
		CallerService.wakeLock = wakeLock;
	}
	
	@Override
	public void onCreate() {
		Log.i("CallerService", "Create");
		super.onCreate();
		
		app = (FakeCall) getApplicationContext();
		app.getNotificator().cancel();
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		// The TimerTask runs on the timer's thread, so each 500 ms tick posts to the handler,
		// which updates the screen on the main thread.
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		};
		timer.schedule(timerTask, 0, 500);
		
		// Ringing begins as soon as the service is created, before any screen binds.
		playRingtone();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// This method is called when the BroadcastReceiver is receiving an Intent broadcast.
				if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					
					// IDLE resumes the fake call and RINGING pauses it; OFFHOOK leaves it as it
					// is.
					switch (telephonyManager.getCallState()) {
						case TelephonyManager.CALL_STATE_IDLE:
							start();
							break;
						case TelephonyManager.CALL_STATE_RINGING:
							pause();
							break;
						case TelephonyManager.CALL_STATE_OFFHOOK:
						default:
							break;
					}
				}
			}
		};
		
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		Log.i("CallerService", "Destroy");
		super.onDestroy();
		
		// Stops the ticks and the phone-state receiver, then releases and clears the static wake
		// lock.
		timer.cancel();
		timer.purge();
		timer = null;
		unregisterReceiver(receiver);
		
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only the looping stub replays and counts a loop. Any other finished voice declines. The
		// ringtone player loops by itself.
		if (loopEnabled) {
			loopCounter++;
			player.seekTo(0);
			player.start();
		} else {
			decline();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		decline();
		// Handled: false would also call onCompletion, which declines a second time.
		return true;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		playerPrepared = true;
		start();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("CallerService", "onBind");
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("CallerService", "onStartCommand");
		// START_STICKY asks the system to recreate the service if it is killed. onCreate then
		// rings again.
		return START_STICKY;
	}
	
	private final IBinder binder = new ServiceBinder();
	
	public class ServiceBinder extends Binder {
		public CallerService getService() {
			return CallerService.this;
		}
	}
	
	public interface OnStateListener {
		void decline();
		
		void setControlStream(int stream);
		
		void setCallTime(int time);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (listener != null && player != null && playerPrepared) {
				// For example, a 30000 ms stub replayed twice with the position at 5000 ms gives
				// (2 × 30000 + 5000) / 1000 = 65 seconds.
				listener.setCallTime((loopCounter * player.getDuration() + player.getCurrentPosition()) / 1000);
			}
		}
	};
}
