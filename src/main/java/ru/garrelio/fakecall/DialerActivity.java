/*
 * Sets up a simulated incoming call. The user picks a contact, a voice and either a delay or a
 * clock time, then checks the call toggle to send or schedule a broadcast to CallerReceiver. Every
 * choice is kept in the Settings object shared through app, which the scheduler, notificator and
 * countdown also read. onResume rebuilds the screen from it, and toggleCall either schedules or
 * cancels. While a call is pending, a Timer updates personHolder.elapsedTime every second. The
 * static isFinish flag lets onPause tell a trip to a picker activity apart from leaving the
 * screen.
 */
package ru.garrelio.fakecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.garrelio.fakecall.app.Settings;

public abstract class DialerActivity extends BaseActivity
	implements TimePickerDialog.OnTimeSetListener
{
	/**
	 * Dialog ids run on from 0, so a subclass can handle DIALOG_PAID or DIALOG_LICENSE in its own
	 * onCreateDialog and pass any other id up here.
	 */
	protected static final int DIALOG_TIME_PICKER = 0;
	protected static final int DIALOG_REVIEW = DIALOG_TIME_PICKER + 1;
	protected static final int DIALOG_PAID = DIALOG_REVIEW + 1;
	protected static final int DIALOG_LICENSE = DIALOG_PAID + 1;

	/**
	 * Event name and parameter keys and values for the call event that scheduleCall logs.
	 */
	private static final String FLURRY_EVENT_CALL = "call";
	private static final String FLURRY_KEY_VOICE = "voice_1.2.0";
	private static final String FLURRY_KEY_TIME = "time_1.1.0";
	private static final String FLURRY_KEY_CONTACT = "contact";
	private static final String FLURRY_VALUE_UNDEFINED = "undefined";
	private static final String FLURRY_VALUE_DEFINED = "defined";

	/**
	 * Lets onActivityResult tell the voice picker's result from the contact picker's.
	 */
	private static final int REQUEST_CONTACT_PICKER = 0;
	private static final int REQUEST_VOICE_PICKER = REQUEST_CONTACT_PICKER + 1;

	private TextView labelVoice;
	private Button buttonTime;
	private ToggleButton buttonCall;
	private Button buttonContacts;
	private LinearLayout layoutTimes;
	private Timer timer;
	/**
	 * Static, so all instances share it. It is cleared just before a picker is launched, and the
	 * next onPause sets it back, so only that one pause skips the save-or-clear step.
	 */
	private static boolean isFinish = true;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// No setContentView here: each shown subclass sets its layout before calling this, so
		// these lookups find the views.
		labelVoice = (TextView) findViewById(R.id.voice_label);
		buttonTime = (Button) findViewById(R.id.time);
		buttonCall = (ToggleButton) findViewById(R.id.call);
		buttonContacts = (Button) findViewById(R.id.contacts);
		layoutTimes = (LinearLayout) findViewById(R.id.times);
	}

	@Override public void onResume()
	{
		super.onResume();

		// A null title means no voice was chosen, so the default label is shown.
		if(app.getSettings().contactVoiceTitle == null)
			labelVoice.setText(R.string.dialer_voice);
		else labelVoice.setText(app.getSettings().contactVoiceTitle);

		// Restores the toggle from the scheduler. toggleCall(null) then redraws the controls; with
		// a null view it only restarts the countdown and never schedules or cancels.
		buttonCall.setChecked(app.getScheduller().isScheduled());
		toggleCall(null);

		// The delay buttons are rebuilt from timeIn. Children 0 to 4 stand for 1, 2, 3, 5 and 10
		// minutes in milliseconds, so timeIn 180000 checks child 2 and any other value leaves all
		// unchecked. timeIn wins: only when it is zero does a positive timeAt become the time
		// button's label.
		int count = layoutTimes.getChildCount();
		for(int i=0; i<count; i++) ((ToggleButton) layoutTimes.getChildAt(i)).setChecked(false);

		buttonTime.setText(R.string.dialer_time);
		long intime = app.getSettings().timeIn;
		if(0 < intime)
		{
			if(60*1000 == intime) ((ToggleButton) layoutTimes.getChildAt(0)).setChecked(true);
			else if(120*1000 == intime) ((ToggleButton) layoutTimes.getChildAt(1)).setChecked(true);
			else if(180*1000 == intime) ((ToggleButton) layoutTimes.getChildAt(2)).setChecked(true);
			else if(300*1000 == intime) ((ToggleButton) layoutTimes.getChildAt(3)).setChecked(true);
			else if(600*1000 == intime) ((ToggleButton) layoutTimes.getChildAt(4)).setChecked(true);
		}
		else if(0 < app.getSettings().timeAt)
			buttonTime.setText(app.getSettings().getFormattedTimeAt());
	}

	@Override public void onPause()
	{
		super.onPause();

		// Outside a picker trip, an armed call saves the settings, stops the countdown and closes
		// the screen; an unarmed one clears the unsaved choices.
		if(isFinish)
		{
			if(buttonCall.isChecked())
			{
				app.getSettings().save();
				cancelTimer();
				finish();
			}
			else app.getSettings().clear();
		}
		else isFinish = true;
	}

	@Override public void onStop()
	{
		super.onStop();

		// Ends the analytics session that each subclass starts in onStart.
		FlurryAgent.onEndSession(this);
	}

	/**
	 * The counter is raised before the modulo, so a press that takes it from 4 to 5 shows the
	 * dialog instead of going back.
	 */
	@Override public void onBackPressed()
	{
		// Ask for a review on every 5th back press until answered
		if(!app.getSettings().reviewShowed && 0 == (++app.getSettings().reviewCounter % 5))
			showDialog(DIALOG_REVIEW);
		else super.onBackPressed();
	}

	@Override public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);

		switch(reqCode)
		{
			case REQUEST_VOICE_PICKER:
				if(Activity.RESULT_OK == resultCode)
				{
					// A missing in-resource extra keeps the previous flag; the title becomes the
					// label.
					app.getSettings().contactVoice = data.getStringExtra(VoiceFragment.KEY_DATA);
					app.getSettings().contactVoiceInRes = data.getBooleanExtra(VoiceFragment.KEY_IN_RES,
							app.getSettings().contactVoiceInRes);
					app.getSettings().contactVoiceTitle = data.getStringExtra(VoiceFragment.KEY_TITLE);

					labelVoice.setText(app.getSettings().contactVoiceTitle);
				}
				break;
			case REQUEST_CONTACT_PICKER:
				if(Activity.RESULT_OK == resultCode)
				{
					// The getters below rely on these column positions, 0 to 4, in this order.
					Cursor cursor = getContentResolver().query(data.getData(), new String[] {
							Contacts._ID,
							Contacts.PHOTO_ID,
							Contacts.DISPLAY_NAME,
							Contacts.CUSTOM_RINGTONE,
							Contacts.HAS_PHONE_NUMBER
					}, null, null, null);

					// Only the first row is read. When the contact has no number, contactPhone
					// is cleared.
					if(cursor.moveToFirst())
					{
						app.getSettings().contactId = cursor.getLong(0);
						app.getSettings().contactPhotoId = cursor.getLong(1);
						app.getSettings().contactName = cursor.getString(2);
						app.getSettings().contactRingtone = cursor.getString(3);
						app.getSettings().contactPhone = null;
						if(0 < cursor.getInt(4))
						{
							// Reads the first phone row for this contact id. No sort order is
							// given, so with several numbers the provider decides which comes
							// first.
							String where = Data.CONTACT_ID + "=" + app.getSettings().contactId;
							Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, where, null, null);
							if(phones.moveToFirst()) app.getSettings().contactPhone =
									phones.getString(phones.getColumnIndex(Phone.NUMBER));
							phones.close();
						}

						showContact();
					}
					cursor.close();
				} break;
		}
	}

	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case DIALOG_TIME_PICKER:
				// Create time picker for next minute
				Time now = new Time();
				now.setToNow();
				now.minute += 1;
				now.normalize(true);
				dialog = new TimePickerDialog(this, this, now.hour, now.minute, true);
				break;
			case DIALOG_REVIEW:
				// Every button closes the activity. Now and No set reviewShowed to stop further
				// prompts, while Later keeps the every-fifth-press counter running.
				dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.review_message)
				.setCancelable(false)
				.setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						app.getSettings().reviewShowed = true;
						finish();
						clickReview(null);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						app.getSettings().reviewShowed = true;
						finish();
					}
				})
				.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override public void onTimeSet(TimePicker view, int hour, int minute)
	{
		// A clock time and a delay exclude each other: both are reset and only timeAt is set
		// below.
		app.getSettings().timeAt = app.getSettings().timeIn = 0;

		// Toggle button off because time has changed
		int count = layoutTimes.getChildCount();
		for(int i=0; i<count; i++) ((ToggleButton) layoutTimes.getChildAt(i)).setChecked(false);

		Time time = new Time();
		time.setToNow();
		long now = time.toMillis(true);

		// Builds today's date with the picked hour and minute and zero seconds. At 22:30, picking
		// 07:00 gives today 07:00, which is past, so one day is added and the result is 07:00
		// tomorrow. Picking the current minute once some seconds have passed also moves to the
		// next day.
		time.second = 0;
		time.hour = hour;
		time.minute = minute;

		// Set time in the future, if in the past - add a day
		app.getSettings().timeAt = time.toMillis(true);
		if(now > app.getSettings().timeAt)
		{
			time.monthDay += 1;
			app.getSettings().timeAt = time.toMillis(true);
		}

		buttonTime.setText(app.getSettings().getFormattedTimeAt());
	}

	/**
	 * v is the pressed toggle, whose state has already flipped when the click arrives. Unchecking
	 * the selected button therefore leaves no delay at all; minutes 5 gives timeIn 300000.
	 */
	private void setInTime(final int minutes, final View v)
	{
		app.getSettings().timeAt = app.getSettings().timeIn = 0;

		// Toggle other buttons off because time has changed
		int count = layoutTimes.getChildCount();
		for(int i=0; i<count; i++)
		{
			ToggleButton button = (ToggleButton) layoutTimes.getChildAt(i);
			if(v != button) button.setChecked(false);
		}

		if(((ToggleButton) v).isChecked())
			app.getSettings().timeIn = minutes * 1000 * 60;

		// Clears the clock-time label, since timeAt was reset above.
		buttonTime.setText(R.string.dialer_time);
	}

	/**
	 * Contact id 0 is logged as undefined. A bundled voice is logged by its title and any other
	 * voice as defined. The time is logged as the delay in milliseconds, or as defined for a clock
	 * time.
	 */
	private void scheduleCall()
	{
		// Log call context to Flurry Analytics
		Map<String, String> params = new HashMap<String, String>();

		if(0 == app.getSettings().contactId)
			params.put(FLURRY_KEY_CONTACT, FLURRY_VALUE_UNDEFINED);
		else params.put(FLURRY_KEY_CONTACT, FLURRY_VALUE_DEFINED);

		if(null == app.getSettings().contactVoice)
			params.put(FLURRY_KEY_VOICE, FLURRY_VALUE_UNDEFINED);
		else if(app.getSettings().contactVoiceInRes)
			params.put(FLURRY_KEY_VOICE, app.getSettings().contactVoiceTitle);
		else params.put(FLURRY_KEY_VOICE, FLURRY_VALUE_DEFINED);

		if(0 < app.getSettings().timeIn)
			params.put(FLURRY_KEY_TIME, String.valueOf(app.getSettings().timeIn));
		else if(0 < app.getSettings().timeAt)
			params.put(FLURRY_KEY_TIME, FLURRY_VALUE_DEFINED);
		else params.put(FLURRY_KEY_TIME, FLURRY_VALUE_UNDEFINED);

		FlurryAgent.logEvent(FLURRY_EVENT_CALL, params);

		Intent intent = new Intent(this, CallerReceiver.class);
		// Save intent URI, in the intent: scheme that LaunchReceiver parses it with
		app.getSettings().intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);

		// With no time set, the call fires at once: timeAt records now and the broadcast is sent
		// directly, with no scheduler, notification or countdown.
		if(0 == app.getSettings().timeAt
		&& 0 == app.getSettings().timeIn)
		{
			app.getSettings().timeAt = System.currentTimeMillis();
			sendBroadcast(intent);
		}
		else
		{
			Toast.makeText(this, app.getSettings().getFormattedTime(), Toast.LENGTH_SHORT)
				.show();

			// Turns a delay into an absolute time, so the scheduler and the countdown both read
			// only timeAt; timeIn 120000 at time T gives T + 120000.
			if(0 < app.getSettings().timeIn)
				app.getSettings().timeAt = app.getSettings().timeIn +
					System.currentTimeMillis();

			String title = getResources().getString(R.string.app_name), text =
				app.getSettings().getFormattedTime();
			app.getNotificator().notify(title, text, 2);

			app.getScheduller().schedule(intent, app.getSettings().timeAt);
			scheduleTimer();
		}
	}

	private void scheduleTimer()
	{
		// Runs at once and then every second on a worker thread. The body is posted to the UI
		// thread because it changes a view. Once timeAt has passed, the timer cancels itself and
		// hides the label.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override public void run()
			{
				runOnUiThread(new Runnable() {
					@Override public void run()
					{
						long remainingTime =
							app.getSettings().timeAt - System.currentTimeMillis();

						if(0 > remainingTime) cancelTimer();
						else
						{
							// Converts to seconds left. Above one hour it uses hours, minutes and
							// seconds, so 3725 gives 1, 2, 5. Otherwise it uses minutes and
							// seconds, so 125 gives 2, 5, and exactly 3600 gives 60, 0.
							remainingTime /= 1000;
							personHolder.elapsedTime.setText(app.getResources().getString(R.string.time_in) +
								((60 * 60) < remainingTime ?
									getResources().getString(R.string.time_hms,
										remainingTime / (60 * 60),
										(remainingTime % (60 * 60)) / 60,
										(remainingTime % (60 * 60)) % 60) :
									getResources().getString(R.string.time_hm,
										remainingTime / 60,
										remainingTime % 60)));
						}
					}
				});
			}
		}, 0, 1 * 1000);
		personHolder.elapsedTime.setVisibility(View.VISIBLE);
	}

	private void cancelCall()
	{
		cancelTimer();
		// For a delay, drops the absolute timeAt worked out in scheduleCall and keeps timeIn as
		// the choice; a chosen clock time keeps its timeAt.
		if(0 < app.getSettings().timeIn) app.getSettings().timeAt = 0;

		app.getSettings().intentUri = null;
		app.getNotificator().cancel();
		// Cancels with a new intent to the same receiver, built the same way as the one scheduled
		// in scheduleCall.
		app.getScheduller().cancel(new Intent(this, CallerReceiver.class));
	}

	private void cancelTimer()
	{
		// The null check lets onPause, cancelCall and the tick itself each call this more than
		// once.
		if(null != timer)
		{
			timer.cancel();
			timer.purge();
			timer = null;
			personHolder.elapsedTime.setVisibility(View.GONE);
		}
	}

	/**
	 * Converts density-independent pixels to pixels for this screen and truncates the result; 74
	 * dp at density 2.0 gives 148.
	 */
	private int dp2px(float dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
			getResources().getDisplayMetrics());
	}


	public void clickVoice(View v)
	{
		// The voice label is not locked by toggleCall, so this check keeps it inert while a call
		// is armed.
		if(!buttonCall.isChecked())
		{
			isFinish = false;

			Intent intent = new Intent(this, VoiceActivity.class);
			startActivityForResult(intent, REQUEST_VOICE_PICKER);
		}
	}


	public void clickTime(View v)
	{
		// Removing the dialog first makes onCreateDialog run again, so the picker opens at the
		// next minute from now rather than a cached time.
		removeDialog(DIALOG_TIME_PICKER);
		showDialog(DIALOG_TIME_PICKER);
	}


	/**
	 * The layout calls this with the toggle view, and onResume calls it with null. With a view,
	 * the new checked state schedules or cancels the call. The colour, the icon and the locks on
	 * the time, contact and delay buttons then follow the checked state.
	 */
	public void toggleCall(View v)
	{
		int res = R.drawable.ic_in_call_touch_answer, color = 0xff99ce3f;

		if(buttonCall.isChecked())
		{
			res = R.drawable.ic_in_call_touch_end;
			color = 0xffff6072;
			if(null == v) scheduleTimer();
			else scheduleCall();
		}
		else if(null != v) cancelCall();

		buttonCall.setTextColor(color);
		buttonTime.setEnabled(!buttonCall.isChecked());
		buttonContacts.setEnabled(!buttonCall.isChecked());
		int count = layoutTimes.getChildCount();
		for(int i=0; i<count; i++)
			((ToggleButton) layoutTimes.getChildAt(i)).setEnabled(!buttonCall.isChecked());

		Bitmap image = BitmapFactory.decodeResource(getResources(), res);
		BitmapDrawable drawable = new BitmapDrawable(image);
		// Scales the icon to 74 by 60 dp and places it above the text.
		drawable.setBounds(0, 0, dp2px(74), dp2px(60));
		buttonCall.setCompoundDrawables(null, drawable, null, null);
	}


	/**
	 * isFinish is cleared only after the picker has started; when no app handles the pick, nothing
	 * changes.
	 */
	@Override public void clickContacts(View v)
	{
		if(!buttonCall.isChecked())
		{
			Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
			intent.setType(Contacts.CONTENT_TYPE);

			try
			{
				startActivityForResult(intent, REQUEST_CONTACT_PICKER);
			}
			catch(ActivityNotFoundException e)
			{
				return;
			}

			isFinish = false;
		}
	}

	public void click1m(View v)
	{
		setInTime(1, v);
	}

	public void click2m(View v)
	{
		setInTime(2, v);
	}

	public void click3m(View v)
	{
		setInTime(3, v);
	}

	public void click5m(View v)
	{
		setInTime(5, v);
	}

	public void click10m(View v)
	{
		setInTime(10, v);
	}

	/**
	 * Opens this package's own store page; a missing handler is ignored.
	 */
	public void clickReview(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		try
		{
			startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			// No store is installed to open the page.
		}
	}
}
