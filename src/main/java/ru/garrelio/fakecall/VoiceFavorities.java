/*
 * Shows the saved favourite voices from the local database and lets the user pick, delete, rename
 * or retype one. Each favourite is a string map keyed by the base fragment's key names, with the
 * resource flag kept as a numeric string. A tap returns the entry to the hosting activity as a
 * result and finishes it. A long tap opens an action list; every change writes to the database,
 * closes it and then rebuilds the list by calling getAdapter again.
 */
package ru.garrelio.fakecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import ru.garrelio.fakecall.app.SQLiteManager;

public class VoiceFavorities extends VoiceFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	@Override
	protected ListAdapter getAdapter() {

		// The rows are read into memory before the database is closed, so the adapter does not
		// depend on an open connection.
		SQLiteManager db = new SQLiteManager(getActivity());
		List<Map<String, String>> list = db.getFavorities().get();
		db.close();

		return new SimpleAdapter(getActivity(), list, android.R.layout.simple_list_item_2, new String[] { KEY_TITLE, KEY_TYPE }, new int[] {
				android.R.id.text1, android.R.id.text2 });
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		@SuppressWarnings("unchecked")
		Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(pos);

		Intent data = new Intent();
		data.putExtra(KEY_TITLE, item.get(KEY_TITLE));
		data.putExtra(KEY_DATA, item.get(KEY_DATA));
		// The stored flag is text: "1" gives true and "0" gives false.
		data.putExtra(KEY_IN_RES, Integer.valueOf(item.get(KEY_IN_RES)) == 1);

		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

		@SuppressWarnings("unchecked")
		Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(pos);

		final String title = item.get(KEY_TITLE);
		final String type = item.get(KEY_TYPE);
		final String data = item.get(KEY_DATA);
		final boolean inRes = Integer.valueOf(item.get(KEY_IN_RES)) == 1;

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.action_titles);
		b.setItems(R.array.action_favorities, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// The index follows the order of the action_favorities array: 0 delete, 1 rename,
				// 2 change type.
				switch (which) {
					case 0: {
						SQLiteManager db = new SQLiteManager(getActivity());
						// Rows are deleted by their data value, so the path or resource reference
						// acts as the key.
						db.getFavorities().delete(data);
						db.close();

						// Setting a fresh adapter reloads the list so the removed row disappears.
						listView.setAdapter(getAdapter());
					}

						break;
					case 1: {
						LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// The rename dialog's layout must contain an EditText with id name, read
						// when OK is pressed.
						final View layout = inflater.inflate(R.layout.voice_rename, null);

						new AlertDialog.Builder(getActivity())
								.setTitle(getResources().getStringArray(R.array.action_favorities)[1])
								.setView(layout)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {

										SQLiteManager db = new SQLiteManager(getActivity());
										// The typed title is written together with the entry's
										// existing type, data and flag.
										db.getFavorities().insert(((EditText) layout.findViewById(R.id.name)).getText().toString(), type,
												data, inRes);
										db.close();

										listView.setAdapter(getAdapter());

										dialog.dismiss();
									}
								}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
									}
								}).create().show();
					}

						break;
					// The chosen voice_types index selects the type string stored, keeping the
					// original title, data and flag.
					case 2:

						new AlertDialog.Builder(getActivity())
								.setTitle(getResources().getStringArray(R.array.action_favorities)[2])
								.setItems(R.array.voice_types, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {

										SQLiteManager db = new SQLiteManager(getActivity());
										db.getFavorities().insert(title,
												getResources().getStringArray(R.array.voice_types)[which], data, inRes);
										db.close();

										listView.setAdapter(getAdapter());

										dialog.dismiss();
									}
								}).create().show();
						break;
				}

				// Closes the action list once the chosen action has started; the nested dialogs
				// stay open on their own.
				dialog.dismiss();
			}
		});

		b.create().show();
		return true;
	}
}
