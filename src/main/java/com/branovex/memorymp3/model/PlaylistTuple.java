package com.branovex.memorymp3.model;

/**
 * A playlist of the device's media store: its id and its name. The playlist spinner shows
 * toString, which is the name.
 */
public class PlaylistTuple {

	private String id;
	private String name;

	public PlaylistTuple(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return this.id;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
