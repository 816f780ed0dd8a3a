package com.branovex.memorymp3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branovex.memorymp3.AppRaterDialog;
import com.branovex.memorymp3.EulaDialog;
import com.branovex.memorymp3.R;
import com.branovex.memorymp3.SongListAdapter;
import com.branovex.memorymp3.Utilities;
import com.branovex.memorymp3.model.Song;
import com.branovex.memorymp3.service.PlayerService;
import com.branovex.memorymp3.service.PlaylistServiceListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Main activity. Contains the song-list and all the controls needed for the user interface.
 *
 */
public class PlayerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	private ImageButton btnPlay;
	private ImageButton btnForward;
	private ImageButton btnBackward;
	private ImageButton btnNext;
	private ImageButton btnPrev;
	private ImageButton btnRepeat;
	private ImageButton btnShuffle;
	private SeekBar songProgressBar;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;
	private ListView songListView;
	private SongListAdapter songListAdapter = null;
	private ProgressDialog loadingDialog;
	private TextView tvNoSongs;
	/**
	 * Set while the user drags the seek bar, so progress updates from the service do not move the
	 * thumb under the finger. It is cleared only after the seek has been sent.
	 */
	private boolean movingSeekbar = false;
	private AdView adView = null;
	/**
	 * onActivityResult acts only on this request code. It is the one used when opening
	 * PlaylistFactoryActivity.
	 */
	private static final int PLAYLIST_BUILDER_REQUEST_ID = 1;

    protected static final int SERVICE_FOREGROUND_ID = 1;
    protected static final int GOOGLE_PLAY_REQUEST_CODE = 5;

	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected. onPause and
	 * onResume check it before use.
	 */
	private PlayerService playerService;

    /**
     * Instantiate activity and add actions to all the interactive
     * components.
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		// The volume keys control the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A resource boolean, so portrait locking can differ by resource qualifier without code
		// changes.
		if(this.getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        EulaDialog.app_launched(this);
		
		// Stays up until the service binds. onServiceConnected cancels it.
		loadingDialog = ProgressDialog.show( this, "", getResources().getString(R.string.loading) );

		btnPlay = findViewById(R.id.btnPlay);
		btnForward = findViewById(R.id.btnForward);
		btnBackward = findViewById(R.id.btnBackward);
		btnNext = findViewById(R.id.btnNext);
		btnPrev = findViewById(R.id.btnPrevious);
		btnRepeat = findViewById(R.id.btnRepeat);
		btnShuffle = findViewById(R.id.btnShuffle);
		songProgressBar = findViewById(R.id.songProgressBar);
		songCurrentDurationLabel = findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = findViewById(R.id.songTotalDurationLabel);
		songListView = findViewById(R.id.songListView);
		tvNoSongs = findViewById(R.id.tvNoSongs);
		adView = findViewById(R.id.adView);

		songProgressBar.setOnSeekBarChangeListener(this);
		songProgressBar.setProgress(0);
		// The maximum of 100 makes the bar value a percentage. That value is what
		// onStopTrackingTouch passes to onSeekToPercent.
		songProgressBar.setMax(100);
        // Registered here and unregistered in onDestroy, not in pause/resume. This lets the
        // service close the activity while it is in the background.
        registerReceiver(finishActivityReceiver, new IntentFilter("com.branovex.memorymp3.finish"));

        Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
        // Starting the service, not only binding it, keeps it alive when onPause unbinds. A
        // started service outlives its last unbind.
        this.startService(serviceIntent);

        AppRaterDialog.app_launched(this);
		initializeButtonListeners();
	}

    /**
     * Inflate options menu from xml.
     *
     * @param menu options menu
     * @return result of the superclass implementation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.player_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The onClick method for the rebuild playlist button. Opens
     * a window with an activity, which allows the user to choose
     * the type of songs they would like to play.
     *
     * @param v calling view
     */
    public void onPlaylistRebuild(View v) {
        final Intent newIntent = new Intent(this, PlaylistFactoryActivity.class);
        startActivityForResult(newIntent, PLAYLIST_BUILDER_REQUEST_ID);
    }

    /**
     * This method takes action based on what request was sent
     * to a subactivity. Currently its used to build a new playlist
     * based on the requirements received from the user via the
     * playlist factory activity.
     *
     * @param requestCode request code sent to subactivity
     * @param resultCode result code received from subactivity
     * @param data data received from subactivity (requirements)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled factory result carries no requirements, so there is nothing to build.
        if(resultCode == Activity.RESULT_CANCELED)
            return;

        switch (requestCode) {
            case PLAYLIST_BUILDER_REQUEST_ID:
                //open up a dialog informing the user that
                //the playlist is building
                final ProgressDialog loadingDialog = new ProgressDialog(PlayerActivity.this);
                loadingDialog.setTitle("Building Playlist");
                // Not cancelable, so the user cannot touch the player while the service replaces
                // the playlist.
                loadingDialog.setCancelable(false);
                loadingDialog.show();

                //tell the player service to build a new playlist based
                //on the data provided (playlist requirements)
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playerService.buildPlaylistFromIntent(data);
                        loadingDialog.dismiss();
                    }
                });
                thread.start();

                break;
        }
    }

    /**
     * Take action on the selected menu item.
     *
     * @param item selected menu item.
     * @return true if action was taken, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_rewind_playlist:
                playerService.rewind();
                return true;
            case R.id.action_build_playlist:
                onPlaylistRebuild(null);
                return true;
            case R.id.action_exit:
                // Pausing first means onPause sees nothing playing, and isFinishing is true, so
                // the service is not moved to the foreground. onDestroy then stops it.
                playerService.pauseIfPlaying();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * If music is playing and the activity is not exiting, move
     * the player service to the foreground. Unbind the service.
     */
	@Override
	public void onPause(){

        //unbind the service and save the playlist
		unbindService(mServiceConnection);
        if(playerService != null) {
            // onServiceConnected adds the listener again on the next bind.
            playerService.removePlayerListener(playerListener);
            // Playback continues in the foreground only when the activity goes to the background
            // while playing, not when the user exits.
            if(playerService.isPlaying() && !isFinishing()) {
                playerService.moveToForeground();
            }
            // Saved on every pause so the playlist survives the process being killed while in the
            // background.
            playerService.savePlaylist(this.getApplicationContext());
        }
        adView.pause();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    /**
     * When the activity resumes, bind the player service.
     */
	@Override
	public void onResume() {

        // Ads are requested only when Google Play services is usable on the device.
        int isPlayServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (isPlayServiceAvailable == ConnectionResult.SUCCESS) {
            final AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                    .build();
            adView.loadAd(adRequest);
        }

		Intent intent = new Intent( this, PlayerService.class );
		// Binding happens on every resume to match the unbind in onPause. BIND_AUTO_CREATE creates
		// the service if it is not running.
		bindService( intent, mServiceConnection, Context.BIND_AUTO_CREATE );

        // Binding is asynchronous, so on the first resume this is still null. On later resumes,
        // the reference from the previous bind takes the service out of the foreground.
        if(playerService != null)
            playerService.moveOutOfForeground();

        adView.resume();
		super.onResume();
	}

    /**
     * If the user backs out of the activity, then minimize it.
     */
    @Override
    public void onBackPressed() {
        // The task moves to the back instead of the activity finishing, so the back key keeps the
        // activity and playback alive.
        this.moveTaskToBack(true);
    }

    /**
     * Add listeners to all controls in the user interface.
     * When a component changes, the player service will update
     * its status.
     */
	private void initializeButtonListeners() {
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playerService.onPlay();
			}				
		});
		
		btnForward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playerService.onSeekForward();
			}				
		});
		
		btnBackward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playerService.onSeekBackward();
			}				
		});
		
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playerService.onNextSong();
			}				
		});
		
		btnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playerService.onPrevSong();
			}				
		});
		
		btnRepeat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playerService.onRepeat();
			}				
		});
		
		btnShuffle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playerService.onShuffle();
			}				
		});
		
		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index the adapter built by the last onSongListChanged.
				Song song = (Song)songListAdapter.getItem(position);
				playerService.onSongSelected(song);
			}	
		});
		
		songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
				
				//create a confirmation (do you want to delete song) dialog
				//remove song from list if user picks ok
				final Song song = (Song)songListAdapter.getItem(position);
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(PlayerActivity.this);
				deleteDialog.setMessage(R.string.delete_song);
				deleteDialog.setPositiveButton(getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								playerService.removeSong(song);
							}
						});
				deleteDialog.setNegativeButton(getResources().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
				AlertDialog alert = deleteDialog.create();
				alert.show();
				// Returning true consumes the long press, so it is not also delivered as an item
				// click that would start the song.
				return true;
			}
		
		});
		

		
		
	}
	
	/**
	 * Callback for binding service.
	 * 
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection(){
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final PlayerService.PlayerBinder playerBinder = (PlayerService.PlayerBinder)service;
			playerService = playerBinder.getService();

			// The listener is added before pingListeners, so whatever that call sends reaches
			// playerListener.
			playerService.addPlayerListener(playerListener);
			playerService.pingListeners();
			// Dismisses the dialog shown in onCreate. It runs again on every rebind, which does no
			// harm once the dialog is gone.
			loadingDialog.cancel();
		}
		
		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			playerService = null;
		}
				
	};
	
	/**
	 * Listens in for player service events.
	 * 
	 */
	private PlaylistServiceListener playerListener = new PlaylistServiceListener(){
			
			/* (non-Javadoc)
			 * @see com.branovex.memorymp3.service.PlaylistServiceListener#onPlayStateChanged(boolean)
			 */
			@Override
			public void onPlayStateChanged(boolean isPlaying) {
				// Service callbacks can arrive on other threads, such as the playlist-building
				// thread. Views may only be touched on the UI thread.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(isPlaying)
							btnPlay.setImageResource(R.drawable.btn_pause);
						else
							btnPlay.setImageResource(R.drawable.btn_play);
						
					}
				});

			}
	
			/* (non-Javadoc)
			 * @see com.branovex.memorymp3.service.PlaylistServiceListener#onShuffleStateChanged(boolean)
			 */
			@Override
			public void onShuffleStateChanged(boolean shuffleState){
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						if(shuffleState)
							btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
						else
							btnShuffle.setImageResource(R.drawable.btn_shuffle);
					}
				
				});
			}
			
	
			/* (non-Javadoc)
			 * @see com.branovex.memorymp3.service.PlaylistServiceListener#onLoopingStateChanged(boolean)
			 */
			@Override
			public void onLoopingStateChanged(boolean loopState){
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						if(loopState)
							btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
						else
							btnRepeat.setImageResource(R.drawable.btn_repeat);	
					}
				
				});
			}
			
	
			/* (non-Javadoc)
			 * @see com.branovex.memorymp3.service.PlaylistServiceListener#onSongChange(com.branovex.memorymp3.model.Song)
			 */
			@Override
			public void onSongChange(Song playingSong) {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// The adapter is null until the first onSongListChanged. Song changes
						// before that are ignored.
						if(songListAdapter != null){
							int curPosition = songListView.getFirstVisiblePosition();
							int nextPosition = songListAdapter.getItemPosition(playingSong);
							
							// Rows are rebound so they reflect the new current song.
							songListAdapter.notifyDataSetChanged();
							
							//if current position and next position are close, then scroll smoothly
							//otherwise just jump. Example: first visible row 3 and song at row 20
							//give a distance of 17, which jumps; row 8 would scroll.
							if(Math.abs(nextPosition - curPosition) > 10)
								songListView.setSelection(nextPosition);
							else
								songListView.smoothScrollToPosition(nextPosition);
						}	
					}
				});
			}
			
			@Override
			public void onSongListChanged(Iterator<Song> playlistIterator) {
				runOnUiThread(new Runnable(){
				
					@Override
					public void run() {
						// This check must come before the loop below, because the loop consumes
						// the iterator.
						if(playlistIterator.hasNext() == false){
							tvNoSongs.setVisibility(View.VISIBLE);
							songListView.setVisibility(View.GONE);
						} else {
							tvNoSongs.setVisibility(View.GONE);
							songListView.setVisibility(View.VISIBLE);
						}
						
						ArrayList<Song> songs = new ArrayList<Song>();
						while(playlistIterator.hasNext())
							songs.add(playlistIterator.next());
						
						// A new adapter is built for every list change. The application context
						// keeps the adapter from holding this activity.
						songListAdapter = new SongListAdapter(getApplicationContext(), songs );
						songListView.setAdapter(songListAdapter);
					}
					
				});
			}
	
			/* (non-Javadoc)
			 * @see com.branovex.memorymp3.service.PlaylistServiceListener#onProgressChange(int, int)
			 */
			@Override
			public void onProgressChange(int currentProgress, int totalDuration) {

				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// While dragging, only the labels update.
						if(movingSeekbar == false)
							songProgressBar.setProgress(Utilities.getProgressPercentage(currentProgress, totalDuration));
						songTotalDurationLabel.setText(Utilities.milliSecondsToTimer(totalDuration));
						songCurrentDurationLabel.setText(Utilities.milliSecondsToTimer(currentProgress));						
					}
				});
				
			}
			
	};

    /**
     * Used to receive broadcast from the service, signifying that
     * it is safe to close the activity.
     */
    private final BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent by the service when the activity should close. It works even while the activity
            // is in the background.
            PlayerActivity.this.finish();
        }
    };

    /**
     * Handle the configuration change.
     *
     * @param newConfig new configuration
     */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// This runs only for changes the activity handles itself, so the activity is not
		// recreated. The ad view is laid out again for the new size instead.
		adView.requestLayout();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { movingSeekbar = true; }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The seek is sent once on release rather than on every onProgressChanged, so the service
		// seeks once per drag.
		playerService.onSeekToPercent(seekBar.getProgress());
		movingSeekbar = false;
	}

    /**
     * Unregister the finish receiver and stop the service
     * unless it runs in the foreground.
     */
    @Override
    public void onDestroy(){
        // Pairs with the registration in onCreate.
        unregisterReceiver(finishActivityReceiver);
        // A foreground service keeps playing after the activity is destroyed. Otherwise the
        // service is stopped here.
        if(!playerService.isInForeground()) {
            playerService.stop();
        }
        adView.destroy();
        super.onDestroy();
    }
}
