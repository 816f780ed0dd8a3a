package com.branovex.memorymp3.service;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The lock screen's remote control client, built on the platform's RemoteControlClient.
 */
public class RemoteControlClientCompat extends RemoteControlClient {

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
		super(mediaButtonIntent);
	}
}
