package fr.zaldevex.controller;

import android.util.Log;

import fr.zaldevex.container.PlaylistContainer;
import fr.zaldevex.io.FileUtils;
import fr.zaldevex.model.Song;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * One manager per song source. The pending-download set is static, so it is shared by every
 * manager and keyed by song objectId.
 */
public abstract class DownloadManager {

	private static SoundcloudDlManager soundcloudDownloader;
	private static YoutubeDlManager youtubeDlManager;
	private static final Set<String> pendingDownloads = new ConcurrentSkipListSet<>();

	public static boolean isSongDownloading(final String songId) {
		boolean result = false;
		synchronized (pendingDownloads) {
			result = pendingDownloads.contains(songId);
		}
		return result;
	}

	/**
	 * Returns true only if the id was actually pending.
	 */
	protected static boolean clearedSongAsDownloading(final String songId) {
		boolean result = false;
		synchronized (pendingDownloads) {
			result = pendingDownloads.remove(songId);
		}
		return result;
	}

	/**
	 * Only one active dw for a given song
	 * @return True if song could be marked. False if song is already downloading.
     */
	public boolean markedSongAsDownloading(final String songId) {
		// Set.add is the check and the mark in one step. Two callers racing on the same id cannot
		// both get true.
		boolean result = false;
		synchronized (pendingDownloads) {
			result = pendingDownloads.add(songId);
		}
		return result;
	}

	/**
	 * Begins downloading the song
	 */
	public abstract void downloadSong(final Song song);
	public abstract void downloadSong(final Song song, PlaylistContainer activePlaylistContainer);

	/**
	 * Url used to stream from directly
	 */
	public abstract String requestDownloadUrl(final Song song);

	public boolean isSongDownloaded(final Song song) {
		String songId = song.getObjectId();
		return FileUtils.isSongOnDisk(FileUtils.getSongFile(songId));
	}

	public int pendingDownloads() {
		int pdw = pendingDownloads.size();
		Log.i("dwm", "#pending downloads=" + pdw);
		return pdw;
	}

	/**
	 * SoundCloud and YouTube songs have a manager. Any other source returns null, and callers
	 * must handle that. Managers are created once and then reused.
	 */
	public static DownloadManager getManager(final Song song) {
		DownloadManager result = null;
		switch (song.getSource()) {
			case Song.SRC_SOUNDCLOUD:
				result = initSoundcloud();
				break;
			case Song.SRC_YOUTUBE:
				result = initYoutube();
				break;
		}
		return result;
	}

	protected static synchronized DownloadManager initSoundcloud() {
		if (soundcloudDownloader == null) {
			soundcloudDownloader = SoundcloudDlManager.getInstance();
		}
		return soundcloudDownloader;
	}

	protected static synchronized DownloadManager initYoutube() {
		if (youtubeDlManager == null) {
			youtubeDlManager = new YoutubeDlManager();
		}
		return youtubeDlManager;
	}
}
