package com.branovex.memorymp3.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

import com.branovex.memorymp3.model.Song;

import java.util.Iterator;

/**
 * Mirrors play state and the current song onto the lock screen remote control client, and listens
 * to the player from construction onward.
 */
public class LockScreenControlsManager implements PlaylistServiceListener {
	private ComponentName myEventReceiver;
	private RemoteControlClientCompat remoteControlClient;
	private Context context;
	
	// Used to track whether we currently have focus, set by a granted
	// request and by the AudioFocusChangeListener
	private boolean hasFocus = false;
	
	// New audio focus change listener
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		
		// hasFocus changes only on full gain or permanent loss; transient loss and ducking leave
		// it as it was.
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			
			case AudioManager.AUDIOFOCUS_GAIN:
				// Set the boolean
				hasFocus = true;
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS:
				// Set the boolean
				hasFocus = false;
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				break;

			default:
				break;
			}
		}
	};

	/**
	 * initReceivers runs before the listener is added, so remoteControlClient is set before any
	 * callback can use it.
	 */
	public LockScreenControlsManager(PlayerService service, Context ctx) {
		context = ctx;
		
		// Initialize the framework - create broadcast
		// listener, etc.
		initReceivers(ctx);
		
		service.addPlayerListener(this);
	}
	
	/**
	 * Sets the metadata of the lock screen.
	 * @param currentSong The new metadata information to use.
	 */
	public void setMetadata(Song currentSong) {
		// The true argument starts from empty metadata, so any key not put here is blank after
		// each song change. currentSong must be non-null.
		remoteControlClient.editMetadata(true)
		.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist())
		.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle())
		.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentSong.getArtist())
		.putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, currentSong.getArtist())
		.putString(MediaMetadataRetriever.METADATA_KEY_WRITER, currentSong.getArtist())
		.putString(MediaMetadataRetriever.METADATA_KEY_COMPOSER, currentSong.getArtist())
		.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist())
		.apply();
	}
	
	/**
	 * Asks for lasting focus on the music stream on every play and song change; a granted request
	 * sets hasFocus, and later changes reach it through the listener.
	 */
	public void requestAudioFocus() {
		// Get the audio manager
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		// Request audio focus while playing
		if (audioManager.requestAudioFocus(
				audioFocusListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			hasFocus = true;
	}
	
	/**
	 * One component name serves both the media button registration and the PendingIntent target,
	 * so button presses reach MediaPlaybackReceiver.
	 */
	private void initReceivers(Context ctx) {
		// Create a new component name for the request
		myEventReceiver = new ComponentName(ctx.getPackageName(),
				MediaPlaybackReceiver.class.getName());

		// Get a new audio manager
		AudioManager myAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		
		// Register a new receiver
		MediaButtonHelper.registerMediaButtonEventReceiverCompat(myAudioManager, myEventReceiver);
		
		// Create a new intent to handle button presses
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(myEventReceiver);
		
		// Create a pending intent so the button presses can be processsed
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(ctx, 0, mediaButtonIntent, 0);
		
		/*
		 * Creation of the RCC
		 */
		remoteControlClient = new RemoteControlClientCompat(mediaPendingIntent);
		// Only next, previous and play/pause are offered on the lock screen.
		remoteControlClient.setTransportControlFlags(
			RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
			RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
			RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
		
		// Register the new controller
		RemoteControlHelper.registerRemoteControlClient(myAudioManager, remoteControlClient);
	}
	
	/**
	 * Only the media button receiver is unregistered; the remote control client stays registered.
	 */
	private void releaseReceivers() {
		// Get the audio manager
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		// Unregister from the lockscreen controls
		MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager, myEventReceiver);
	}
	
	public void removeLockscreenControls() {
		// Clear the lock screen controls
		remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
	}
	
	public void setLockscreenPaused() {
		// Notify of the pause
		remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
	}
	
	public void setLockscreenPlaying() {
		// Notify of the play
		remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
	}
	
	/**
	 * Order: show the stopped state, unregister the button receiver only while focus is held, then
	 * give up focus.
	 */
	public void cleanUp() {
		removeLockscreenControls();
		
		// Get the audio manager
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				
		// Unregister from the lockscreen controls
		if (hasFocus) {
			releaseReceivers();
		}
		
		audioManager.abandonAudioFocus(audioFocusListener);
	}

	/**
	 * Focus is requested only when playing starts; a pause keeps whatever focus is held.
	 */
	@Override
	public void onPlayStateChanged(boolean isPlaying) {
		// Request audio focus
		if (isPlaying) {
			// Request to aquire audio focus
			requestAudioFocus();
			
			// Set the lock screen state
			setLockscreenPlaying();
		}
		else {
			// Set the lock screen state
			setLockscreenPaused();
		}
	}

	@Override
	public void onSongListChanged(Iterator<Song> playlist) {
	}

	@Override
	public void onShuffleStateChanged(boolean isShuffled) {
	}

	@Override
	public void onLoopingStateChanged(boolean isLooping) {
	}

	@Override
	public void onProgressChange(int newProgress, int maxProgress) {
	}

	/**
	 * playingSong goes straight to setMetadata, so a null song throws there.
	 */
	@Override
	public void onSongChange(Song playingSong) {
		// Ensure audio focus is requested
		requestAudioFocus();
		
		// Update the metadata of the lock screen
		setMetadata(playingSong);
	}
	
}
