/*
 * Reports a song download, cast or failure by int type code, with the song id and path and, from
 * one constructor, the active playlist container.
 */
package fr.zaldevex.event;

import fr.zaldevex.container.PlaylistContainer;

public class DownloadEvent {
	
	public static final int SONG_DOWNLOADED = 1658;
	public static final int SONG_CASTED = 1659;
	public static final int SONG_DOWNLOAD_FAILED = 2807;
	
	protected PlaylistContainer activePlaylistContainer;
	protected String songPath;
	protected String songId;
	protected int type;

	public DownloadEvent(int type, String sid, String songPath, PlaylistContainer activePlaylistContainer) {
		this.type = type;
		this.songId = sid;
		this.songPath = songPath;
		this.activePlaylistContainer = activePlaylistContainer;
	}
	
	/**
	 * Passes an empty path, so getSongPath returns an empty string rather than null.
	 */
	public DownloadEvent(int type, String id) {
		this(type, id, "");
	}
	
	/**
	 * Leaves activePlaylistContainer null, so events built here or through the two-argument form
	 * return null from getActivePlaylistContainer.
	 */
	public DownloadEvent(int type, String id, String songPath) {
		this.type = type;
		this.songId = id;
		this.songPath = songPath;
	}
		
	public int getType() {
		return type;
	}
	
	public PlaylistContainer getActivePlaylistContainer() {
		return activePlaylistContainer;
	}

	public String getSongPath() {
		return songPath;
	}

	public String getSongId() {
		return songId;
	}
}
