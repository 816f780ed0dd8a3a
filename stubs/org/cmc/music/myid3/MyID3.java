// Stand-in for the MyID3 library, which no registry serves: it reads a file's ID3v2 or ID3v1
// tags and its length through mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;

public class MyID3 {

	/**
	 * The file's tags, or null when it holds no MPEG audio that can be read. A tag the file
	 * lacks reads as null.
	 */
	public MusicMetadataSet read(File file) throws IOException {
		Mp3File mp3;
		try {
			mp3 = new Mp3File(file);
		} catch (InvalidDataException | UnsupportedTagException | IllegalArgumentException e) {
			// Not MPEG audio, or too short to hold any (mp3agic's IllegalArgumentException).
			return null;
		}
		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : (mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null);
		return new MusicMetadataSet(tag == null ? null : tag.getArtist(), tag == null ? null : tag.getTitle(),
				String.valueOf(mp3.getLengthInSeconds()));
	}
}
