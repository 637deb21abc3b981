package ru.garrelio.fakecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.net.URISyntaxException;

public class LaunchReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		FakeCall app = (FakeCall) context.getApplicationContext();

		// Only a call that is already scheduled is re-armed, using the stored intent URI and time.
		// Nothing happens otherwise.
		if (app.getScheduller().isScheduled()) {

			String title = context.getResources().getString(R.string.app_name);
			String text;

			try {

				text = app.getSettings().getFormattedTime();

				app.getNotificator().notify(title, text, 2);

				Intent i = Intent.parseUri(app.getSettings().intentUri, Intent.URI_INTENT_SCHEME);
				// parseUri sets ACTION_VIEW on an intent stored without an action. Cancelling the
				// alarm needs an intent equal to the dialer's, so the action is dropped again.
				i.setAction(null);
				app.getScheduller().schedule(i, app.getSettings().timeAt);

			} catch (URISyntaxException e) {

				// If the stored URI cannot be parsed, the call is not re-armed. The user is told
				// by a notification and a toast.
				text = context.getResources().getString(R.string.app_restart_failed);

				app.getNotificator().notify(title, text);

				Toast.makeText(context, title + ": " + text, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
