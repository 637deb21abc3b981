/*
 * Tests the voice picker from both ends. VoiceActivity shows VoiceFragment lists in tabs:
 * application voices, phone and sdcard media, and favourites. The tests cover tapping a voice to
 * return it to the dialer, and long-press menus that add, rename, retype and delete favourites.
 * Other tests check that SQLiteManager keys favourites on their data, and that
 * AlphabetSimpleCursorAdapter maps letters to positions. showTab must run before a tab's list is
 * read, because the fragment for a tag only exists once its tab is selected and the main looper
 * has run.
 */
package ru.garrelio.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import ru.garrelio.fakecall.app.AlphabetSimpleCursorAdapter;
import ru.garrelio.fakecall.app.SQLiteManager;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	/**
	 * Fetched anew in setUp, because Robolectric gives each test a fresh Application.
	 */
	private FakeCall app;

	@Before
	public void setUp() {
		app = (FakeCall) RuntimeEnvironment.getApplication();
	}

	/**
	 * Switches the TabHost and drains the main looper so the tab's fragment transaction completes.
	 * The fragment's listView field is then read; the adapter may be null for a tab with nothing
	 * to show.
	 */
	private static ListView showTab(VoiceActivity picker, String tag) {
		((TabHost) picker.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
		return fragment(picker, tag).listView;
	}

	private static VoiceFragment fragment(VoiceActivity picker, String tag) {
		return (VoiceFragment) picker.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String title(ListView list, int position) {
		Object item = list.getItemAtPosition(position);
		// Media tabs are backed by a Cursor, whose column 1 holds the title in the fragment's
		// projection. The application and favourites tabs hold maps keyed by KEY_TITLE.
		return item instanceof Cursor ? ((Cursor) item).getString(1) : ((Map<?, ?>) item).get(VoiceFragment.KEY_TITLE).toString();
	}

	@Test
	public void aTappedApplicationVoiceIsShownOnTheDialer() {
		ActivityController<DialerActivityFree> controller = Robolectric.buildActivity(DialerActivityFree.class).setup();
		DialerActivity dialer = controller.get();
		dialer.findViewById(R.id.voice_button).performClick();
		// The voice button starts the picker for a result. The same request intent builds the
		// picker and later delivers the result, so the request codes match.
		Intent request = shadowOf(dialer).getNextStartedActivityForResult().intent;
		// The dialer is paused while the picker runs and resumed after receiveResult, matching the
		// order of a real return.
		controller.pause();
		VoiceActivity picker = Robolectric.buildActivity(VoiceActivity.class, request).setup().get();

		ListView voices = showTab(picker, VoiceFragment.TAG_APPLICATION);
		assertEquals("Female", ((Map<?, ?>) voices.getItemAtPosition(1)).get(VoiceFragment.KEY_TYPE));
		// Item 1 is passed as both position and id, with a null view. The picker then finishes
		// with data "v2".
		voices.performItemClick(null, 1, 1);

		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("v2", result.getStringExtra(VoiceFragment.KEY_DATA));
		shadowOf(dialer).receiveResult(request, Activity.RESULT_OK, result);
		controller.resume();
		// After resume, the label shows the picked voice's title. The settings keep its data and
		// the in-resources flag.
		assertEquals("Home", ((TextView) dialer.findViewById(R.id.voice_label)).getText().toString());
		assertEquals("v2", app.getSettings().contactVoice);
		assertTrue(app.getSettings().contactVoiceInRes);
	}

	@Test
	public void phoneAndSdcardTabsListMediaByNameAndReturnTheFile() {
		// The table names match the first path segment of the MediaStore internal and external
		// content uris.
		SqlProvider.register(MediaStore.AUTHORITY, "internal (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT)",
				"external (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT)");
		ContentValues ring = new ContentValues();
		ring.put(MediaStore.Audio.Media.DISPLAY_NAME, "Ring.ogg");
		ring.put(MediaStore.Audio.Media.DATA, "/system/media/Ring.ogg");
		app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ring);
		ring.put(MediaStore.Audio.Media.DISPLAY_NAME, "Bell.ogg");
		ring.put(MediaStore.Audio.Media.DATA, "/system/media/Bell.ogg");
		// Bell is inserted after Ring.
		app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ring);
		VoiceActivity picker = Robolectric.buildActivity(VoiceActivity.class).setup().get();

		// The sdcard tab gets no adapter in this setup.
		assertNull(showTab(picker, VoiceFragment.TAG_SDCARD).getAdapter());
		ListView phone = showTab(picker, VoiceFragment.TAG_PHONE);
		// The phone list is sorted by name, so Bell comes first although it was inserted second,
		// and position 1 is Ring.
		assertEquals("Bell.ogg", title(phone, 0));
		// A long press is consumed and returns true.
		assertTrue(fragment(picker, VoiceFragment.TAG_PHONE).onItemLongClick(phone, null, 0, 0));
		phone.performItemClick(null, 1, 1);

		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("Ring.ogg", result.getStringExtra(VoiceFragment.KEY_TITLE));
		assertEquals("/system/media/Ring.ogg", result.getStringExtra(VoiceFragment.KEY_DATA));
		// The default here is true, so the assert proves the extra was set to false for a media
		// file.
		assertEquals(false, result.getBooleanExtra(VoiceFragment.KEY_IN_RES, true));
	}

	@Test
	public void longPressKeepsFavouritesThatCanBeRenamedRetypedAndDeleted() {
		VoiceActivity picker = Robolectric.buildActivity(VoiceActivity.class).setup().get();
		ListView voices = showTab(picker, VoiceFragment.TAG_APPLICATION);
		assertTrue(fragment(picker, VoiceFragment.TAG_APPLICATION).onItemLongClick(voices, null, 0, 0));
		// Menu item 0 on an application voice adds it to favourites; voice 0 is titled "Office".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		ListView favourites = showTab(picker, VoiceFragment.TAG_FAVORITIES);
		VoiceFragment fragment = fragment(picker, VoiceFragment.TAG_FAVORITIES);
		assertEquals("Office", title(favourites, 0));

		assertTrue(fragment.onItemLongClick(favourites, null, 0, 0));
		// Menu item 1 on a favourite opens a rename dialog with an EditText of id R.id.name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView().findViewById(R.id.name)).setText("Boss");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is drained so the favourites list reloads with the new title before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Boss", title(favourites, 0));

		assertTrue(fragment.onItemLongClick(favourites, null, 0, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Item 2 opens a type menu, where item 1 sets the type "Female".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Female", ((Map<?, ?>) favourites.getItemAtPosition(0)).get(VoiceFragment.KEY_TYPE));

		favourites.performItemClick(null, 0, 0);
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("Boss", result.getStringExtra(VoiceFragment.KEY_TITLE));
		// Rename and retype keep the original voice's data "v1" and its in-resources flag.
		assertEquals("v1", result.getStringExtra(VoiceFragment.KEY_DATA));
		assertTrue(result.getBooleanExtra(VoiceFragment.KEY_IN_RES, false));

		assertTrue(fragment.onItemLongClick(favourites, null, 0, 0));
		// Item 0 on a favourite deletes it, which leaves the list empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, favourites.getAdapter().getCount());
	}

	@Test
	public void favouritesAreKeyedOnData() {
		SQLiteManager db = new SQLiteManager(app);
		db.getFavorities().insert("Office", "Male", "v1", true);
		// A favourite may have a null type.
		db.getFavorities().insert("Song", null, "/sdcard/song.mp3", false);
		// A second row with data "v1" replaces the first: three inserts leave two rows, and "Work"
		// overwrites "Office".
		db.getFavorities().insert("Work", "Male", "v1", true);
		List<Map<String, String>> rows = db.getFavorities().get();
		assertEquals(2, rows.size());
		for (Map<String, String> row : rows) {
			assertEquals(row.get("data").equals("v1") ? "Work" : "Song", row.get("title"));
			// in_res comes back as the strings "1" and "0".
			assertEquals(row.get("data").equals("v1") ? "1" : "0", row.get("in_res"));
		}
		// Rows are deleted by data, so only the sdcard song remains.
		db.getFavorities().delete("v1");
		assertEquals("/sdcard/song.mp3", db.getFavorities().get().get(0).get("data"));
		assertEquals(1, db.getFavorities().get().size());
		db.close();
	}

	@Test
	public void theAdapterIndexesRowsByFirstLetter() {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "_display_name" });
		for (String name : new String[] { "Alarm", "bell", "Buzz", "Zed" }) {
			// Each _id is the row count before adding, so the ids run 0 to 3.
			c.addRow(new Object[] { c.getCount(), name });
		}
		AlphabetSimpleCursorAdapter adapter = new AlphabetSimpleCursorAdapter(app, android.R.layout.simple_list_item_1, c,
				new String[] { "_display_name" }, new int[] { android.R.id.text1 });
		String sections = "";
		for (Object section : adapter.getSections()) sections += section;
		// "bell" and "Buzz" share section B regardless of case, and its first row is at position
		// 1. C is a section with no rows: it maps to the next row present, Zed at position 3.
		// indexOf('C') gives -1 if no C section exists.
		assertEquals(1, adapter.getPositionForSection(sections.indexOf('B')));
		assertEquals(3, adapter.getPositionForSection(sections.indexOf('C')));
		// Position 3 maps back to Z's section index.
		assertEquals(sections.indexOf('Z'), adapter.getSectionForPosition(3));
	}
}
