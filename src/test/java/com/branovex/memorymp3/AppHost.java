package com.branovex.memorymp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.branovex.memorymp3.activities.PlayerActivity;
import com.branovex.memorymp3.activities.PlaylistFactoryActivity;
import com.branovex.memorymp3.model.Song;
import com.branovex.memorymp3.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The host's part of a test (Robolectric stands in for the device): media info for the player,
 * the service bound the way the system would bind it, and the player screen launched from the
 * manifest's launcher entry.
 */
public class AppHost {

	public static final int SONG_MS = 60000;

	public final Application app = RuntimeEnvironment.getApplication();
	public PlayerService service;
	public ActivityController<PlayerActivity> controller;
	public PlayerActivity activity;

	public AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
	}

	/** Creates the service, as the system does for the activity's startService and bindService. */
	public PlayerService startService() {
		Intent intent = new Intent(app, PlayerService.class);
		service = Robolectric.buildService(PlayerService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
				service.onBind(intent));
		// As on a device, unbinding does not tell the connection that the service is gone.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		return service;
	}

	/** Launches the manifest's launcher activity and answers the licence agreement, if asked. */
	public PlayerActivity launch(boolean acceptEula) throws Exception {
		if (service == null)
			startService();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<PlayerActivity> launched = (Class<PlayerActivity>) Class.forName(launcher.getComponent().getClassName());
		controller = Robolectric.buildActivity(launched, launcher).setup();
		activity = controller.get();
		idle(0);
		AlertDialog eula = dialogTitled(R.string.eula_title);
		if (eula != null)
			eula.getButton(acceptEula ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		return activity;
	}

	/** Builds a playlist of three song files in the service, then launches the player on it. */
	public ListView launchWithSongs() throws Exception {
		File dir = new File(app.getCacheDir(), "music");
		songFiles(dir, "a.mp3", "b.mp3", "c.mp3");
		startService().buildPlaylistFromIntent(new Intent().putExtra("type", PlaylistFactoryActivity.FILE).putExtra("path", dir.getPath()));
		launch(true);
		return activity.findViewById(R.id.songListView);
	}

	/** The showing alert dialog with this title, or null. */
	public AlertDialog dialogTitled(int title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog
					&& app.getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	/** Plays the main looper (and so the media player) forward. */
	public void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits until a playlist built on the activity's thread has reached the song list. */
	public ListView awaitSongList() throws InterruptedException {
		Dialog building = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 500 && building.isShowing(); i++) {
			Thread.sleep(10);
			idle(0);
		}
		return activity.findViewById(R.id.songListView);
	}

	/** The song in this row of the player's list. */
	public Song row(int position) {
		return (Song) ((ListView) activity.findViewById(R.id.songListView)).getAdapter().getItem(position);
	}

	/** Makes audio files (their content is not read by the host's media player). */
	public static File[] songFiles(File dir, String... names) throws IOException {
		dir.mkdirs();
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(dir, names[i]);
			new FileOutputStream(files[i]).close();
		}
		return files;
	}
}
