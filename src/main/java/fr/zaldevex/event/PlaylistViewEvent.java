/*
 * Carries a playlist view action as one of seven int type codes, plus a download progress value
 * that is set after construction and stays zero until then.
 */
package fr.zaldevex.event;

public class PlaylistViewEvent {
	
	public static final int PLAYLIST_VIEW_LAID_OUT = 43621;
	public static final int CLOSE_ACTIVE_PLAYLIST = 12586;
	public static final int UPDATE_SONG_PROGRESS = 9124;
	public static final int PLAY_PRESSED = 11295;
	public static final int NEXT_PRESSED = 13708;
	public static final int RESYNC_PL = 10214;

	public static final int DOWNLOAD_PROGRESS = 3254;
	
	/**
	 * Range is not checked; any int passed to setDownloadProgress is stored.
	 */
	protected int downloadProgress;
	protected int type;

	public PlaylistViewEvent(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}
}
