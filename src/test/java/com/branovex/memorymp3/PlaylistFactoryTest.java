/*
 * Drives the playlist factory screen under Robolectric. Each test opens the factory from the
 * player's menu, picks a source (all music, a system playlist or a folder), presses Go, hands the
 * factory's result back to the player, then checks the song list and what is playing. setUp fills
 * MediaStoreProvider's static tables with six songs and two playlists, of which only "Road" has
 * members, and launches the player. tearDown empties those tables, since static data would
 * otherwise carry into the next test. openFactory must run before returnToPlayer, which replays
 * the request openFactory recorded.
 */
package com.branovex.memorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore.Audio;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.branovex.memorymp3.activities.FileChooserActivity;
import com.branovex.memorymp3.activities.PlayerActivity;
import com.branovex.memorymp3.activities.PlaylistFactoryActivity;
import com.branovex.memorymp3.model.Song;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFactoryTest {

	/**
	 * JUnit builds a new test instance for each test, so every test gets its own host and its own
	 * music folder.
	 */
	private final AppHost host = new AppHost();
	/**
	 * Only the folder tests write here. The six store songs live in a separate "store" folder, so
	 * they never show up when a folder is browsed.
	 */
	private final File music = new File(host.app.getCacheDir(), "music");
	private PlayerActivity player;
	/**
	 * Set by each openFactory call so that returnToPlayer can answer that same start request.
	 */
	private ShadowActivity.IntentForResult factoryStart;

	@Before
	public void setUp() throws Exception {
		// Registers the provider under the "media" authority, the one MediaStore's Audio URIs use,
		// so the app's queries reach these static tables.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		// Creates six files named "0" to "5". Their paths become each song's DATA column.
		File[] files = AppHost.songFiles(new File(host.app.getCacheDir(), "store"), "0", "1", "2", "3", "4", "5");
		for (File file : files)
			MediaStoreProvider.songs.add(song(file));
		// The spinner lists both playlists after its "No Playlist" entry, which gives three items.
		MediaStoreProvider.playlists.add(MediaStoreProvider.row(Audio.Playlists._ID, "7", Audio.Playlists.NAME, "Road"));
		MediaStoreProvider.playlists.add(MediaStoreProvider.row(Audio.Playlists._ID, "9", Audio.Playlists.NAME, "Gym"));
		List<Map<String, Object>> road = new ArrayList<Map<String, Object>>();
		// Road holds song 4 and then song 2, the same Map objects as the song rows. Gym (id 9)
		// gets no members.
		road.add(MediaStoreProvider.songs.get(4));
		road.add(MediaStoreProvider.songs.get(2));
		MediaStoreProvider.members.put("7", road);
		// The true argument keeps the player open. In StartTest, false makes it finish.
		player = host.launch(true);
	}

	@After
	public void tearDown() {
		// All three tables are static, so they are cleared after every test.
		MediaStoreProvider.songs.clear();
		MediaStoreProvider.playlists.clear();
		MediaStoreProvider.members.clear();
	}

	private static Map<String, Object> song(File file) {
		// Row values come from the file name. For file "3" this gives id "3", title "Song 3" and
		// artist "Artist 3", which returnToPlayer reads back as "Song 3/Artist 3".
		return MediaStoreProvider.row(Audio.Media._ID, file.getName(), Audio.Media.ARTIST, "Artist " + file.getName(),
				Audio.Media.TITLE, "Song " + file.getName(), Audio.Media.DATA, file.getPath(),
				Audio.Media.DISPLAY_NAME, file.getName(), Audio.Media.DURATION, "60000");
	}

	private PlaylistFactoryActivity openFactory() {
		// The menu item starts the factory for a result, so the next started-for-result entry is
		// that request.
		shadowOf(player).clickMenuItem(R.id.action_build_playlist);
		factoryStart = shadowOf(player).getNextStartedActivityForResult();
		// setup() takes the factory through create, start and resume with the player's intent, so
		// its views and spinner are filled.
		return Robolectric.buildActivity(PlaylistFactoryActivity.class, factoryStart.intent).setup().get();
	}

	/** Hands the factory's result back to the player, as the system does when it closes. */
	private List<String> returnToPlayer(Activity factory, int songs) throws Exception {
		// Confirms the factory called finish before its result code and intent are read.
		assertTrue(factory.isFinishing());
		// Passes the original request intent with the factory's code and data, so the player
		// handles it as if the factory had closed.
		shadowOf(player).receiveResult(factoryStart.intent, shadowOf(factory).getResultCode(),
				shadowOf(factory).getResultIntent());
		// Titles are read only after the player's list comes back from awaitSongList, so the count
		// reflects the new result.
		ListView list = host.awaitSongList();
		assertEquals(songs, list.getAdapter().getCount());
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(host.row(i).getTitle() + "/" + host.row(i).getArtist());
		return titles;
	}

	@Test
	public void allMusicListsTheMediaStoreAndPreSortShufflesIt() throws Exception {
		PlaylistFactoryActivity factory = openFactory();
		((RadioButton) factory.findViewById(R.id.btnAllMusic)).setChecked(true);
		factory.onGoButtonClicked(null);
		List<String> titles = returnToPlayer(factory, 6);
		// Without pre-sort, the songs keep the store's order 0 to 5, and the first one is the song
		// set to play.
		assertEquals("Song 0/Artist 0", titles.get(0));
		assertEquals("Song 5/Artist 5", titles.get(5));
		assertEquals("Song 0", host.service.getPlayingSong().getTitle());

		List<String> sorted = titles;
		// A shuffle of six songs returns the store order by chance once in 720. Up to three tries
		// keep that chance from failing the test.
		for (int tries = 0; tries < 3 && sorted.equals(titles); tries++) {
			factory = openFactory();
			((CheckBox) factory.findViewById(R.id.cbPreSort)).setChecked(true);
			factory.onGoButtonClicked(null);
			sorted = returnToPlayer(factory, 6);
		}
		assertNotEquals(titles, sorted);
		// Shuffling changes the order only: all six titles are still there.
		assertTrue(sorted.containsAll(titles));
	}

	@Test
	public void systemPlaylistIsPickedFromTheSpinner() throws Exception {
		PlaylistFactoryActivity factory = openFactory();
		Spinner spinner = factory.findViewById(R.id.spnPlaylists);
		assertEquals(3, spinner.getCount());
		assertEquals("No Playlist", spinner.getItemAtPosition(0).toString());
		assertEquals("Road", spinner.getItemAtPosition(1).toString());
		RadioButton playlistButton = factory.findViewById(R.id.btnPlaylist);

		// The spinner is still on "No Playlist", so Go shows the toast and leaves the factory
		// open.
		playlistButton.setChecked(true);
		factory.onGoButtonClicked(null);
		assertEquals(host.app.getString(R.string.no_playlist), ShadowToast.getTextOfLatestToast());
		assertFalse(factory.isFinishing());

		((RadioButton) factory.findViewById(R.id.btnAllMusic)).setChecked(true);
		// Picking a spinner entry re-checks the playlist button even though all music was just
		// checked. idle(0) lets the posted selection callback run first.
		spinner.setSelection(1);
		host.idle(0);
		assertTrue(playlistButton.isChecked());
		factory.onGoButtonClicked(null);
		// Only Road's two members are loaded.
		List<String> titles = returnToPlayer(factory, 2);
		assertTrue(titles.contains("Song 4/Artist 4") && titles.contains("Song 2/Artist 2"));
	}

	@Test
	public void folderIsBrowsedAndReadWithItsTags() throws Exception {
		// A non-song file. It must not appear in the chooser or in the playlist.
		AppHost.songFiles(music, "notes.txt");
		File plain = mpegFile(new File(music, "plain.mp3"));
		// The tagged file is a copy of the plain frames with an ID3v2.4 title and artist added.
		Mp3File tagged = new Mp3File(plain);
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle("Tagged Title");
		tag.setArtist("Tag Artist");
		tagged.setId3v2Tag(tag);
		tagged.save(new File(music, "tagged.mp3").getPath());
		// A subfolder file with an uppercase extension. It is counted only once subfolders are
		// included.
		mpegFile(new File(music, "sub/deep.MP3"));

		PlaylistFactoryActivity factory = openFactory();
		TextView path = factory.findViewById(R.id.tvPath);
		factory.onBrowse(null);
		Intent browse = shadowOf(factory).getNextStartedActivity();
		// Browsing starts the chooser at the path shown on screen, and it also switches the source
		// to file or folder.
		assertEquals(path.getText().toString(), browse.getStringExtra("startDir"));
		assertTrue(((RadioButton) factory.findViewById(R.id.btnFileFolder)).isChecked());

		// The chooser is started inside "sub" so the test can walk up, back down and up again.
		browse.putExtra("startDir", new File(music, "sub").getPath());
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, browse).setup().get();
		ListView folders = chooser.getListView();
		shadowOf(folders).performItemClick(indexOf(folders, ".."));
		shadowOf(folders).performItemClick(indexOf(folders, "sub"));
		shadowOf(folders).performItemClick(indexOf(folders, ".."));
		assertEquals(-1, indexOf(folders, "notes.txt"));
		// After the walk the chooser is in the music folder. Position 0 chooses the current folder
		// and finishes with RESULT_OK.
		shadowOf(folders).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		shadowOf(factory).receiveResult(browse, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertEquals(music.getPath(), path.getText().toString());

		// performClick toggles the checkbox on, so deep.MP3 in "sub" is read as well.
		factory.findViewById(R.id.cbIncludeSubfolders).performClick();
		factory.onGoButtonClicked(null);
		// Three songs: plain.mp3, tagged.mp3 and deep.MP3. notes.txt is not counted.
		List<String> titles = returnToPlayer(factory, 3);
		assertTrue(titles.contains("Tagged Title/Tag Artist"));
		// A file without tags is titled by its file name and gets "Unknown Artist".
		assertTrue(titles.contains("plain.mp3/Unknown Artist"));
		assertTrue(titles.contains("deep.MP3/Unknown Artist"));
	}

	private static int indexOf(ListView list, String entry) {
		// Items are compared with equals, so the list's items must be the entry strings
		// themselves. Returns -1 when none matches.
		for (int i = 0; i < list.getCount(); i++)
			if (entry.equals(list.getItemAtPosition(i)))
				return i;
		return -1;
	}

	/** A file of MPEG-1 layer III frames (128 kbit/s, 44.1 kHz) with no tags. */
	private static File mpegFile(File file) throws Exception {
		// Creates missing parent folders such as "sub" before writing.
		file.getParentFile().mkdirs();
		// Only the first three bytes of the frame are set. Every other byte stays zero.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The same frame is written 40 times in a row, with nothing before or after it.
			for (int i = 0; i < 40; i++)
				out.write(frame);
		}
		return file;
	}

	@Test
	public void backKeepsTheCurrentPlaylist() throws Exception {
		PlaylistFactoryActivity factory = openFactory();
		factory.onGoButtonClicked(null);
		returnToPlayer(factory, 6);
		Song playing = host.service.getPlayingSong();

		factory = openFactory();
		// Back ends the factory with RESULT_CANCELED. Replaying that result leaves all six songs
		// in place.
		factory.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(factory).getResultCode());
		returnToPlayer(factory, 6);
		// assertSame checks that the player keeps the very Song object it had, not an equal copy.
		assertSame(playing, host.service.getPlayingSong());
	}

	@Test
	public void aFolderWithoutSongsStopsThePlayer() throws Exception {
		PlaylistFactoryActivity factory = openFactory();
		factory.onGoButtonClicked(null);
		returnToPlayer(factory, 6);
		player.findViewById(R.id.btnPlay).performClick();
		assertTrue(host.service.isPlaying());

		factory = openFactory();
		factory.onBrowse(null);
		// Creates the folder with nothing in it.
		music.mkdirs();
		// Answers the browse request directly with only a "path" extra, the key the factory reads
		// from the chooser's result.
		shadowOf(factory).receiveResult(shadowOf(factory).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("path", music.getPath()));
		factory.onGoButtonClicked(null);
		returnToPlayer(factory, 0);
		// An empty result also stops the song that was playing.
		assertFalse(host.service.isPlaying());
	}
}
