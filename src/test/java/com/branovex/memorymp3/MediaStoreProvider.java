/*
 * A fake content provider for tests under the "media" authority. Static lists stand for the media
 * store's tables, and tests fill them. query picks a list by the URI's path segments and copies
 * each row's values for the requested columns into a MatrixCursor. Writes do nothing.
 */
package com.branovex.memorymp3;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's media store for tests, under authority "media": songs, playlists and playlist members
 * as rows of column values, answered for whatever projection is asked.
 */
public class MediaStoreProvider extends ContentProvider {

	public static final List<Map<String, Object>> songs = new ArrayList<Map<String, Object>>();
	public static final List<Map<String, Object>> playlists = new ArrayList<Map<String, Object>>();
	/**
	 * Playlist members, keyed by playlist id, which is the fourth path segment of a members URI.
	 */
	public static final Map<String, List<Map<String, Object>>> members = new HashMap<String, List<Map<String, Object>>>();

	/**
	 * Takes alternating keys and values: row("title", "a", "artist", "b") gives {title=a,
	 * artist=b}.
	 */
	public static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> row = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return row;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		// Segments [external, audio, media] select songs, [external, audio, playlists] select
		// playlists, and [external, audio, playlists, 7, members] select members.get("7").
		List<Map<String, Object>> rows = path.get(2).equals("media") ? songs
				: path.size() == 3 ? playlists : members.get(path.get(3));
		// The cursor's columns are exactly the projection, in its order.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
