package ru.garrelio.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import ru.garrelio.fakecall.app.Scheduller;
import ru.garrelio.fakecall.app.Settings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private FakeCall app;
	private Settings settings;

	@Before
	public void setUp() {
		app = (FakeCall) RuntimeEnvironment.getApplication();
		settings = app.getSettings();
	}

	@Test
	public void aDelayIsShownInTheLargestUnitThatFits() {
		long[] delays = { 1000, 59 * 1000, 60 * 1000, 90 * 60 * 1000, 2 * 24 * 60 * 60 * 1000 };
		String[] texts = { "1 second", "59 seconds", "1 minute", "1 hour", "2 days" };
		for (int i = 0; i < delays.length; i++) {
			settings.timeIn = delays[i];
			assertEquals(app.getString(R.string.time_in) + texts[i], settings.getFormattedTime());
		}
	}

	@Test
	public void aClockTimeGoesBeforeADelayAndShowsSecondsOnlyWhenSet() {
		Calendar at = Calendar.getInstance();
		at.set(2026, Calendar.DECEMBER, 16, 14, 5, 0);
		settings.timeIn = 60 * 1000;
		settings.timeAt = at.getTimeInMillis() / 1000 * 1000;
		assertEquals(app.getString(R.string.time_at) + "14:05", settings.getFormattedTime());
		settings.timeAt += 9 * 1000;
		assertEquals("14:05:09", settings.getFormattedTimeAt());
		settings.timeAt = settings.timeIn = 0;
		assertEquals("invalid time", settings.getFormattedTime());
	}

	@Test
	public void clearDropsThePendingCallAndKeepsCountersAndFlags() {
		settings.reviewCounter = 4;
		settings.paidShowed = settings.licenseChecked = true;
		settings.intentUri = "intent:#Intent;end";
		settings.timeAt = 5;
		settings.contactName = "Anna";
		settings.contactVoiceInRes = false;
		settings.save();
		Settings loaded = new Settings(app);
		assertEquals("Anna", loaded.contactName);
		assertFalse(loaded.contactVoiceInRes);

		loaded.clear();
		Settings cleared = new Settings(app);
		assertNull(cleared.intentUri);
		assertNull(cleared.contactName);
		assertEquals(0, cleared.timeAt);
		assertTrue(cleared.contactVoiceInRes);
		assertEquals(4, cleared.reviewCounter);
		assertTrue(cleared.paidShowed && cleared.licenseChecked);
	}

	@Test
	public void aStoredCallIsScheduledUntilItsTimeAndCallingAfter() {
		Scheduller scheduller = app.getScheduller();
		settings.timeAt = System.currentTimeMillis() + 60 * 1000;
		assertFalse(scheduller.isScheduled() || scheduller.isCalling());
		settings.intentUri = "intent:#Intent;end";
		assertTrue(scheduller.isScheduled() && !scheduller.isCalling());
		settings.timeAt = System.currentTimeMillis() - 1;
		assertTrue(scheduller.isCalling() && !scheduller.isScheduled());
	}
}
