/*
 * Routes each launch to the caller screen while the scheduler reports a call in progress, and
 * otherwise to the free or paid dialer, as the settings choose.
 */
package ru.garrelio.fakecall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SplashActivity extends Activity {

	private static final String TAG = "SplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Create");
		super.onCreate(savedInstanceState);

		FakeCall app = (FakeCall) getApplicationContext();

		Intent intent = new Intent(this,
				(app.getScheduller().isCalling()) ? CallerActivity.class
												  : (app.getSettings().isFree()) ? DialerActivityFree.class : DialerActivityPaid.class);
		startActivity(intent);
	}
}
