/*
 * Shows the app's built-in voices as a two-line list and passes the chosen one back to the caller.
 * getAdapter reads two string arrays and turns each voice entry into a map holding title, type
 * label and data. A tap returns the voice's title and data as RESULT_OK, with the in-resource flag
 * set, and finishes the host activity. A long press opens a dialog that saves the voice to the
 * favorites table through SQLiteManager.
 */
package ru.garrelio.fakecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.garrelio.fakecall.app.SQLiteManager;

public class VoiceInternal extends VoiceFragment
{
    @Override
	protected ListAdapter getAdapter()
    {   
    	String[] voices = getResources().getStringArray(R.array.voices);
    	String[] types = getResources().getStringArray(R.array.voice_types);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    	for (int i = 0; i < voices.length; i++)
    	{
    		// split takes a regex, so the pipe is escaped. Each entry must have at least three
    		// fields, and the second must be a decimal index into types. For example, "Name|1|x"
    		// gives type = types[1], and a bad index throws.
    		String[] voice = voices[i].split("\\|");
    		Map<String, String> map = new HashMap<String, String>();
    		map.put(KEY_TITLE, voice[0]);
    		map.put(KEY_TYPE, types[Integer.valueOf(voice[1])]);
    		map.put(KEY_DATA, voice[2]);
    		list.add(map);
    	}
        return new SimpleAdapter(
            getActivity(), list, android.R.layout.simple_list_item_2,
            new String[] { KEY_TITLE, KEY_TYPE },
            new int[] { android.R.id.text1, android.R.id.text2 }
        );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    	@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)parent.getItemAtPosition(position);
    	Intent intent = new Intent();
    	intent.putExtra(KEY_TITLE, map.get(KEY_TITLE));
    	intent.putExtra(KEY_DATA, map.get(KEY_DATA));
    	// The flag is always true here, since every entry in this list comes from the app's
    	// resources.
    	intent.putExtra(KEY_IN_RES, true);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
    	@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)parent.getItemAtPosition(position);
        final String title = map.get(KEY_TITLE);
    	final String type = map.get(KEY_TYPE);
    	final String data = map.get(KEY_DATA);
    	
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.action_titles);
        b.setItems(R.array.action_voices, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
	        	// Any dialog item saves the voice, because which is ignored. A voice already saved
	        	// with the same data replaces the old row, due to the table's unique constraint on
	        	// data.
	        	SQLiteManager db = new SQLiteManager(getActivity());
	        	db.getFavorities().insert(title, type, data, true);
	        	db.close();
				dialog.dismiss();
			}
		});
        b.create().show();
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }
}
