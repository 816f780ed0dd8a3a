package com.branovex.memorymp3.service;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Makes a receiver the target of the media buttons, or stops it being that.
 */
public class MediaButtonHelper {

	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager,
			ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}

	public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager,
			ComponentName receiver) {
		audioManager.unregisterMediaButtonEventReceiver(receiver);
	}
}
