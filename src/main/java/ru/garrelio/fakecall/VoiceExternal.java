/*
 * Lists audio files from the system media store for picking a call voice, using internal storage
 * when the fragment's tag is the phone tag and external storage otherwise. A tap returns the
 * chosen file to the hosting activity as a result and closes it. A long tap offers a dialog that
 * adds the file to the favourites table.
 */
package ru.garrelio.fakecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import ru.garrelio.fakecall.app.AlphabetSimpleCursorAdapter;
import ru.garrelio.fakecall.app.SQLiteManager;

public class VoiceExternal extends VoiceFragment {

	@Override
	protected ListAdapter getAdapter() {

		// Columns are fixed so the adapter and click handlers can look up display name and path by
		// column name; rows come sorted by display name.
		Cursor c = getActivity()
				.getContentResolver()
				.query((getTag().equals(TAG_PHONE)) ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
												  : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
									   MediaStore.Audio.Media.DATA }, null, null,
						MediaStore.Audio.Media.DISPLAY_NAME + " ASC");

		// An empty result set yields a null adapter, which the base fragment treats as an empty
		// list.
		if (c.moveToFirst()) {
			return new AlphabetSimpleCursorAdapter(getActivity(),
					android.R.layout.simple_list_item_2,
					c,
					new String[] { MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA },
					new int[] { android.R.id.text1, android.R.id.text2 });
		} else {
			// The cursor is closed here because no adapter will own it.
			c.close();
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// The adapter is cursor-backed, so the item is the cursor already moved to the tapped row.
		Cursor c = (Cursor) parent.getItemAtPosition(pos);

		Intent data = new Intent();
		data.putExtra(KEY_TITLE, c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
		data.putExtra(KEY_DATA, c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
		// Media-store files are paths, not app resources, so the flag is always false here.
		data.putExtra(KEY_IN_RES, false);

		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

		Cursor c = (Cursor) parent.getItemAtPosition(pos);

		final String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
		final String data = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.action_titles);
		b.setItems(R.array.action_voices, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				SQLiteManager db = new SQLiteManager(getActivity());
				// Any entry of the action list adds the file with no type and the resource flag
				// off.
				db.getFavorities().insert(title, null, data, false);
				db.close();

				dialog.dismiss();
			}
		});

		b.create().show();
		return true;
	}
}
