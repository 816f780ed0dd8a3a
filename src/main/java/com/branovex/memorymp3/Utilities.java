package com.branovex.memorymp3;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.branovex.memorymp3.model.PlaylistTuple;

import java.util.LinkedList;

/**
 * Time formatting for the player labels, seek bar conversions and the device's playlists.
 */
public class Utilities {

	/**
	 * Formats a time as "m:ss", or "h:mm:ss" from an hour on.
	 */
	public static String milliSecondsToTimer(long milliseconds) {
		long totalSeconds = milliseconds / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;

		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * The position as a percentage of the song, 0 to 100. Nothing queued (a total of 0) gives 0.
	 */
	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration <= 0)
			return 0;
		return (int) (currentDuration * 100 / totalDuration);
	}

	/**
	 * The position in milliseconds that a percentage of the song stands for.
	 */
	public static int progressToTimer(int progress, int totalDuration) {
		return (int) ((long) progress * totalDuration / 100);
	}

	/**
	 * The device's playlists, id and name, in the order the media store gives them. Empty when
	 * the query gives no cursor.
	 */
	public static LinkedList<PlaylistTuple> getPlaylistNames(ContentResolver contentResolver) {
		LinkedList<PlaylistTuple> playlists = new LinkedList<PlaylistTuple>();
		String[] projection = { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };

		Cursor cursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				projection, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext())
				playlists.addLast(new PlaylistTuple(cursor.getString(0), cursor.getString(1)));
			cursor.close();
		}
		return playlists;
	}
}
