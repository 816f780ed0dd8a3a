package com.branovex.memorymp3;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Which files a folder playlist takes: PlaylistBuilder lists each folder through this filter and
 * makes a Song of every file it lets through.
 */
public class MusicFileHelper {

	/**
	 * Audio formats that MediaPlayer plays, by file extension.
	 */
	private static final String[] MUSIC_EXTENSIONS = { ".mp3", ".m4a", ".aac", ".flac", ".ogg",
			".oga", ".wav", ".mid", ".midi", ".amr", ".3gp", ".mka" };

	private static final FileFilter musicDirFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			if (file.isDirectory())
				return true;
			String name = file.getName().toLowerCase(Locale.US);
			for (String extension : MUSIC_EXTENSIONS)
				if (name.endsWith(extension))
					return true;
			return false;
		}
	};

	/**
	 * Accepts directories and audio files.
	 */
	public static FileFilter getMusicDirFilter() {
		return musicDirFilter;
	}
}
