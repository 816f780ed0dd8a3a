// Stand-in for the MyID3 library's tag set: what MyID3.read found in a file.
package org.cmc.music.metadata;

public class MusicMetadataSet implements IMusicMetadata {

	private final String artist;
	private final String songTitle;
	private final String durationSeconds;

	public MusicMetadataSet(String artist, String songTitle, String durationSeconds) {
		this.artist = artist;
		this.songTitle = songTitle;
		this.durationSeconds = durationSeconds;
	}

	public IMusicMetadata getSimplified() {
		return this;
	}

	public String getArtist() {
		return artist;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public String getDurationSeconds() {
		return durationSeconds;
	}
}
