package com.branovex.memorymp3.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * Used to listen out for multimedia buttons while the application is in the background or suspended.
 *
 */
public class MediaPlaybackReceiver extends BroadcastReceiver {
	/**
	 * Actions broadcast for the media buttons. These action strings must equal those in
	 * NotificationControlsManager, whose receiver turns them into player calls.
	 */
	private static final String KEY_NEXT = "com.branovex.memorymp3.action.NEXT";
	private static final String KEY_PLAY = "com.branovex.memorymp3.action.PLAY";
	private static final String KEY_PREV = "com.branovex.memorymp3.action.PREV";

	@Override
	public void onReceive(Context context, Intent intent) {
		// If the receiver is the BECOMING_NOISY intent, notify of
		// disconnect through a toast
		if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			Toast.makeText(context, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
		}
		
		// Otherwise, handle the request
		else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			// Get the key event
			KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			
			// Only handle key down events
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Stays null for key codes not listed below, and then nothing is broadcast.
				Intent playbackIntent = null;
				
				// Check what type of action should be taken depending on
				// the button that was pressed
				switch (event.getKeyCode()) {
				
				// Play pause
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// The headset hook key is handled the same as play/pause.
				case KeyEvent.KEYCODE_HEADSETHOOK:
					playbackIntent = new Intent(KEY_PLAY);
					break;
					
				// Previous track
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					playbackIntent = new Intent(KEY_PREV);
					break;
					
				// Next track
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					playbackIntent = new Intent(KEY_NEXT);
					break;
				}
				
				if (playbackIntent != null) {
					context.sendBroadcast(playbackIntent);
				}
			}
		}
	}

}
