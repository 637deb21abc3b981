/*
 * Runs the app under a FakeCall subclass that reports the paid package name, so every check of the
 * package name takes its paid branch. The first test follows the paid dialer through three routes:
 * the splash screen, a posted notification and the last button on the dialer, which opens the
 * app's own store page. The second test drives the licence dialog, whose check is always refused
 * in this build, through retry and then exit to the free app's store page.
 */
package ru.garrelio.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The paid build: the same app under another package name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PaidTest.PaidApp.class)
public class PaidTest {

	/**
	 * Robolectric creates this class as the Application because of the Config annotation. Only
	 * getPackageName changes, so the manifest and resources stay those of the free app.
	 */
	public static class PaidApp extends FakeCall {
		@Override
		public String getPackageName() {
			return "ru.garrelio.fakecall.paid";
		}
	}

	@Test
	public void thePaidBuildOpensItsOwnDialerAndAsksForAReview() {
		FakeCall app = (FakeCall) RuntimeEnvironment.getApplication();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash screen starts DialerActivityPaid, not DialerActivityFree, once the package
		// name ends in ".paid".
		assertEquals(DialerActivityPaid.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		app.getNotificator().notify("title", "text");
		// The notification is looked up with id 0. getSavedIntent unwraps the PendingIntent behind
		// contentIntent to reach the activity that a tap would open.
		assertEquals(DialerActivityPaid.class.getName(), shadowOf(shadowOf(app.getSystemService(android.app.NotificationManager.class))
				.getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());

		Activity dialer = Robolectric.buildActivity(DialerActivityPaid.class).setup().get();
		ViewGroup screen = (ViewGroup) ((ViewGroup) dialer.findViewById(android.R.id.content)).getChildAt(0);
		// The content root's first view holds the dialer layout, and its last child is taken to be
		// the store button. The expected uri uses the activity's own package name, so here it ends
		// in ".paid".
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		assertEquals(Uri.parse("market://details?id=" + dialer.getPackageName()), shadowOf(dialer).getNextStartedActivity().getData());
	}

	@Test
	public void theLicenceIsRefusedAndTheDialogOffersRetryOrTheFreeApp() {
		FakeCall app = (FakeCall) RuntimeEnvironment.getApplication();
		Activity dialer = Robolectric.buildActivity(DialerActivityPaid.class).setup().get();
		// The licence dialog is posted to the main looper, so the looper is drained before the
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialer.getString(R.string.license_message), shadowOf(licence).getMessage());
		assertTrue(licence.isShowing());
		// The first dialog ever shown is already hidden once the licence dialog is up.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());

		// Neutral retries the check. It is refused again, so the dialog stays and licenseChecked
		// stays false.
		licence.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(licence.isShowing());
		assertFalse(app.getSettings().licenseChecked);

		licence.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialer.isFinishing());
		// Negative finishes the dialer and opens the store page of the free package, which has no
		// ".paid" suffix.
		assertEquals(Uri.parse("market://details?id=ru.garrelio.fakecall"), shadowOf(dialer).getNextStartedActivity().getData());
	}
}
