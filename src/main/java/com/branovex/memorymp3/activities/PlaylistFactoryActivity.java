package com.branovex.memorymp3.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.branovex.memorymp3.R;
import com.branovex.memorymp3.Utilities;
import com.branovex.memorymp3.model.PlaylistTuple;

import java.io.File;
import java.util.LinkedList;

/**
 * This activity helps the user customize their playlist. It provides
 * the user with playlist requirements. When the "go" button is
 * pressed, the activity returns back to the main player activity.
 *
 */

public class PlaylistFactoryActivity extends Activity {
	/**
	 * Static integers used to distinguish between different requirements. These values are sent
	 * in the "type" extra of the result.
	 */
	public final static int ALL_MUSIC = 0;
	public final static int PLAYLIST  = 1;
	public final static int FILE      = 2;
	
	//Android RadioButton lets the user pick a source for the songs (folder/playlist)
	RadioButton btnAllMusic = null;
	RadioButton btnPlaylists = null;
	RadioButton btnFiles = null;
	
	//files and folders path (only used if fileChooser is selected)
	private String path;
	TextView pathTextView = null;
	
	//checkboxes for including subfolders (if fileChooser selected) and pre-sorting songs
	CheckBox cbSubfolders = null;
	CheckBox cbPreSort = null;
	
	//spnPlaylists and its adapter list the available playlists
	Spinner spnPlaylists;
	ArrayAdapter<PlaylistTuple> spinnerArrayAdapter;
    /**
     * onActivityResult does not check this code because the file chooser is the only activity
     * started for a result.
     */
    private static final int FILE_CHOOSER_CODE = 0;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set the default file search path to be SD Card
        path = Environment.getExternalStorageDirectory().toString();
        
        //if theres no SD Card, just use the root directory
        if(new File(path).exists() == false)
        	path = Environment.getRootDirectory().toString();
                
        setContentView(R.layout.playlist_factory_activity);

		if(this.getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
        //grab references to the list of playlists and UI Components
        spnPlaylists = findViewById(R.id.spnPlaylists);
        btnAllMusic = findViewById(R.id.btnAllMusic);
        btnPlaylists = findViewById(R.id.btnPlaylist);
        btnFiles     = findViewById(R.id.btnFileFolder);
        cbSubfolders = findViewById(R.id.cbIncludeSubfolders);
        cbPreSort    = findViewById(R.id.cbPreSort);
        
		pathTextView = findViewById(R.id.tvPath);
		pathTextView.setText(path);
		
		// The sentinel is inserted at position 0. onItemSelected and onGoButtonClicked both treat
		// position 0 as "no playlist chosen", so it must stay first.
		LinkedList<PlaylistTuple> playlistNames = Utilities.getPlaylistNames(getContentResolver());
		playlistNames.addFirst(new PlaylistTuple("-1", "No Playlist"));

		spinnerArrayAdapter = new ArrayAdapter<PlaylistTuple>(this, android.R.layout.select_dialog_item,
				android.R.id.text1, playlistNames);
		spnPlaylists.setAdapter(spinnerArrayAdapter);
		
		//when an item in the list of playlists is selected, be sure that the playlist radio button is clicked
		spnPlaylists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position,
					long id) {
				// A Spinner reports its initial selection (position 0) after layout. This check
				// keeps that, and picking the sentinel, from switching the source radio button.
				if(position != 0)
					btnPlaylists.setChecked(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {}
			
		});
    }
	
	/**
	 * The go button is selected. Save the playlist requirements
	 * and exit the activity. The calling activity will use these
	 * requirements to build a playlist.
	 * 
	 * @param v calling view, not used
	 */
	public void onGoButtonClicked(View v) {
		// If no source radio button is checked, the result still returns RESULT_OK, but with only
		// "pre_sort" and no "type".
		Intent returnIntent = new Intent();
		
		//retrieve whether the user wants songs pre-sorted before playing
		boolean preSort = cbPreSort.isChecked();
		returnIntent.putExtra("pre_sort", preSort);
		
		//get the type of music the user wishes to play
		if(btnAllMusic.isChecked()){
			//play all music
			returnIntent.putExtra("type", ALL_MUSIC);
		} else if(btnPlaylists.isChecked()){
			//make sure user picked playlist
			int playlistPosition = spnPlaylists.getSelectedItemPosition();
			
			// The sentinel is selected, so the activity stays open with a toast and sets no
			// result.
			if(playlistPosition == 0){
				Toast t = Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist),
						Toast.LENGTH_SHORT);
				t.show();
				return;
			}
			
			//playlist was selected, send back the id
			PlaylistTuple tuple = (PlaylistTuple)spnPlaylists.getSelectedItem();
			returnIntent.putExtra("type", PLAYLIST);
			// The id is sent as the tuple's string, not as a number.
			returnIntent.putExtra("playlist_id", tuple.getId());
		} else if(btnFiles.isChecked()){
			//playing from file, include file path and subfolder status
			returnIntent.putExtra("type", FILE);
			returnIntent.putExtra("path", path);
			
			boolean includeSubfolders = cbSubfolders.isChecked();
			returnIntent.putExtra("subfolders", includeSubfolders);
		}
		
		//send back data to the calling activity
		setResult(RESULT_OK, returnIntent);
		finish();
	}

    /**
     * Opens the file chooser activity. If a path is selected,
     * then it will be updated here and the user can continue
     * configuring the playlist.
     *
     * @param v unused
     */
	public void onBrowse(View v){
        // Browsing implies a file or folder source, so that radio button is selected first.
        btnFiles.setChecked(true);

        //start the file chooser at the current path
		final Intent newIntent = new Intent(this, FileChooserActivity.class);
		// The chooser opens at the last chosen path, or at the default set in onCreate.
		newIntent.putExtra("startDir", path);
		startActivityForResult(newIntent, FILE_CHOOSER_CODE);
	}

    /**
     * After returning back from the file selection activity (if called)
     * update the local variables with possible changes to the selected
     * path and continue with playlist configuration.
     *
     * @param requestCode unused
     * @param resultCode  result code of the file chooser
     * @param data        new path
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//if data is null, then the activity was cancelled
		if(data == null || resultCode != RESULT_OK)
			return;
		
		//if data is not null, update the path
		Bundle extras = data.getExtras();
		// The chooser returns the selected path under the "path" extra.
		path = extras.getString("path");
		pathTextView.setText(path);
	}
	
	/**
	 * A shared click handler from the layout. Touching the checkbox selects the file or folder
	 * source.
	 */
	public void onCheckboxClick(View v){
		btnFiles.setChecked(true);
	}
	
	@Override
	public void onBackPressed(){
		// An explicit RESULT_CANCELED makes PlayerActivity skip building a playlist.
		setResult(RESULT_CANCELED);
		finish();
	}

}
