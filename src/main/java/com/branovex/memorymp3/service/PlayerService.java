/*
 * An Android bound service that owns one MediaPlayer and one Playlist and broadcasts every change
 * to registered PlaylistServiceListeners. Clients get the instance through PlayerBinder, add a
 * listener, and then drive playback through the on* methods. Each of these changes the player or
 * the playlist and then reports the new state. onCreate loads the saved playlist, starts a
 * self-repeating progress tick on a Handler and subscribes to call-state changes; stop undoes
 * these. The player, isQueued and the playlist are shared with the progress tick and the call
 * listener, and isQueued marks whether the player holds a prepared song.
 */
package com.branovex.memorymp3.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.branovex.memorymp3.Utilities;
import com.branovex.memorymp3.activities.PlaylistFactoryActivity;
import com.branovex.memorymp3.model.Playlist;
import com.branovex.memorymp3.model.PlaylistBuilder;
import com.branovex.memorymp3.model.PlaylistSerializer;
import com.branovex.memorymp3.model.Song;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private MediaPlayer mp = null;
	private Playlist playlist = null;
	
	/**
	 * Seek steps are in milliseconds, the unit MediaPlayer positions use.
	 */
	private int seekForwardTime = 5000;
	private int seekBackwardTime = 5000;
	/**
	 * The progress tick reposts itself at this interval until stop removes it.
	 */
	private int progressUpdateDelay = 100;
	
	private Handler durationEventHandler = null;
	private ArrayList<PlaylistServiceListener> listeners = null;
	/**
	 * Set only after queueSong has prepared a data source, and cleared before each reset, so the
	 * progress tick and onPlay leave the player alone while it holds no prepared song.
	 */
	private boolean isQueued = false;

	private TelephonyManager tm;
	private LockScreenControlsManager lockScreenControlManager;
	private NotificationControlsManager notificationManager = null;
	private static final String saveFilename = "playlist.xml";
	private boolean inForeground = false;

	private CallStateListener callStateListener = new CallStateListener();
	/**
	 * Stores the current position in the playlist through setDuration, and setPlaylist later uses
	 * that value as the start point when the playlist is loaded again. With nothing queued it
	 * reports 0 and 0. It reschedules itself on every run.
	 */
	private Runnable durationEventRunnable = new Runnable() {

		public void run() {
			if (isQueued && playlist != null && mp != null) {

				playlist.setDuration(mp.getCurrentPosition());
				for (PlaylistServiceListener l : listeners)
					l.onProgressChange(mp.getCurrentPosition(), mp.getDuration());

			} else
				for (PlaylistServiceListener l : listeners)
					l.onProgressChange(0, 0);
			durationEventHandler.postDelayed(this, progressUpdateDelay);
		}
	};

	/**
	 * The listener list is created before loadPlaylist because setPlaylist iterates it. The list
	 * is still empty at that point, so nobody is notified of the loaded playlist.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		
		mp = new MediaPlayer();
		mp.setOnCompletionListener(this);
		durationEventHandler = new Handler();
		durationEventHandler.postDelayed(durationEventRunnable, progressUpdateDelay);
		listeners = new ArrayList<PlaylistServiceListener>();
		lockScreenControlManager = new LockScreenControlsManager(this, this);

		loadPlaylist(getApplicationContext());

		this.notificationManager = new NotificationControlsManager(this, this.getApplicationContext());
		
		tm = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * A null or empty result from the file is handled by setPlaylist as having no playlist.
	 */
	public void loadPlaylist(Context c) {

		this.setPlaylist(PlaylistSerializer.loadFromFile(c, PlayerService.saveFilename));
	}

	/**
	 * A null or empty playlist clears everything and tells listeners the list is empty. Otherwise
	 * the new playlist resumes its playing song, or else its next song, at its stored position.
	 * Playback is not started here.
	 */
	public void setPlaylist(Playlist pl) {

		if (pl == null || pl.isEmpty()) {

			this.playlist = null;
			this.mp.reset();
			this.isQueued = false;
			for (PlaylistServiceListener l : listeners) {

				l.onSongListChanged(new LinkedList<Song>().iterator());
				l.onShuffleStateChanged(false);
				l.onPlayStateChanged(false);
				l.onProgressChange(0, 0);
			}
			return;
		}

		this.isQueued = false;
		
		// Carries the current shuffle setting over to the new playlist by toggling it when the two
		// differ.
		if (this.playlist != null && pl.getShuffle() != playlist.getShuffle())
			pl.toggleShuffle();

		this.playlist = pl;

		Song firstSong = this.playlist.getPlaying();

		// If getNext also returns null, the method returns with isQueued false and without
		// notifying listeners.
		if (firstSong == null) {

			firstSong = this.playlist.getNext();
			if (firstSong == null)
				return;
		}

		this.queueSong(firstSong, this.playlist.getDuration());

		for (PlaylistServiceListener l : listeners) {

			l.onSongListChanged(pl.iterator());
			l.onShuffleStateChanged(pl.getShuffle());
			l.onPlayStateChanged(mp.isPlaying());
			l.onSongChange(firstSong);
		}
	}

	/**
	 * Toggles between start and pause, but only once a song is prepared.
	 */
	public void onPlay() {
		if (this.playlist != null && this.isQueued) {

			if (!mp.isPlaying())
				mp.start();
			else
				mp.pause();
			

			for (PlaylistServiceListener l : listeners)
				l.onPlayStateChanged(mp.isPlaying());
		}
	}

	/**
	 * Clamps at the end. At 3000 of 6000 ms the target 8000 is past the end, so it seeks to 6000.
	 */
	public void onSeekForward() {

		int currentPosition = mp.getCurrentPosition();

		if (currentPosition + seekForwardTime <= mp.getDuration())
			currentPosition = currentPosition + seekForwardTime;
		else
			currentPosition = mp.getDuration();

		mp.seekTo(currentPosition);
	}

	/**
	 * Clamps at zero. At 3000 ms it seeks to 0, and at 12000 ms it seeks to 7000.
	 */
	public void onSeekBackward() {

		int currentPosition = mp.getCurrentPosition();

		if (currentPosition - seekBackwardTime >= 0)
			currentPosition = currentPosition - seekBackwardTime;
		else
			currentPosition = 0;

		mp.seekTo(currentPosition);
	}

	public void onNextSong() {
		if (this.playlist != null) {

			// Looping is switched off only for this getNext call and then restored.
			boolean looping = playlist.getLooping();
			playlist.setLooping(false);
			Song nextSong = playlist.getNext();
			playlist.setLooping(looping);

			// Read before queueSong because its reset stops the player. The new song restarts only
			// if the old one was playing.
			boolean playerState = mp.isPlaying();

			this.queueSong(nextSong, 0);

			if (playerState)
				mp.start();

			for (PlaylistServiceListener l : this.listeners)
				l.onPlayStateChanged(playerState);
		}
	}

	public void onPrevSong() {
		if (this.playlist != null) {

			Song prevSong = this.playlist.getPrev();
			// When getPrev returns null, nothing changes and no listener is called.
			if (prevSong != null) {

				boolean playerState = mp.isPlaying();

				this.queueSong(prevSong, 0);

				if (playerState)
					mp.start();

				for (PlaylistServiceListener l : this.listeners)
					l.onPlayStateChanged(playerState);
			}
		}
	}

	public void onShuffle() {
		if (this.playlist != null) {

			boolean shuffleState = this.playlist.toggleShuffle();

			for (PlaylistServiceListener l : this.listeners)
				l.onShuffleStateChanged(shuffleState);
		}
	}

	/**
	 * Marks the song as played, queues it from the start and begins playback whatever the previous
	 * state was.
	 */
	public void onSongSelected(Song s) {

		this.playlist.markSongAsPlayed(s);
		this.queueSong(s, 0);

		if (!mp.isPlaying())
			mp.start();

		for (PlaylistServiceListener l : listeners) {

			l.onSongChange(s);
			l.onPlayStateChanged(mp.isPlaying());
		}
	}

	public void onSeekToPercent(int progress) {
		if (this.playlist != null) {

			// Converts the progress value to milliseconds against the current song's length.
			int miliseconds = Utilities.progressToTimer(progress, mp.getDuration());
			mp.seekTo(miliseconds);
		}
	}

	/**
	 * Resets the player, opens the song's file, prepares it synchronously and seeks to startPoint.
	 * A null song does nothing. On any exception the trace is printed, isQueued stays false, and
	 * listeners are still told of the song change.
	 */
	private void queueSong(Song s, int startPoint) {

		if (s != null) {

			File songFile = new File(s.getUri());
			this.isQueued = false;
			
			mp.reset();
			try {

				FileInputStream fileStream = new FileInputStream(songFile);
				try {
					mp.setDataSource(fileStream.getFD());
					mp.prepare();
					this.isQueued = true;
					mp.seekTo(startPoint);
				} finally {
					// Closes the stream whether or not preparing succeeded.
					fileStream.close();
				}

			} catch (Exception e) { e.printStackTrace(); }

			for (PlaylistServiceListener l : listeners)
				l.onSongChange(s);
		}
	}

	/**
	 * Runs when the player finishes a song. Unlike onNextSong, it keeps the playlist's looping
	 * setting for getNext, always restarts playback and reports playing.
	 */
	public void onCompletion(MediaPlayer mp) {

		if (this.playlist != null) {

			Song nextSong = this.playlist.getNext();
			this.queueSong(nextSong, 0);

			mp.start();

			for (PlaylistServiceListener l : listeners)
				l.onPlayStateChanged(true);
		}
	}

	/**
	 * Writes to the same file that onCreate loads from.
	 */
	public void savePlaylist(Context c) {
		PlaylistSerializer.saveToXMLFile(this.playlist, saveFilename, c);
	}

	public void addPlayerListener(PlaylistServiceListener pl) {

		// A listener added twice is notified twice. The player screen removes its own when it
		// unbinds.
		listeners.add(pl);
		
	}

	public void removePlayerListener(PlaylistServiceListener pl) {
		listeners.remove(pl);
	}

	/**
	 * The tick is removed before the player is released, because the tick only checks mp for null
	 * and mp is not cleared here.
	 */
	public void stop() {
		this.durationEventHandler.removeCallbacks(this.durationEventRunnable);
		this.notificationManager.cleanUp();
		this.lockScreenControlManager.cleanUp();
		
		mp.release();
		stopSelf();
		
		this.tm.listen(this.callStateListener, PhoneStateListener.LISTEN_NONE);

	}

	public void onRepeat() {
		
		if(this.playlist != null){
			
			// Reports the new looping state that toggleLooping returns.
			boolean loopingState = this.playlist.toggleLooping();
			
			for (PlaylistServiceListener l : listeners)
				l.onLoopingStateChanged(loopingState);

		}
		
	}
	@Override
	public IBinder onBind(Intent i) {

		return mBinder;
	}
	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after killing it. The intent's content is
        // ignored.
        return START_STICKY_COMPATIBILITY;
    }
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		return false;
	}

	/**
	 * Sends the full current state to each listener, for example to a screen that has just bound.
	 * Nothing is sent while there is no playlist.
	 */
	public void pingListeners() {

		if(this.playlist != null && this.mp != null && this.listeners != null)
			
			for (PlaylistServiceListener pl : this.listeners) {
				
				pl.onSongListChanged(this.playlist.iterator());
				pl.onPlayStateChanged(this.mp.isPlaying());
				pl.onLoopingStateChanged(this.playlist.getLooping());
				pl.onShuffleStateChanged(this.playlist.getShuffle());
	
				if (this.playlist.getPlaying() != null)
					pl.onSongChange(this.playlist.getPlaying());
			}
	}

	public void pauseIfPlaying() {
		if (mp.isPlaying())
			mp.pause();
	}

	public Song getPlayingSong() {
	
		return this.playlist == null ? null : this.playlist.getPlaying();
	}

	public boolean getPlaying() {
		return mp.isPlaying();
	}

	/**
	 * Rewinds through rewindPlaylist and then queues whatever getNext returns from there, keeping
	 * the current play state.
	 */
	public void rewind() {
		if (this.playlist != null) {
			this.playlist.rewindPlaylist();
			
			this.onNextSong();
		}
	}

	public void buildPlaylistFromIntent(Intent data) {

		// ALL_MUSIC (default) uses the media scanner, PLAYLIST a system playlist by id, and FILE a
		// directory. Any other value leaves newPl null, which clears the playlist.
		int playlistType = data.getIntExtra("type", PlaylistFactoryActivity.ALL_MUSIC);
		boolean sort = data.getBooleanExtra("pre_sort", false);

		Playlist newPl = null;
		switch(playlistType) {
		
		case PlaylistFactoryActivity.ALL_MUSIC:
			newPl = PlaylistBuilder.getPlayListFromMediaScanner(this.getContentResolver(), sort);
			break;
		case PlaylistFactoryActivity.PLAYLIST:
			String id = data.getStringExtra("playlist_id");
			// A PLAYLIST request without an id also leaves newPl null.
			if(id != null)
				newPl=PlaylistBuilder.getPlaylistFromSystem(this.getContentResolver(),id, sort);
			break;
		case PlaylistFactoryActivity.FILE:
			String path = data.getStringExtra("path");
			boolean subfolders = data.getBooleanExtra("subfolders", false);
			newPl = PlaylistBuilder.getPlayListFromDirectory(path, subfolders, sort);
			break;
		}
		this.setPlaylist(newPl);

		
	}

	public boolean isPlaying() {
		return this.mp.isPlaying();
	}

	public void moveToForeground() {

		// The flag stops repeated calls from starting the foreground notification more than once.
		if(!inForeground) {
			
			this.startForeground(NotificationControlsManager.NOTIFICATION_CONTROLS_ID, this.notificationManager.getNotification(true));

			inForeground = true;
		}
	}

	public void moveOutOfForeground() {
		
		if(inForeground) {
			
			stopForeground(true);
			this.notificationManager.setShowing(false);
			inForeground = false;
		}
	}

	public boolean isInForeground() {
		return this.inForeground;
	}

	public void removeSong(Song s) {
		// The comparison is by identity.
		boolean wasPlaying = this.playlist.getPlaying() == s;
		
		this.playlist.removeSong(s);

		
		// When the list becomes empty, the player is reset rather than advanced. Removing the
		// playing song moves on to the next song.
		if(this.playlist.isEmpty()) {
			this.pauseIfPlaying();
			this.mp.reset();
			this.isQueued = false;
		} else if (wasPlaying) {

			this.onNextSong();
		} 
		
		for(PlaylistServiceListener l : this.listeners) {
			
			l.onSongListChanged(this.playlist.iterator());
			l.onPlayStateChanged(this.mp.isPlaying());
		}
	}
	
	/**
	 * Pauses when the phone rings and resumes at idle only if this listener did the pausing.
	 * OFFHOOK falls to default and keeps wasPlaying set, so playback resumes when an answered call
	 * ends.
	 */
	private class CallStateListener extends PhoneStateListener {

		private boolean wasPlaying = false;
		
        @Override
        public void onCallStateChanged(int state, String incomingNumber){
        	
            switch(state){
            
            case TelephonyManager.CALL_STATE_RINGING:
            	if(mp != null && isQueued && mp.isPlaying()) {
            		wasPlaying = true;
            		mp.pause();
            	}
            	break;
            case TelephonyManager.CALL_STATE_IDLE:
            	if(wasPlaying && mp != null && isQueued) {
            		wasPlaying = false;
            		mp.start();
            	}
            	break;
            default:
            }
        }
    };


	/**
	 * Returned from onBind so that clients in the same process can call this service instance
	 * directly.
	 */
	public class PlayerBinder extends Binder {
		
		public PlayerService getService() {
			
			return PlayerService.this;
		}
	}
	
	private final IBinder mBinder = new PlayerBinder();
}
