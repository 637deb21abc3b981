/*
 * Wraps AlarmManager to send a broadcast intent at a wall-clock time, waking the device if needed.
 * The state checks read Settings: a call counts as scheduled while now ≤ timeAt and as calling
 * once now passes timeAt. Both are false while intentUri is null.
 */
package ru.garrelio.fakecall.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.garrelio.fakecall.FakeCall;

public class Scheduller
{
	private FakeCall app;
	private AlarmManager mgr;
	
	public Scheduller(FakeCall app)
	{
		this.app = app;
		mgr = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
	}
	
	public boolean isScheduled()
	{
		return app.getSettings().intentUri != null && System.currentTimeMillis() <= app.getSettings().timeAt;
	}
	
	public boolean isCalling()
	{
		Log.e("c", app.getSettings().intentUri + " " + System.currentTimeMillis() + " " + app.getSettings().timeAt);
		return app.getSettings().intentUri != null && System.currentTimeMillis() > app.getSettings().timeAt;
	}
	
	public void schedule(Intent intent, long attime)
	{
		// With request code 0 and FLAG_UPDATE_CURRENT, an intent that matches an earlier one
		// reuses that PendingIntent, so the new alarm replaces the old. cancel only works when
		// given a matching intent.
		PendingIntent pi = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.set(AlarmManager.RTC_WAKEUP, attime, pi);
	}
	
	public void cancel(Intent intent)
	{
		PendingIntent pi = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.cancel(pi);
	}
	
	public void destroy()
	{
    	app = null;
    	mgr = null;		
	}
}
