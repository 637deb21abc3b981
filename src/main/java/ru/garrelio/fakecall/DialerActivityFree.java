/*
 * The free build of the dialer. It sets its own layout before the shared setup and starts the
 * analytics session that the base class ends in onStop. On every tenth creation it offers the paid
 * build through DIALOG_PAID, until the user answers Now or No.
 */
package ru.garrelio.fakecall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;

public class DialerActivityFree extends DialerActivity
{
	@Override public void onCreate(Bundle savedInstanceState)
	{
		// Must come before super.onCreate, which looks up the views in this layout.
		setContentView(R.layout.dialer_activity_free);

		super.onCreate(savedInstanceState);

		// Offer the paid version on every 10th launch until answered
		if(!app.getSettings().paidShowed)
			if(0 == (++app.getSettings().paidCounter % 10))
				showDialog(DIALOG_PAID);
	}

	@Override public void onStart()
	{
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			// Unlike the review dialog, these buttons only dismiss, so the screen stays open.
			// Later leaves paidShowed false, so the offer returns ten creations later.
			case DIALOG_PAID:
				dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.paid_message)
				.setCancelable(false)
				.setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						app.getSettings().paidShowed = true;
						dialog.dismiss();
						clickPaid(null);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						app.getSettings().paidShowed = true;
						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	/**
	 * Opens the paid build's store page; a missing handler is ignored.
	 */
	public void clickPaid(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=ru.garrelio.fakecall.paid"));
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
