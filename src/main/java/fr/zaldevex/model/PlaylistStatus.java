/*
 * Maps playlist statuses to the integer codes stored in Playlist; declaration order differs from
 * code order, so use getCode, not ordinal.
 */
package fr.zaldevex.model;

/**
 * Playlist status codes as an enum
 */
public enum PlaylistStatus {

	PLAYING(1),
	PAUSED(2),
	STOPPED(4),
	RESETTING(11),
	OWNER_LEFT(33),
	NONE(0),
	SONG_ENDED(3),
	STOP_ERROR(5),
	SWITCHING(9),
	BUFFERING(10),
	ERROR(99);
	
	private int code;
	
	PlaylistStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	 
}
