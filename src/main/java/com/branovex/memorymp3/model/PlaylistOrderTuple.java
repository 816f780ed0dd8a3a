package com.branovex.memorymp3.model;

/**
 * Pairs a song with its position in the played history; compareTo sorts ascending by position, so
 * pushing in sorted order rebuilds the stack.
 */
public class PlaylistOrderTuple implements Comparable<PlaylistOrderTuple>{

	private int order;
	private Song song;
	
	public PlaylistOrderTuple(int order, Song song){
		this.order = order;
		this.song = song;
	}
	
	public int getOrder(){
		return this.order;
	}
	
	public Song getSong(){
		return this.song;
	}

	@Override
	public int compareTo(PlaylistOrderTuple another) {
		return this.order == another.order ? 0 : 
			(this.order < another.order ? -1 : 1);				
	}
	
	
}
