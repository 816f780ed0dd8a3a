/*
 * Builds one ongoing notification with previous, play/pause, next and exit buttons, and routes
 * their clicks back into PlayerService. Each button and the notification's delete action fire a
 * broadcast carrying an action string. A receiver registered in the constructor turns those
 * strings into player calls. The inner listener edits the shared RemoteViews on play-state and
 * song changes, then reposts the notification through update(). Reposting happens only after
 * setShowing(true) or getNotification(true) has marked the notification as shown, and cleanUp()
 * unregisters the receiver.
 */
package com.branovex.memorymp3.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.branovex.memorymp3.R;
import com.branovex.memorymp3.activities.PlayerActivity;
import com.branovex.memorymp3.model.Song;

import java.util.Iterator;

/**
 * Controls notification information for the service.
 *
 */
public class NotificationControlsManager {
	private BroadcastReceiver receiver = null;
	private Notification notificationControls = null;
	private RemoteViews remoteViews = null;
	private PlayerService playerService = null;
	private Context context = null;
	private Song playingSong = null;
	/**
	 * Gates update(): until it is set, listener events still edit remoteViews, but nothing is
	 * posted to the NotificationManager.
	 */
	private boolean notificationShowing = false;
	
	/**
	 * ID of the controls notification.
	 */
	public static final int NOTIFICATION_CONTROLS_ID = 1;
	
	private static final int NOTIFICATION_PREV_REQUEST_ID = 1;
	private static final int NOTIFICATION_PLAY_REQUEST_ID = 2;
	private static final int NOTIFICATION_NEXT_REQUEST_ID = 3;
	private static final int NOTIFICATION_ACTIVITY_REQUEST_ID = 4;
	
	/**
	 * MediaPlaybackReceiver broadcasts these same action strings, so hardware media buttons and
	 * notification buttons reach the one receiver created in the constructor.
	 */
	private static final String KEY_NEXT = "com.branovex.memorymp3.action.NEXT";
	private static final String KEY_PLAY = "com.branovex.memorymp3.action.PLAY";
	private static final String KEY_PREV = "com.branovex.memorymp3.action.PREV";
	private static final String KEY_EXIT = "com.branovex.memorymp3.action.EXIT";
	
	// Create the callback
	private PlaylistServiceListener playerListener = new PlaylistServiceListener() {
		@Override
		public void onPlayStateChanged(boolean isPlaying) {
			// Update the view if it isn't null
			if (remoteViews != null) {
				// The icon shows the action a tap would take: pause while playing, play while
				// paused. The PLAY broadcast behind the button stays the same either way.
				if (isPlaying) {
					remoteViews.setImageViewResource(R.id.notificationPlay, R.drawable.btn_pause_small);
				}
				else {
					remoteViews.setImageViewResource(R.id.notificationPlay, R.drawable.btn_play_small);
				}
				
				// Update the notification
				NotificationControlsManager.this.update();
			}
		}

		// The song is stored even when null. A null song leaves the previous title and artist
		// texts in place, and update() still runs.
		@Override
		public void onSongChange(Song currentSong) {
			// Store the playing song
			playingSong = currentSong;
			
			// Update the layout TextViews if playingSong
			// is set
			if (playingSong != null && remoteViews != null) {
				remoteViews.setTextViewText(R.id.notificationTextView1, playingSong.getTitle());
				remoteViews.setTextViewText(R.id.notificationTextView2, playingSong.getArtist());
			}
			
			// Update the notification controls
			update();
		}

		@Override public void onSongListChanged(Iterator<Song> playlist) {}
		@Override public void onShuffleStateChanged(boolean isShuffled) {}
		@Override public void onLoopingStateChanged(boolean isLooping) {}
		@Override public void onProgressChange(int newProgress, int maxProgress) {}
	};
	
	public NotificationControlsManager(PlayerService player, Context context) {
		// Create the service reference
		playerService = player;
		this.context = context;
		
		// Create the intent filter
		IntentFilter filter = new IntentFilter();
		filter.addAction(KEY_NEXT);
		filter.addAction(KEY_PREV);
		filter.addAction(KEY_PLAY);
		filter.addAction(KEY_EXIT);
		
		// Create the new broadcast receiver
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// getAction() is dereferenced directly. This is fine here because the filter
				// admits only the four actions below, each of which is non-null.
				if (intent.getAction().equals(KEY_PLAY)) {
					playerService.onPlay();
				}
				else if (intent.getAction().equals(KEY_NEXT)) {
					playerService.onNextSong();
				}
				else if (intent.getAction().equals(KEY_PREV)) {
					playerService.onPrevSong();
				}
				else if (intent.getAction().equals(KEY_EXIT)) {
					// Pause if playing
					playerService.pauseIfPlaying();
					
					// Save the playlist
					playerService.savePlaylist(context);
					
					// Finish the player
					context.sendBroadcast(new Intent("com.branovex.memorymp3.finish"));
					
					playerService.stop();
				}
			}
		};
		
		// Register the receivers
		context.registerReceiver(receiver, filter);
		
		// Initialize the remoteViews
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_controls);
		
		// Create the intents for each pending intent
		Intent prevIntent = new Intent(KEY_PREV);
		Intent playIntent = new Intent(KEY_PLAY);
		Intent nextIntent = new Intent(KEY_NEXT);
		Intent exitIntent = new Intent(KEY_EXIT);
		Intent activityIntent = new Intent(context, PlayerActivity.class);
		
		// Make the pending intents
		PendingIntent prevPendIntent = PendingIntent.getBroadcast(context,
				NOTIFICATION_PREV_REQUEST_ID, prevIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent playPendIntent = PendingIntent.getBroadcast(context,
				NOTIFICATION_PLAY_REQUEST_ID, playIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent nextPendIntent = PendingIntent.getBroadcast(context,
				NOTIFICATION_NEXT_REQUEST_ID, nextIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent exitPendIntent = PendingIntent.getBroadcast(context,
				NOTIFICATION_NEXT_REQUEST_ID, exitIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent activityPendIntent = PendingIntent.getActivity(context,
				NOTIFICATION_ACTIVITY_REQUEST_ID, activityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Now assign the pending intents to their buttons
		remoteViews.setOnClickPendingIntent(R.id.notificationPrev, prevPendIntent);
		remoteViews.setOnClickPendingIntent(R.id.notificationPlay, playPendIntent);
		remoteViews.setOnClickPendingIntent(R.id.notificationNext, nextPendIntent);
		remoteViews.setOnClickPendingIntent(R.id.notificationExit, exitPendIntent);
		
		// Now build the notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentText(context.getResources().getString(R.string.touch_to_reopen));
		builder.setContentTitle(context.getResources().getString(R.string.app_name));
		builder.setContentIntent(activityPendIntent);
		// Swiping the notification away sends the same exit broadcast as the exit button, so
		// dismissing the notification runs the full shutdown above.
		builder.setDeleteIntent(exitPendIntent);
		builder.setContent(remoteViews);
		builder.setOngoing(true);
		
		// This one Notification object is built once and kept. Later edits go into the shared
		// remoteViews, and update() reposts the same object under NOTIFICATION_CONTROLS_ID, which
		// replaces the visible notification.
		notificationControls = builder.build();
		
		// Add the listener for the player
		player.addPlayerListener(playerListener);
	}
	
	public void cleanUp() {
		// Unregister the broadcast receiver
		context.unregisterReceiver(receiver);
	}
	
	private void update() {
		// After construction notificationControls is never null, so in practice the
		// notificationShowing flag alone decides whether anything is posted.
		if (notificationControls != null && notificationShowing) {
			// Create the notification manager and initiate an update 
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(NOTIFICATION_CONTROLS_ID, notificationControls);
		}
	}
	
	public void setShowing(boolean showing) {
		notificationShowing = showing;
	}
	
	/**
	 * Sets the shown flag and hands out the built notification in one call, so the caller can post
	 * it and have later listener updates repost it.
	 */
	public Notification getNotification(boolean showing) {
		notificationShowing = showing;
		return notificationControls;
	}
}
