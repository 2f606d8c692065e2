package fr.zaldevex.io;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Utility class for files interactions
 */
public class FileUtils {

	public static final String APP_DIR = "ZaldevexApp";
	public static final String SONG_EXT = ".mp3";
	/**
	 * Stays null until setStorageDir is called. A null parent makes the app directory the relative
	 * path "ZaldevexApp".
	 */
	private static File storageDir = null;

	/**
	 * Get the working directory of the application on the file system
	 * @return the directory, or null if it could not be created
	 */
	public static File getAppDirectory() {
		// Returns null when the directory is missing and cannot be created. Callers must check for
		// null.
		File dir = null;
		File appdir = new File(storageDir, APP_DIR);
		if(appdir.exists()) {
			dir = appdir;
		} else {
			if(appdir.mkdirs()) {
				dir = appdir;
			} else {
				Log.e("file utils", "failed to create application directory!!");
			}
		}
		return dir;
	}

	/*
	 * Delete all songs downloaded
	 */
	public static void emptySongCache() {
		File cacheDir = getAppDirectory();
		if(cacheDir != null) {
			// listFiles returns null if the path is not a readable directory.
			File[] songs = cacheDir.listFiles(songsFilter);
			if(songs != null) {
				for(File f : songs) {
					// Failed deletes are ignored.
					f.delete();
				}
			}
		}
	}

	/**
	 * Get the local name for the song id
	 */
	public static String getSongFilename(String id) {
		// For example, "42" gives "42.mp3".
		return id + SONG_EXT;
	}

	/**
	 * Get the local representation of a song file given its id
	 * @param id -> song id
	 * @return the song file
	 */
	public static File getSongFile(String id) {
		File file = null;
		File dir = getAppDirectory();
		if(dir != null) {
			file = new File(dir, getSongFilename(id));
		}
		// Null when the app directory is unavailable.
		return file;
	}

	/**
	 * A zero-length file counts as absent, the same rule Downloader uses before skipping.
	 */
	public static boolean isSongOnDisk(File song) {
		boolean onDisk = false;
		if(song != null && song.exists() && !song.isDirectory() && song.length() > 0)
			onDisk = true;
		return onDisk;
	}

	/**
	 * Get full path of an uri
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try { 
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			// Any failure, including a null cursor or a query with no row, ends in the catch and
			// yields "" rather than null.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception e) {
			Log.w("path from uri", e.toString());
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/*
	 * Local implementation of the FileNameFilter interface
	 */
	static FilenameFilter songsFilter = new FilenameFilter() {                 
		public boolean accept(File dir, String filename) {  
			// The match is case-sensitive, so ".MP3" files are not listed or deleted.
			return filename != null && filename.endsWith(SONG_EXT); 
		}
	};

	public static void setStorageDir(File storageDir) {
		FileUtils.storageDir = storageDir;
	}
}
