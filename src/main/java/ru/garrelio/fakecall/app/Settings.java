/*
 * Holds app state in public fields mirrored to the private preferences file "settings". These are
 * review and paid counters, shown flags, a license flag, and the settings of one pending fake
 * call. The constructor resets the call fields and then loads each stored value, using the current
 * field as the default. Changes to fields persist only after save(). clear() resets and removes
 * the call settings but keeps the counters and flags. The formatting helpers turn timeAt or timeIn
 * into display text.
 */
package ru.garrelio.fakecall.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import ru.garrelio.fakecall.FakeCall;
import ru.garrelio.fakecall.R;

public class Settings
{
	private static final String SETTINGS = "settings";
	private static final String REVIEW_COUNTER = "review_counter";
	private static final String PAID_COUNTER = "paid_counter";
	private static final String REVIEW_SHOWED = "review_showed";
	private static final String PAID_SHOWED = "paid_showed";
	private static final String LICENSE_CHECKED = "license_checked";
	private static final String INTENT_URI = "intent_uri";
	private static final String TIME_AT = "time_at";
	private static final String TIME_IN = "time_in";
	private static final String CONTACT_ID = "contact_id";
	private static final String CONTACT_PHOTO_ID = "contact_photo_id";
	private static final String CONTACT_NAME = "contact_name";
	private static final String CONTACT_RINGTONE = "contact_ringtone";
	private static final String CONTACT_PHONE = "contact_phone";
	private static final String CONTACT_VOICE = "contact_voice";
	private static final String CONTACT_VOICE_IDX = "contact_voice_idx";
	private static final String CONTACT_VOICE_IN_RES = "contact_voice_in_res";
	private static final String CONTACT_VOICE_TITLE = "contact_voice_title";
	
	private FakeCall app;
	private SharedPreferences mgr;
	
	public int reviewCounter = 0;
	public int paidCounter = 0;
	public boolean reviewShowed = false;
	public boolean paidShowed = false;
	public boolean licenseChecked = false;
	
	// call settings
	public String intentUri = null;
	/**
	 * timeAt is an absolute time in epoch milliseconds; Scheduller compares it with
	 * System.currentTimeMillis(). timeIn is a duration in milliseconds.
	 */
	public long timeAt = 0;
	public long timeIn = 0;
	public long contactId = 0;
	public long contactPhotoId = 0;
	public String contactName = null;
	public String contactRingtone = null;
	public String contactPhone = null;
	public String contactVoice = null;
	/**
	 * Defaults to true, in both the initializer and unset().
	 */
	public boolean contactVoiceInRes = true;
	public String contactVoiceTitle = null;
	
	public Settings(FakeCall app)
	{
		this.app = app;
		// Resets the call fields first, so any key missing from the file loads as these defaults.
		unset();
		mgr = app.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
		reviewCounter = mgr.getInt(REVIEW_COUNTER, reviewCounter);
		paidCounter = mgr.getInt(PAID_COUNTER, paidCounter);
		reviewShowed = mgr.getBoolean(REVIEW_SHOWED, reviewShowed);
		paidShowed = mgr.getBoolean(PAID_SHOWED, paidShowed);
		licenseChecked = mgr.getBoolean(LICENSE_CHECKED, licenseChecked);
		intentUri = mgr.getString(INTENT_URI, intentUri);
		timeAt = mgr.getLong(TIME_AT, timeAt);
		timeIn = mgr.getLong(TIME_IN, timeIn);
		contactId = mgr.getLong(CONTACT_ID, contactId);
		contactPhotoId = mgr.getLong(CONTACT_PHOTO_ID, contactPhotoId);
		contactName = mgr.getString(CONTACT_NAME, contactName);
		contactRingtone = mgr.getString(CONTACT_RINGTONE, contactRingtone);
		contactPhone = mgr.getString(CONTACT_PHONE, contactPhone);
		contactVoice = mgr.getString(CONTACT_VOICE, contactVoice);
		contactVoiceInRes = mgr.getBoolean(CONTACT_VOICE_IN_RES, contactVoiceInRes);
		contactVoiceTitle = mgr.getString(CONTACT_VOICE_TITLE, contactVoiceTitle);
	}
	
	/**
	 * A positive timeAt wins over timeIn. If both are ≤ 0, the literal "invalid time" is returned.
	 */
	public String getFormattedTime()
	{
		return timeAt > 0
			? app.getResources().getString(R.string.time_at) + getFormattedTimeAt()
			: timeIn > 0 ? app.getResources().getString(R.string.time_in) + getFormattedTimeIn()
				: "invalid time";
	}	
	
	/**
	 * Time.set converts the epoch milliseconds to local clock fields. Seconds appear only when
	 * they are nonzero, so 14:05:00 uses the hour-minute format.
	 */
	public String getFormattedTimeAt()
	{
		Time time = new Time();
		time.set(timeAt);
		return time.second == 0 
			? app.getResources().getString(R.string.time_hm, time.hour, time.minute)
			: app.getResources().getString(R.string.time_hms, time.hour, time.minute, time.second);
	}
	
	/**
	 * Picks the largest unit whose truncated count stays under the next step. For example, 90000
	 * ms gives 90 s, shown as 1 minute with the seconds dropped. 172800000 ms gives 172800 s, then
	 * 2880 min, then 48 h, shown as 2 days.
	 */
	public String getFormattedTimeIn()
	{
		int t = (int)(timeIn / 1000), r;
		if (t < 60) 
			r = R.plurals.second;
		else
		{
			t /= 60;
			if (t < 60) 
				r = R.plurals.minute;
			else
			{
				t /= 60;
				if (t < 24) 
					r = R.plurals.hour;
				else 
				{
					t /= 24;
					r = R.plurals.day;
				}
			}
		}
		// The plural form is chosen for the same count t that is printed, so the unit word agrees
		// with the number.
		return app.getResources().getString(R.string.time_ds, t, app.getResources().getQuantityString(r, t));
	}	
	
	public boolean isFree()
	{
		// Only this exact package name counts as free; any other package name is treated as paid.
		return app.getPackageName().equals("ru.garrelio.fakecall");
	}
	
	public void save()
	{
		SharedPreferences.Editor editor = mgr.edit();
		editor.putInt(REVIEW_COUNTER, reviewCounter);
		editor.putInt(PAID_COUNTER, paidCounter);
		editor.putBoolean(REVIEW_SHOWED, reviewShowed);
		editor.putBoolean(PAID_SHOWED, paidShowed);
		editor.putBoolean(LICENSE_CHECKED, licenseChecked);
		editor.putString(INTENT_URI, intentUri);
		editor.putLong(TIME_AT, timeAt);
		editor.putLong(TIME_IN, timeIn);
		editor.putLong(CONTACT_ID, contactId);
		editor.putLong(CONTACT_PHOTO_ID, contactPhotoId);
		editor.putString(CONTACT_NAME, contactName);
		editor.putString(CONTACT_RINGTONE, contactRingtone);
		editor.putString(CONTACT_PHONE, contactPhone);
		editor.putString(CONTACT_VOICE, contactVoice);
		editor.putBoolean(CONTACT_VOICE_IN_RES, contactVoiceInRes);
		editor.putString(CONTACT_VOICE_TITLE, contactVoiceTitle);
		// commit writes synchronously, so the values are on disk when save returns.
		editor.commit();
	}
	
	public void clear()
	{
		unset();
		// Only call-related keys are removed; the counters, shown flags and license flag stay
		// stored.
		SharedPreferences.Editor editor = mgr.edit();
		editor.remove(INTENT_URI);
		editor.remove(TIME_AT);
		editor.remove(TIME_IN);
		editor.remove(CONTACT_ID);
		editor.remove(CONTACT_PHOTO_ID);
		editor.remove(CONTACT_NAME);
		editor.remove(CONTACT_RINGTONE);
		editor.remove(CONTACT_PHONE);
		editor.remove(CONTACT_VOICE);
		editor.remove(CONTACT_VOICE_IDX);
		editor.remove(CONTACT_VOICE_IN_RES);
		editor.remove(CONTACT_VOICE_TITLE);
		editor.commit();
	}	
	
	/**
	 * Resets the call fields only; the counters and flags in memory are not touched.
	 */
	private void unset()
	{
		intentUri = null;
		timeAt = 0;
		timeIn = 0;
		contactId = 0;
		contactPhotoId = 0;
		contactName = null;
		contactRingtone = null;
		contactPhone = null;
		contactVoice = null;
		contactVoiceInRes = true;
		contactVoiceTitle = null;		
	}
	
	/**
	 * After this, save, clear and the formatting methods would throw, because app and mgr are
	 * null.
	 */
	public void destroy()
	{
    	app = null;
    	mgr = null;		
	}
}
