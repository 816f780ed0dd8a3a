/*
 * Builds Playlist objects from three sources: every music row in the external MediaStore, the
 * members of one MediaStore playlist chosen by id, or the audio files found by walking a
 * directory. Rows and files become Song objects in a LinkedList, which createPlaylistFromSongList
 * may shuffle once before appending them in order to a new Playlist. Songs from a directory start
 * with values taken from the file name, and any ID3 artist, title or duration that MyID3 reads
 * replaces them. IO and metadata exceptions are printed and skipped, so a result can hold fewer
 * songs or default fields.
 */
package com.branovex.memorymp3.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.branovex.memorymp3.MusicFileHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class PlaylistBuilder {

	/**
	 * Filter called once per cursor row, with the cursor on that row; only rows for which it
	 * returns true become songs.
	 */
	private interface AcceptanceCriteria {
		public boolean accept(Cursor cursor);
	}

	/**
	 * Creates a collection of Song objects using one or more selected records
	 * from a database Cursor.
	 * 
	 * @param contentResolver
	 *            the ContentResolver from which the Cursor is found
	 * @param queryUri
	 *            the Uri that describes the Cursor to query
	 * @param acceptanceCriteria
	 *            strategy for selecting a desired subset of Songs from a Cursor
	 * @return a collection of Song objects, which may be empty if no Song
	 *         records meet the required criteria were found
	 */
	private static Collection<Song> buildList(
			ContentResolver contentResolver, Uri queryUri,
			AcceptanceCriteria acceptanceCriteria) {
		LinkedList<Song> songList = new LinkedList<Song>();
		// Restricts the query to rows the media store flags as music.
		String selection = MediaStore.Audio.Media.IS_MUSIC + " = 1";
		// The order of this projection fixes the column indices 0 to 5 that are read below.
		String[] projection = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION };

		// use the ContentResolver to get the cursor of music files
		Cursor mCursor = contentResolver.query(queryUri, projection, selection,
				null, null);

		// A null cursor yields an empty list rather than an exception.
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				if (acceptanceCriteria.accept(mCursor)) {
					Song song = new Song();
					song.setId(mCursor.getString(0));
					song.setArtist(mCursor.getString(1));
					song.setTitle(mCursor.getString(2));
					song.setUri(mCursor.getString(3));
					song.setName(mCursor.getString(4));
					song.setDuration(mCursor.getString(5));
					songList.addLast(song);
				}
			}
			mCursor.close();
		}

		return songList;
	}
	

	public static Playlist getPlayListFromMediaScanner(
			ContentResolver contentResolver, boolean preSort) {

		// Accepts every row, so every music row becomes a song.
		AcceptanceCriteria acceptanceCriteria = new AcceptanceCriteria() {
			
			@Override
			public boolean accept(Cursor cursor) {
				return true;
			}
		};
		
		LinkedList<Song> songList = PlaylistBuilder.getSongs(
				contentResolver, acceptanceCriteria);
		
		return createPlaylistFromSongList(preSort, songList);
		
	}

	
	private static Playlist createPlaylistFromSongList(boolean preSort,
			LinkedList<Song> songList) {
		
		// Shuffles the list itself, so the Playlist starts in random order while its own shuffle
		// flag stays false.
		if (preSort)
			Collections.shuffle(songList);

		Playlist playlist = new Playlist();
		
		for (Song song : songList)
			playlist.addSong(song);
		
		return playlist;
	}

	private static LinkedList<Song> getSongs(
			ContentResolver contentResolver,
			AcceptanceCriteria acceptanceCriteria) {
		
		// Only the external content Uri is queried.
		Collection<Song> externalSongList = buildList(contentResolver,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, acceptanceCriteria);
	
		LinkedList<Song> songList = new LinkedList<Song>();
	
		for (Song song : externalSongList)
			songList.add(song);
		
		return songList;
	}

	
	public static Playlist getPlayListFromDirectory(String path, boolean recurse, boolean preSort){
		File startDir = new File(path);
		// The resolved paths are only logged; if resolving fails, the scan still goes ahead.
		try {
			String canonicalPath = startDir.getCanonicalPath();
			String absolutePath = startDir.getAbsolutePath();
			Log.i("Canonical", canonicalPath);
			Log.i("Absolute", absolutePath);
		} catch (IOException e1) {			
			e1.printStackTrace();
		}
		LinkedList<File> files = new LinkedList<File>(); 
		findAllMusicFiles(startDir, files, recurse);
		LinkedList<Song> songs = new LinkedList<Song>();
		 
		for(File file : files){
			// Default values, used wherever the ID3 tags provide nothing.
			Song song = new Song();	    			    		
			song.setTitle(file.getName());
			song.setUri(file.getAbsolutePath());					
			song.setDuration("0");
			song.setName(file.getName());
			song.setArtist("Unknown Artist");
			
			MusicMetadataSet src_set = null;
			try {
				// If read throws, src_set stays null and the song keeps every default.
				src_set = new MyID3().read(file);
			} catch (IOException e) {
				e.printStackTrace();
			} 
			if (src_set == null)
				Log.i("NULL", "NULL");
			else {
				// Each tag value replaces its default only when it is non-null; if an exception
				// occurs partway through, values set before it remain.
				try {
					IMusicMetadata metadata = src_set.getSimplified();
					String artist = metadata.getArtist();
					String song_title = metadata.getSongTitle();
					String duration = metadata.getDurationSeconds();
					if (artist != null) {
						song.setArtist(artist);
					}
					if (song_title != null){
						song.setTitle(song_title);
						song.setName(song_title);
					}
					if (duration != null){
						song.setDuration(duration);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			songs.addLast(song);
		}
		return createPlaylistFromSongList(preSort, songs);
	}
	

	private static void findAllMusicFiles(File dir, LinkedList<File> files, boolean recurse) {
		try {
			Log.i("Dir", dir.getCanonicalPath());
		} catch (IOException e1) {			
			e1.printStackTrace();
		}
	
		
		// listFiles returns null for a path that is not a listable directory, and the method then
		// does nothing.
		File[] filesAndDirs = dir.listFiles(MusicFileHelper.getMusicDirFilter());
		if (filesAndDirs != null) {
			LinkedList<File> dirList = new LinkedList<File>(); 
			for (File aFile : filesAndDirs) {
				// Hidden and unreadable entries are dropped entirely.
				if (!aFile.isHidden() && aFile.canRead()) 	{		
					if(aFile.isDirectory() && aFile.canRead() && !aFile.isHidden()){
						String absolutePath = aFile.getAbsolutePath();
						// Directories under these system paths are never collected. Subdirectories
						// go into a separate list so that the files of this directory come before
						// the files of any subdirectory.
						if(!(absolutePath.startsWith("/system") || 
								absolutePath.startsWith("/sys") || 
								absolutePath.startsWith("/proc")) )
							// for directories, we process them after
							// all the
							// files
							// to keep the playlist order nice and pretty
							dirList.add(aFile);
					}
					else
						files.add(aFile);						
				}
			}
	
			if (recurse) {
				try {
					// Symlinked directories are not descended, which keeps a link from leading the
					// walk in a loop. An IOException from isSymlink skips the remaining
					// subdirectories at this level.
					for (File adir : dirList) {
						if (!isSymlink(adir))
							findAllMusicFiles(adir, files, recurse);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}		
			}
		}
	}

	
	/**
	 * Resolves the parent canonically and compares the canonical form of the whole path with it,
	 * so only a link in the last component counts. Example: /music/a linking to /data/x gives a
	 * candidate of /music/a and a resolved path of /data/x, which differ, so the result is true.
	 */
	private static boolean isSymlink(File file) throws IOException {
		File candidate, resolved;
		if (file.getParent() == null) {
			candidate = file;
		}
		else {			
			File canon = file.getParentFile().getCanonicalFile();
			candidate = new File(canon, file.getName());
		}
		resolved = candidate.getCanonicalFile();
		return !resolved.equals(candidate.getAbsoluteFile());
	}

	public static Playlist getPlaylistFromSystem(
			ContentResolver contentResolver, String id, boolean preSort) {
		
		LinkedList<Song> songList = new LinkedList<Song>();

		String proj[] = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DURATION };
		
		// Members come sorted by PLAY_ORDER descending, so the playlist starts with the highest
		// play order. Long.parseLong throws NumberFormatException for an id that is not numeric.
		Cursor cursor = contentResolver
				.query(MediaStore.Audio.Playlists.Members
						.getContentUri("external", Long.parseLong(id)), proj,
						null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Song song = new Song();
				song.setId(cursor.getString(0));
				song.setArtist(cursor.getString(1));
				song.setTitle(cursor.getString(2));
				song.setUri(cursor.getString(3));
				song.setName(cursor.getString(4));
				song.setDuration(cursor.getString(5));
				songList.addLast(song);
			}
			cursor.close();
		} 
		else {
			// A null cursor returns null here, whereas buildList returns an empty list.
			return null;			
		}
		return createPlaylistFromSongList(preSort, songList);
	}
	
}
