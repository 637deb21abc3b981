/*
 * Posts and cancels one status-bar notification with the fixed id 0, so each notify replaces the
 * one before. Tapping it opens the free or the paid dialer activity, as Settings decides. After
 * destroy the instance must not be used, since both references are null.
 */
package ru.garrelio.fakecall.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ru.garrelio.fakecall.DialerActivityFree;
import ru.garrelio.fakecall.DialerActivityPaid;
import ru.garrelio.fakecall.FakeCall;
import ru.garrelio.fakecall.R;

public class Notificator
{
	private FakeCall app;
	private NotificationManager mgr;
	
	public Notificator(FakeCall app)
	{
		this.app = app;
		mgr = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
    
	public void notify(String title, String text, int flags)
	{
		Intent intent = new Intent(app, app.getSettings().isFree() ? DialerActivityFree.class : DialerActivityPaid.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it, instead
        // of creating a new one on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(R.drawable.ic_fc_status_bar, text, System.currentTimeMillis());
        notification.setLatestEventInfo(app, title, text, pendingIntent);
        // The caller's flags are added on top of the defaults; the two-argument overload passes 0,
        // which adds none.
        notification.flags |= flags;
        mgr.notify(0, notification);
	}
	
	public void notify(String title, String text)
	{
		notify(title, text, 0);
	}
	
	public void cancel()
	{
		mgr.cancel(0);
	}	
	
	public void destroy()
	{
    	app = null;
    	mgr = null;		
	}
}
