/*
 * Shows four voice tabs over one content frame, choosing the free or paid layout from the app's
 * settings. The tabs' own views are empty placeholders. Each tab switch, and the first call once
 * every tab exists, puts a new list fragment into the frame under that tab's tag. The favourites
 * and application tabs get their own fragment types; every other tag, phone and SD card alike,
 * gets a VoiceExternal.
 */
package ru.garrelio.fakecall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TabHost;

/**
 * Voice picker. Each tab shows its list fragment, added under the tab's tag; the fragments set the
 * result and finish.
 */
public class VoiceActivity extends FragmentActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory
{
	private TabHost tabHost;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FakeCall app = (FakeCall) getApplicationContext();
		setContentView(app.getSettings().isFree() ? R.layout.voice_activity_free : R.layout.voice_activity_paid);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// TabHost needs setup() before addTab when it is not hosted by a TabActivity.
		tabHost.setup();
		addTab(VoiceFragment.TAG_FAVORITIES, R.string.voice_favorities);
		addTab(VoiceFragment.TAG_APPLICATION, R.string.voice_application);
		addTab(VoiceFragment.TAG_PHONE, R.string.voice_phone);
		addTab(VoiceFragment.TAG_SDCARD, R.string.voice_sdcard);
		// The listener is attached only after all tabs exist, so adding them swaps in no fragment.
		// The direct call that follows fills the first tab.
		tabHost.setOnTabChangedListener(this);
		onTabChanged(tabHost.getCurrentTabTag());
	}

	private void addTab(String tag, int labelId)
	{
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(labelId)).setContent(this));
	}

	/**
	 * The tabs' own content is empty: the fragments show the lists.
	 */
	public View createTabContent(String tag)
	{
		return new View(this);
	}

	/**
	 * A fresh fragment replaces the shown one, so each tab lists what is stored at that moment.
	 */
	public void onTabChanged(String tag)
	{
		Fragment fragment;
		if (VoiceFragment.TAG_FAVORITIES.equals(tag)) fragment = new VoiceFavorities();
		else if (VoiceFragment.TAG_APPLICATION.equals(tag)) fragment = new VoiceInternal();
		else fragment = new VoiceExternal();

		getSupportFragmentManager().beginTransaction().replace(android.R.id.tabcontent, fragment, tag).commit();
	}
}
