// Stand-in for the MyID3 library's metadata view: the tags that PlaylistBuilder reads.
package org.cmc.music.metadata;

public interface IMusicMetadata {

	String getArtist();

	String getSongTitle();

	String getDurationSeconds();
}
