/*
 * The paid build of the dialer. Until one license check has passed, each creation shows a progress
 * dialog and asks the licensing library for access. The callback passes its result to
 * checkerResult, which posts it to a handler made on the UI thread. A denial clears licenseChecked
 * and shows DIALOG_LICENSE, an allow sets licenseChecked, and an error only closes the progress
 * dialog.
 */
package ru.garrelio.fakecall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.flurry.android.FlurryAgent;

public class DialerActivityPaid extends DialerActivity
{
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	private ProgressDialog dialog;
	private LicenseChecker checker;
	private Handler handler;

	/**
	 * 1 means allowed, 0 denied and -1 error. An error leaves licenseChecked as it was, so the
	 * next creation checks again.
	 */
	private void checkerResult(final int result)
	{
		handler.post(new Runnable() {
			@Override public void run()
			{
				dialog.dismiss();
				if(0 == result)
				{
					app.getSettings().licenseChecked = false;
					showDialog(DIALOG_LICENSE);
				}
				else if(1 == result)
					app.getSettings().licenseChecked = true;
			}
		});
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.dialer_activity_paid);

		super.onCreate(savedInstanceState);

		if(!app.getSettings().licenseChecked)
		{
			createProgressDialog();
			// Made on the UI thread before the check starts, because checkerResult posts to it.
			handler = new Handler();

			String deviceId =
				Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			checker = new LicenseChecker(this, new ServerManagedPolicy(this,
				new AESObfuscator(SALT, getPackageName(), deviceId)),
				BASE64_PUBLIC_KEY);
			checker.checkAccess(new CheckerCallback());
		}
	}

	@Override public void onStart()
	{
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();

		// checker exists only when a check was started, hence the null test.
		if(null != checker) checker.onDestroy();
	}

	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case DIALOG_LICENSE:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.license_title)
				.setMessage(R.string.license_message)
				.setCancelable(false)
				.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface service, int id)
					{
						finish();
					}
				})
				.setNegativeButton(R.string.free, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface service, int id)
					{
						finish();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=ru.garrelio.fakecall"));
						startActivity(intent);
					}
				})
				.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface service, int id)
					{
						createProgressDialog();
						checker.checkAccess(new CheckerCallback());
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	private void createProgressDialog()
	{
		dialog = ProgressDialog.show(
			this, null, getResources().getString(R.string.license_title), true, false);
	}


	private class CheckerCallback implements LicenseCheckerCallback
	{
		public void allow()
		{
			// A result that arrives once the activity is finishing is dropped, so no dialog
			// appears on a closing screen.
			if(!isFinishing())
			{
				Log.e("License", "allow");
				checkerResult(1);
			}
		}

		public void dontAllow()
		{
			if(!isFinishing())
			{
				Log.e("License", "dontAllow");
				checkerResult(0);
			}
		}

		public void applicationError(ApplicationErrorCode errorCode)
		{
			if(!isFinishing())
			{
				Log.e("License", "applicationError " + errorCode.toString());
				checkerResult(-1);
			}
		}
	}
}
