/*
 * Playlist keeps an ordered list of songs and a stack of the songs in the order they became
 * current, with the top of the stack as the current song. getNext chooses an index in one of three
 * ways: it repeats the current song when looping, picks a random unplayed track when shuffling, or
 * otherwise takes the next unplayed track after the current one, wrapping around. It then flags
 * that song playing and played and pushes it, and getPrev pops it again. The played flags on the
 * Song objects drive selection, and once every track has been played the flags and the stack are
 * cleared so a new pass can begin.
 */
package com.branovex.memorymp3.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Stack;

public class Playlist implements Iterable<Song> {
	
	private boolean shuffle = false;
	private boolean looping = false;
	private Random random = null;
	/**
	 * Set by setDuration and truncated to int by getDuration; getNext, clear and reset set it back
	 * to 0.
	 */
	private long duration = 0;
	
	private LinkedList<Song> tracks = new LinkedList<Song>();
	/**
	 * Playback history: getPlaying returns its top, getPrev walks it back, and getPlayedOrder
	 * reports positions counted from the bottom.
	 */
	private Stack<Song> playedOrder;	

	
	public Playlist() {
		random = new Random();
		playedOrder = new Stack<Song>();
	}

	public void addSong(Song song) {
		tracks.addLast(song);
		// Keeps at most one playing flag: if the added song is already flagged playing, every
		// other track is cleared first.
		if(song.getPlaying()){
			resetPlayingFlag();
			song.setPlaying(true);
		}
	}

	/**
	 * Returns null and changes nothing when the playlist is empty.
	 */
	public Song getNext() {
		int nextSongIndex = chooseNextSong();
		Song nextSong;
		if (nextSongIndex == -1)
			nextSong = null;
		else {
			resetPlayingFlag();
			nextSong = tracks.get(nextSongIndex);
			nextSong.setPlaying(true);
			nextSong.setPlayed(true);
			// The stored position starts over for the newly chosen song.
			duration = 0;
			playedOrder.push(nextSong);			
		}
		return nextSong;
	}

	public Song getPrev() {
		Song newPlayingSong;
		// At least two entries are needed, the current song and one before it; with fewer, null is
		// returned and the stack is left as it was.
		if (playedOrder.size() <= 1)
			newPlayingSong = null;
		else {
			Song previousPlaying = playedOrder.pop();
			// The abandoned song is marked unplayed so that forward selection can pick it again.
			previousPlaying.setPlayed(false);
			resetPlayingFlag();
			newPlayingSong = playedOrder.peek();
			newPlayingSong.setPlayed(true);
			newPlayingSong.setPlaying(true);
		}

		return newPlayingSong;
	}

	private void resetPlayingFlag() {
		for (Song song : tracks)
			song.setPlaying(false);
	}

	/**
	 * Checks in order: an empty list gives -1; looping with a current song repeats that song's
	 * index; otherwise shuffle or sequential selection decides. Looping with an empty history
	 * falls through to normal selection.
	 */
	private int chooseNextSong() {
		return tracks.isEmpty() ? -1 :
				(looping && !playedOrder.isEmpty()) ?  tracks.indexOf(playedOrder.peek()) : 
					(shuffle ? chooseRandomTrack() : chooseNextTrack());
	}
	
	/**
	 * Example: five tracks, the current one at index 2, indices 3 and 4 played, index 0 unplayed;
	 * the first loop scans 3..4 and finds nothing, and the second scans 0..1 and returns 0. With
	 * no history, startIndex stays -1 and the scan starts at 0.
	 */
	private int chooseNextTrack() {
		int startIndex = -1;
		if(!playedOrder.isEmpty()){
			startIndex = tracks.indexOf(playedOrder.peek());			
		}
		// find the first non-played track from the start index to the end
		for (int i = startIndex + 1; i < tracks.size(); ++i) {
			
			if (!tracks.get(i).getPlayed())
				return i;
		}
		// find the first non-played track from the beginning to the start index
		for (int i = 0; i < startIndex; ++i) {
			if (!tracks.get(i).getPlayed())
				return i;
		}
		// all songs have been played so reset status and start at the beginning
		rewindPlaylist();
		return 0;
	}

	private int chooseRandomTrack() {
		ArrayList<Integer> unplayedIndices = new ArrayList<Integer>();
		// The first pass collects the unplayed indices; if there are none, the rewind clears every
		// played flag so the second pass collects all of them. chooseNextSong has already ruled
		// out an empty list, so nextInt gets a positive bound.
		for (int j = 0; j < 2; ++j){
			for (int i = 0; i < tracks.size(); ++i) {
				if (!tracks.get(i).getPlayed()) {
					unplayedIndices.add(i);
				}
			}
			if (unplayedIndices.size() != 0)
				break;
			else
				rewindPlaylist();
		}
		return unplayedIndices.get(random.nextInt(unplayedIndices.size()));
	}

	public void rewindPlaylist() {
		resetPlayingFlag();
		resetPlayedFlag();
		playedOrder.clear();		
	}

	private void resetPlayedFlag() {
		for (Song song : tracks)
			song.setPlayed(false);	
	}

	@Override
	public Iterator<Song> iterator() {
		return tracks.iterator();
	}

	/**
	 * Empties both the tracks and the history and turns off both modes, whereas reset keeps the
	 * tracks and the history.
	 */
	public void clear() {
		if(this.tracks != null)
			this.tracks.clear();
		this.playedOrder.clear();
		this.shuffle = false;
		this.looping = false;
		this.duration = 0;
	}

	/**
	 * Acts only on songs in the list. Any earlier history entry for the song is removed before the
	 * push, so the song appears once, on top.
	 */
	public void markSongAsPlayed(Song chosenSong) {		
		if(this.tracks.indexOf(chosenSong) != -1){
			resetPlayingFlag();
			chosenSong.setPlaying(true);
			chosenSong.setPlayed(true);
			if(playedOrder.contains(chosenSong))
				playedOrder.remove(chosenSong);
			playedOrder.push(chosenSong);
		}		
	}

	public boolean isEmpty() {	
		return this.tracks.isEmpty();
	}

	public boolean getShuffle() {		
		return this.shuffle;
	}

	public void setDuration(long currentDuration) {
		this.duration = currentDuration;		
	}

	public int getDuration() {		
		return (int)this.duration;
	}

	public Song getPlaying() {		
		return this.playedOrder.isEmpty() ? null : this.playedOrder.peek(); 
	}

	/**
	 * The history is kept, so getPlaying still returns the previous top after this call.
	 */
	public void reset() {
		this.duration = 0;	
		this.shuffle = false;
		this.looping = false;
		for (Song song : tracks){ 
			song.setPlayed(false);
			song.setPlaying(false);
		}
	}

	public boolean toggleShuffle() {
		this.shuffle = !this.shuffle;
		return this.shuffle;
	}
	
	public boolean toggleLooping() {
		this.looping = !this.looping;
		return this.looping;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;		
	}
	
	public boolean getLooping() {		
		return this.looping;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;		
	}

	/**
	 * Position in the stack counted from the bottom, so 0 is the oldest entry; returns -1 if the
	 * song is absent. The serializer stores this as played_order.
	 */
	public int getPlayedOrder(Song song) {
		return playedOrder.indexOf(song);
	}

	/**
	 * Pushes without checking membership or flags; loading relies on it to rebuild the history in
	 * ascending order.
	 */
	public void pushPlayedOrder(Song song) {
		this.playedOrder.push(song);
	}

	public void removeSong(Song song) {
		this.tracks.remove(song);
		this.playedOrder.remove(song);
		
	}
}
