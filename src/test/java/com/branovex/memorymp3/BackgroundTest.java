/*
 * Robolectric tests of what the player service does away from the player screen: its foreground
 * notification and buttons, media-button broadcasts, the noisy-audio broadcast, the lock-screen
 * remote control client with audio focus and the media-button session, and phone call states.
 * Every test starts from AppHost.launchWithSongs, so the service holds three song rows. The
 * helpers click or broadcast and then idle the main looper, so that posted work has run before the
 * asserts.
 */
package com.branovex.memorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.media.session.MediaSessionLegacyHelper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branovex.memorymp3.activities.PlayerActivity;
import com.branovex.memorymp3.service.MediaPlaybackReceiver;
import com.branovex.memorymp3.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * A fresh host per test; its constructor makes every shadowed media player report a 60-second
	 * song.
	 */
	private final AppHost host = new AppHost();
	private PlayerService service;

	@Before
	public void setUp() throws Exception {
		host.launchWithSongs();
		service = host.service;
	}

	private void play() {
		host.activity.findViewById(R.id.btnPlay).performClick();
		host.idle(0);
	}

	private void send(Intent intent) {
		host.app.sendBroadcast(intent);
		host.idle(0);
	}

	@Test
	public void notificationControlsWhilePlayingInTheBackground() throws Exception {
		play();
		// Pausing the activity while a song plays is expected to move the service into the
		// foreground with its notification.
		host.controller.pause();
		assertTrue(service.isInForeground());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// Inflates the notification's RemoteViews into real views, so their buttons can be clicked
		// as on the notification.
		View controls = notification.contentView.apply(host.app, null);
		assertEquals(host.row(0).getTitle(), ((TextView) controls.findViewById(R.id.notificationTextView1)).getText());
		assertEquals(host.row(0).getArtist(), ((TextView) controls.findViewById(R.id.notificationTextView2)).getText());
		assertEquals(PlayerActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		controls.findViewById(R.id.notificationNext).performClick();
		host.idle(0);
		assertSame(host.row(1), service.getPlayingSong());
		controls.findViewById(R.id.notificationPrev).performClick();
		host.idle(0);
		assertSame(host.row(0), service.getPlayingSong());
		controls.findViewById(R.id.notificationPlay).performClick();
		host.idle(0);
		assertFalse(service.isPlaying());
		// Applied again because the views inflated earlier do not change with the RemoteViews;
		// this reads the image the notification holds now.
		ImageButton playButton = notification.contentView.apply(host.app, null).findViewById(R.id.notificationPlay);
		assertEquals(R.drawable.btn_play_small, shadowOf(playButton.getDrawable()).getCreatedFromResId());
		controls.findViewById(R.id.notificationPlay).performClick();
		host.idle(0);
		assertTrue(service.isPlaying());

		host.controller.resume();
		host.idle(0);
		assertFalse(service.isInForeground());
		// Reads the service's private listeners list by reflection. After the resume it must hold
		// exactly the three the message names.
		assertEquals("lock screen, notification and one player screen", 3,
				((List<?>) ReflectionHelpers.getField(service, "listeners")).size());
		// Back in the background, so the notification's exit button is the path under test.
		host.controller.pause();

		controls.findViewById(R.id.notificationExit).performClick();
		host.idle(0);
		assertFalse(service.isPlaying());
		// Exiting is expected to write the playlist to playlist.xml in the app's files directory
		// before the service stops itself.
		assertTrue(new File(host.app.getFilesDir(), "playlist.xml").exists());
		assertTrue(host.activity.isFinishing());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/**
	 * One key event per broadcast; the action argument lets the test send key-ups as well as
	 * key-downs.
	 */
	private Intent mediaButton(int action, int keyCode) {
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
	}

	@Test
	public void mediaButtonsReachThePlayer() {
		send(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertTrue(service.isPlaying());
		send(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		assertSame(host.row(1), service.getPlayingSong());
		// A key-up and a volume key follow, and the next assert still expects row 1, so neither
		// may change the song.
		send(mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		send(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertSame(host.row(1), service.getPlayingSong());
		send(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		assertSame(host.row(0), service.getPlayingSong());
		// The headset hook toggles play here, taking the player from playing to paused.
		send(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		assertFalse(service.isPlaying());
	}

	@Test
	public void unpluggedHeadphonesAreReported() {
		send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertEquals("Headphones disconnected.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lockScreenFollowsTheSongAndPlayState() {
		// Private fields are read by reflection: the service's lock-screen manager, its client,
		// and the client's playback state and metadata.
		Object lockScreen = ReflectionHelpers.getField(service, "lockScreenControlManager");
		RemoteControlClient client = ReflectionHelpers.getField(lockScreen, "remoteControlClient");
		ShadowAudioManager audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));

		play();
		assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
		assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
		host.activity.findViewById(R.id.btnNext).performClick();
		MediaMetadata metadata = ReflectionHelpers.getField(client, "mMediaMetadata");
		assertEquals(host.row(1).getTitle(), metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
		assertEquals(host.row(1).getArtist(), metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
		play();
		assertEquals(RemoteControlClient.PLAYSTATE_PAUSED, (int) ReflectionHelpers.getField(client, "mPlaybackState"));

		// The platform's legacy helper keys its sessions by media-button PendingIntent; an equal
		// immutable intent for MediaPlaybackReceiver is built to look one up.
		Map<?, ?> sessions = ReflectionHelpers.getField(MediaSessionLegacyHelper.getHelper(host.app), "mSessions");
		PendingIntent buttons = PendingIntent.getBroadcast(host.app, 0, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.setComponent(new ComponentName(host.app, MediaPlaybackReceiver.class)), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(sessions.containsKey(buttons));
		// Stopping must set the client to STOPPED, abandon audio focus and drop the media-button
		// session.
		service.stop();
		assertEquals(RemoteControlClient.PLAYSTATE_STOPPED, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
		assertNotNull(audio.getLastAbandonedAudioFocusListener());
		assertFalse("media buttons released", sessions.containsKey(buttons));
	}

	@Test
	public void incomingCallPausesAndItsEndResumes() {
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		play();
		// Ringing pauses playback, and the return to idle resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, null);
		assertFalse(service.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertTrue(service.isPlaying());

		// This play() click pauses the song before the call, so the call's end must not start
		// playback again.
		play();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, null);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertFalse(service.isPlaying());
	}
}
