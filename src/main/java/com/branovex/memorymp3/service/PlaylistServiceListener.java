/*
 * Callbacks that PlayerService sends to registered clients when the song, song list, progress,
 * play state, shuffle or looping changes.
 */
package com.branovex.memorymp3.service;

import com.branovex.memorymp3.model.Song;

import java.util.Iterator;

public interface PlaylistServiceListener {
	public void onSongChange(Song s);
	public void onSongListChanged(Iterator<Song> songs);
	public void onProgressChange(int progress, int duration);
	public void onPlayStateChanged(boolean newState);
	public void onShuffleStateChanged(boolean newState);
	public void onLoopingStateChanged(boolean newState);
}
