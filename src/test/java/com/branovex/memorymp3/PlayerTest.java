/*
 * Robolectric tests of the player screen driving the service: the play, next, previous, seek,
 * shuffle and repeat buttons, the song list's rows, clicks and deletions, the menu, and saving and
 * restoring the playlist with a new service and activity. Each test begins with three song files
 * built into a playlist and the player launched on it, with the licence accepted. The helpers
 * click and idle, read a button's image resource, or idle 100 ms before reading a label, so that
 * posted label updates have had time to run.
 */
package com.branovex.memorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branovex.memorymp3.activities.PlayerActivity;
import com.branovex.memorymp3.model.Song;
import com.branovex.memorymp3.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private final AppHost host = new AppHost();
	private PlayerService service;
	private PlayerActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		list = host.launchWithSongs();
		service = host.service;
		activity = host.activity;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.idle(0);
	}

	private int image(int id) {
		// The resource id the drawable was made from, through Robolectric's shadow, since a
		// Drawable does not expose it.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String label(int id) {
		host.idle(100);
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void playButtonStartsAndPauses() {
		// Before any click, the first row is already the current song.
		assertSame(host.row(0), service.getPlayingSong());
		click(R.id.btnPlay);
		assertTrue(service.isPlaying());
		assertEquals(R.drawable.btn_pause, image(R.id.btnPlay));
		click(R.id.btnPlay);
		assertFalse(service.isPlaying());
		assertEquals(R.drawable.btn_play, image(R.id.btnPlay));
	}

	@Test
	public void nextPreviousAndTheEndOfASong() {
		click(R.id.btnPlay);
		click(R.id.btnNext);
		assertSame(host.row(1), service.getPlayingSong());
		assertTrue(service.isPlaying());
		click(R.id.btnPrevious);
		assertSame(host.row(0), service.getPlayingSong());
		assertTrue(service.isPlaying());
		// Idling past the 60-second length lets the shadow player finish the song, so the service
		// moves to the next row and keeps playing.
		host.idle(AppHost.SONG_MS + 50);
		assertSame(host.row(1), service.getPlayingSong());
		assertTrue(service.isPlaying());
	}

	@Test
	public void seekingAndProgress() {
		click(R.id.btnPlay);
		// After 2000 ms: 2000/1000 = 2 gives "0:02", and 2000*100/60000 = 3 (3.33 truncated) is
		// the bar's progress.
		host.idle(2000);
		click(R.id.btnPlay);
		assertEquals("0:02", label(R.id.songCurrentDurationLabel));
		assertEquals("1:00", label(R.id.songTotalDurationLabel));
		SeekBar bar = activity.findViewById(R.id.songProgressBar);
		assertEquals(3, bar.getProgress());
		// Forward moves from 2 s to 7 s. The two Backward clicks then go 7 → 2, and below zero
		// stops at 0:00.
		click(R.id.btnForward);
		assertEquals("0:07", label(R.id.songCurrentDurationLabel));
		click(R.id.btnBackward);
		click(R.id.btnBackward);
		assertEquals("0:00", label(R.id.songCurrentDurationLabel));

		// Progress 97 becomes 97*60000/100 = 58200 ms, "0:58". Forward to 63.2 s is then held at
		// the 60 s length, "1:00".
		activity.onStartTrackingTouch(bar);
		bar.setProgress(97);
		activity.onStopTrackingTouch(bar);
		assertEquals("0:58", label(R.id.songCurrentDurationLabel));
		click(R.id.btnForward);
		assertEquals("1:00", label(R.id.songCurrentDurationLabel));
	}

	@Test
	public void shuffleAndRepeat() {
		click(R.id.btnRepeat);
		assertEquals(R.drawable.btn_repeat_focused, image(R.id.btnRepeat));
		click(R.id.btnPlay);
		// With repeat on, the end of the song plays row 0 again instead of moving on.
		host.idle(AppHost.SONG_MS + 50);
		assertSame(host.row(0), service.getPlayingSong());
		assertTrue(service.isPlaying());
		click(R.id.btnRepeat);
		assertEquals(R.drawable.btn_repeat, image(R.id.btnRepeat));

		click(R.id.btnShuffle);
		assertEquals(R.drawable.btn_shuffle_focused, image(R.id.btnShuffle));
		// With three songs, three shuffled plays must all differ, so no song comes twice before
		// each has played.
		Set<Song> played = new HashSet<Song>();
		played.add(service.getPlayingSong());
		click(R.id.btnNext);
		played.add(service.getPlayingSong());
		click(R.id.btnNext);
		played.add(service.getPlayingSong());
		assertEquals(3, played.size());
		click(R.id.btnShuffle);
		assertEquals(R.drawable.btn_shuffle, image(R.id.btnShuffle));
	}

	@Test
	public void theSongList() {
		View first = list.getAdapter().getView(0, null, list);
		TextView title = first.findViewById(android.R.id.text1);
		assertEquals(host.row(0).getTitle(), title.getText().toString());
		// The test files are empty and carry no artist, so the row shows the fallback text.
		assertEquals("Unknown Artist", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		TextView other = list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1);
		// A row that was never made bold may have no typeface at all; either no typeface or NORMAL
		// passes.
		assertTrue(other.getTypeface() == null || other.getTypeface().getStyle() == Typeface.NORMAL);

		shadowOf(list).performItemClick(2);
		host.idle(0);
		assertSame(host.row(2), service.getPlayingSong());
		assertTrue(service.isPlaying());

		Song b = host.row(1);
		// No keeps the song. The Yes click after it removes b.
		longPress(1, Dialog.BUTTON_NEGATIVE);
		assertEquals(3, list.getAdapter().getCount());
		longPress(1, Dialog.BUTTON_POSITIVE);
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(host.row(0) == b || host.row(1) == b);

		// Removing the playing song moves on to the next.
		Song playing = service.getPlayingSong();
		longPress(1, Dialog.BUTTON_POSITIVE);
		assertNotEquals(playing, service.getPlayingSong());
		// c was the last row, so the song after it is a, now row 0.
		assertSame(host.row(0), service.getPlayingSong());
		longPress(0, Dialog.BUTTON_POSITIVE);
		// Deleting the last song hides the list and shows the empty message.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoSongs).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	private void longPress(int position, int button) {
		// Calls the long-click listener directly, with no row view and the position passed as the
		// id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.delete_song), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		host.idle(0);
	}

	@Test
	public void menuRewindsAndExits() {
		click(R.id.btnNext);
		click(R.id.btnNext);
		shadowOf(activity).clickMenuItem(R.id.action_rewind_playlist);
		host.idle(0);
		assertSame(host.row(0), service.getPlayingSong());
		// Rewinding also clears the played flag of the rows after the first.
		assertFalse(host.row(1).getPlayed() || host.row(2).getPlayed());

		click(R.id.btnPlay);
		shadowOf(activity).clickMenuItem(R.id.action_exit);
		assertFalse(service.isPlaying());
		assertTrue(activity.isFinishing());
		// Takes the activity through its teardown, after which the service is expected to have
		// stopped itself.
		host.controller.pause().stop().destroy();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void thePlaylistIsSavedAndRestored() throws Exception {
		click(R.id.btnShuffle);
		click(R.id.btnPlay);
		Song first = service.getPlayingSong();
		click(R.id.btnNext);
		Song second = service.getPlayingSong();
		click(R.id.btnNext);
		Song third = service.getPlayingSong();
		// 1500 ms into the third song; after the restore this shows as 1500/1000 = 1, "0:01".
		host.idle(1500);
		host.controller.pause();
		assertTrue(new File(host.app.getFilesDir(), "playlist.xml").exists());

		// A new service and player read the saved playlist.xml. Songs are compared by URI because
		// the restored service makes new Song objects.
		service = host.startService();
		activity = host.launch(true);
		list = activity.findViewById(R.id.songListView);
		assertEquals(third.getUri(), service.getPlayingSong().getUri());
		assertEquals(R.drawable.btn_shuffle_focused, image(R.id.btnShuffle));
		assertEquals("0:01", label(R.id.songCurrentDurationLabel));
		// Previous must retrace the shuffle order from before the restore: third, then second,
		// then first.
		click(R.id.btnPrevious);
		assertEquals(second.getUri(), service.getPlayingSong().getUri());
		click(R.id.btnPrevious);
		assertEquals(first.getUri(), service.getPlayingSong().getUri());
	}
}
