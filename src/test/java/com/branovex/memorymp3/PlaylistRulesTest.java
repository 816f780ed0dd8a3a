/*
 * Checks Playlist's rules with no screen involved: sequential and shuffled order, the played
 * marks, and the history that getPrev walks as songs are marked, removed or cleared. It also
 * checks that a PlaylistSerializer XML round trip keeps the songs, flags, duration and history.
 * Each test builds a three-song list of a, b and c, in that order, through playlist().
 */
package com.branovex.memorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.branovex.memorymp3.model.Playlist;
import com.branovex.memorymp3.model.PlaylistSerializer;
import com.branovex.memorymp3.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	/**
	 * Created anew for each test instance, so played and playing flags never carry over between
	 * tests.
	 */
	private final Song a = new Song("1", "/m/a.mp3", "Ann");
	private final Song b = new Song("2", "/m/b.mp3", "Bob");
	private final Song c = new Song("3", "/m/c.mp3", "Cy");

	private Playlist playlist() {
		Playlist playlist = new Playlist();
		playlist.addSong(a);
		playlist.addSong(b);
		playlist.addSong(c);
		return playlist;
	}

	@Test
	public void sequentialOrderWrapsAfterAllPlayedAndPrevStopsAtTheFirst() {
		Playlist playlist = playlist();
		assertNull(playlist.getPrev());
		assertSame(a, playlist.getNext());
		assertNull("nothing before the first song", playlist.getPrev());
		// c is marked without getNext. The next getNext skips both a and c, which are played, and
		// returns b.
		playlist.markSongAsPlayed(c);
		assertSame(b, playlist.getNext());
		assertTrue(a.getPlayed() && b.getPlayed() && c.getPlayed());
		// Once all three are played, getNext clears the marks and starts over at a, so the history
		// is empty again.
		assertSame("all played: starts over", a, playlist.getNext());
		assertFalse(b.getPlayed() || c.getPlayed());
		assertNull(playlist.getPrev());

		// With looping on, getNext still returns a, and b stays not playing.
		playlist.setLooping(true);
		assertSame(a, playlist.getNext());
		assertFalse(b.getPlaying());
	}

	@Test
	public void shufflePlaysEachSongOnceThenStartsOver() {
		Playlist playlist = playlist();
		playlist.toggleShuffle();
		for (int pass = 0; pass < 2; pass++) {
			Set<Song> played = new HashSet<Song>();
			// Three draws per pass must give three different songs. The second pass shows the
			// shuffle restarts after every song has played.
			for (int i = 0; i < 3; i++)
				played.add(playlist.getNext());
			assertEquals(3, played.size());
		}
	}

	@Test
	public void removedReselectedAndClearedSongsLeaveThePlayedOrder() {
		Playlist playlist = playlist();
		playlist.getNext();
		playlist.getNext();
		// Marking a again moves it to the end of the history. The following getPrev calls give b
		// and then null.
		playlist.markSongAsPlayed(a);
		assertSame(a, playlist.getPlaying());
		assertSame("a was moved, not added twice", b, playlist.getPrev());
		assertNull(playlist.getPrev());

		playlist.markSongAsPlayed(c);
		playlist.removeSong(c);
		assertSame(b, playlist.getPlaying());
		playlist.removeSong(a);
		playlist.removeSong(b);
		// Removing every song leaves an empty list, on which getNext returns null.
		assertTrue(playlist.isEmpty());
		assertNull(playlist.getNext());

		playlist = playlist();
		playlist.getNext();
		// clear also drops the playing song, so a song added afterwards is not playing until
		// getNext picks it.
		playlist.clear();
		playlist.addSong(b);
		assertNull(playlist.getPlaying());
		playlist.setLooping(true);
		assertSame(b, playlist.getNext());
	}

	@Test
	public void xmlRoundTripKeepsSongsStateAndPlayedOrder() {
		Playlist playlist = playlist();
		playlist.toggleShuffle();
		// c and then a are marked, so after loading a is playing and getPrev returns c.
		playlist.markSongAsPlayed(c);
		playlist.markSongAsPlayed(a);
		playlist.setDuration(4200);

		Playlist loaded = PlaylistSerializer.loadFromXMLString(PlaylistSerializer.toXMLString(playlist));
		Iterator<Song> songs = loaded.iterator();
		// Iteration order must survive the round trip, since songs are compared pairwise.
		for (Song original : playlist) {
			Song copy = songs.next();
			assertEquals(original.getUri(), copy.getUri());
			assertEquals(original.getArtist(), copy.getArtist());
			assertEquals(original.getPlayed(), copy.getPlayed());
			assertEquals(original.getPlaying(), copy.getPlaying());
		}
		assertFalse(songs.hasNext());
		assertTrue(loaded.getShuffle());
		assertEquals(4200, loaded.getDuration());
		assertEquals(a.getUri(), loaded.getPlaying().getUri());
		assertEquals(c.getUri(), loaded.getPrev().getUri());

		// Malformed XML, here an unclosed track element, gives null.
		assertNull(PlaylistSerializer.loadFromXMLString("<playlist><track uri='x'></playlist>"));
	}
}
