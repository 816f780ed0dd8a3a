/*
 * Adapts a list of Song objects to two-line rows for a ListView. The list given to the constructor
 * is kept as is, not copied, and read on every call, so later changes to it appear when the list
 * view asks for rows again.
 */
package com.branovex.memorymp3;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branovex.memorymp3.model.Song;

import java.util.ArrayList;

/**
 * Rows of the song list: title above artist. The playing song's title is bold.
 */
public class SongListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Song> songs;

	public SongListAdapter(Context context, ArrayList<Song> songs) {
		this.context = context;
		this.songs = songs;
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so a song's id shifts when a row above it is removed.
		return position;
	}

	/**
	 * The row of a song, or -1 if it is not in the list.
	 */
	public int getItemPosition(Song song) {
		// Uses the list's indexOf, so a song is matched by Song's equals.
		return songs.indexOf(song);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused. A new one is inflated only when the list view offers none.
		if (row == null)
			row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);

		Song song = songs.get(position);
		TextView title = row.findViewById(android.R.id.text1);
		TextView artist = row.findViewById(android.R.id.text2);
		title.setText(song.getTitle());
		artist.setText(song.getArtist());

		// Both styles are set because recycled rows keep their last typeface; without NORMAL, a
		// reused row could stay bold.
		title.setTypeface(null, song.getPlaying() ? Typeface.BOLD : Typeface.NORMAL);
		return row;
	}
}
