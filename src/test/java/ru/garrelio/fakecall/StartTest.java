/*
 * Opens the app as a launcher tap would. The test resolves the manifest's single MAIN/LAUNCHER
 * activity and builds it with that intent. It then builds whatever activity the splash screen
 * started next, again with that intent. Finally it asserts that this is the free dialer with its
 * full call-card view set, and prints its class and name text.
 */
package ru.garrelio.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app from the launcher entry that the manifest declares and prints which screen opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensTheFreeDialerAskingForAContact() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// Exactly one launcher entry must exist in this package; the next line takes the first.
		assertEquals(1, launchers.size());
		Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);

		// The launch intent is passed along, so the splash screen sees the action and category a
		// launcher sends.
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The recorded intent is reused, so any extras the splash screen set reach the dialer. If
		// the splash screen started nothing, next is null and this line throws.
		Activity dialer = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

		assertEquals(DialerActivityFree.class, dialer.getClass());
		for (int id : new int[] { R.id.voice_button, R.id.voice_label, R.id.time, R.id.call, R.id.contacts, R.id.market_button,
				R.id.callCardPersonInfo, R.id.photo, R.id.elapsedTime, R.id.organization, R.id.label, R.id.phoneNumber,
				R.id.callTypeLabel, R.id.socialStatus }) {
			// The view's resource entry name is the failure message, so a missing view is reported
			// by name.
			assertNotNull(dialer.getResources().getResourceEntryName(id), dialer.findViewById(id));
		}
		// The times row must hold exactly five child views.
		assertEquals(5, ((LinearLayout) dialer.findViewById(R.id.times)).getChildCount());
		String card = ((TextView) dialer.findViewById(R.id.name)).getText().toString();
		// A fresh app has no contact chosen, so the name field shows the person_pick prompt.
		assertEquals(dialer.getString(R.string.person_pick), card);
		System.out.println("Fake Call opened " + dialer.getClass().getSimpleName() + ": \"" + card + "\"");
	}
}
