/*
 * Wraps the adapter's cursor in an AlphabetIndexer and forwards the three SectionIndexer calls to
 * it, so the sections, the first row of a section and the section of a row all come from the
 * indexer.
 */
package ru.garrelio.fakecall.app;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter that indexes its rows by the first letter of the first "from" column, so
 * a list with fast scroll can jump between letters. The cursor must be sorted by that column.
 */
public class AlphabetSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer
{
	/**
	 * The leading space is section 0, so rows that sort before A still fall in a section; there
	 * are 27 sections in all.
	 */
	private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private AlphabetIndexer indexer;

	public AlphabetSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
	{
		super(context, layout, c, from, to);
		// from must hold at least one column, and that column must exist in the cursor, or
		// construction throws.
		indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow(from[0]), ALPHABET);
	}

	public Object[] getSections()
	{
		return indexer.getSections();
	}

	public int getPositionForSection(int section)
	{
		return indexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position)
	{
		return indexer.getSectionForPosition(position);
	}
}
