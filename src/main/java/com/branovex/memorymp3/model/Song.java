/*
 * Song holds the text fields of one track and two flags, played and playing, which Playlist uses
 * to choose the next track and to mark the current one. Fields default to empty strings and false,
 * and duration is kept as text in the form its source delivers.
 */
package com.branovex.memorymp3.model;

public class Song {
	String id = "";
	String artist = "";
	String title = "";
	String uri = "";
	String name = "";
	String duration = "";
	boolean played = false;
	boolean playing = false;
	
	public Song() {
	}
	
	/**
	 * Sets only id, uri and artist; title, name and duration stay empty strings.
	 */
	public Song(String id, String uri, String artist) {
		this.id = id;
		this.uri = uri;
		this.artist = artist;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setArtist(String artist) {
		this.artist = artist;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getTitle() {		
		return title;
	}
	
	public String getUri() {
		return uri;
	}

	public String getName() {
		return name;
	}
	
	public String getArtist() {
		return artist;
	}

	public boolean getPlayed() {
		return played;
	}

	public void setPlayed(boolean played) {
		this.played = played;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;		
	}

	public boolean getPlaying() {
		return this.playing;
	}
}
