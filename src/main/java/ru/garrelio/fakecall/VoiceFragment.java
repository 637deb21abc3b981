/*
 * Base for the voice-picking list fragments: it inflates the list view, makes the fragment handle
 * taps and long taps itself, and fills the list from the adapter a subclass supplies. The list
 * view is kept in a field so subclasses can swap adapters after editing data.
 */
package ru.garrelio.fakecall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class VoiceFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Fragment tags that tell subclasses which source to show; VoiceExternal picks internal media
     * when its tag equals TAG_PHONE.
     */
    public static final String TAG_FAVORITIES = "favorities";
    public static final String TAG_APPLICATION = "application";
    public static final String TAG_PHONE = "phone";
    public static final String TAG_SDCARD = "sdcard";

    /**
     * Keys shared by favourites row maps and the extras of the result intent.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DATA = "data";
    public static final String KEY_IN_RES = "in_res";

    protected ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Without a container there is nowhere to attach the list, so no view is created.
    	if (container == null) {
    		return null;
    	}

        listView = (ListView) inflater.inflate(R.layout.voice_fragment, container, false);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // A null adapter leaves the list empty.
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            listView.setAdapter(adapter);
        }

        return listView;
    }

    /**
     * May return null when there is nothing to show; called again by subclasses to refresh the
     * list.
     */
    protected abstract ListAdapter getAdapter();

}
