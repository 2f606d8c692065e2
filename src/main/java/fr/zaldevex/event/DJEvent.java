/*
 * Holds a playlist status code and optionally a Playlist snapshot; only the two-argument
 * constructor sets the snapshot, so getLatestSnapshot returns null for events built with the
 * status code alone.
 */
package fr.zaldevex.event;

import fr.zaldevex.model.Playlist;

public class DJEvent {
	
	protected Playlist latestSnapshot;
	
	protected int playlistStatusCode;
	
	public DJEvent(int playlistStatusCode) {
		this.playlistStatusCode = playlistStatusCode;
	}
	
	public DJEvent(int playlistStatusCode, Playlist latestSnapshot) {
		this.playlistStatusCode = playlistStatusCode;
		this.latestSnapshot = latestSnapshot;
	}

	public int getPlaylistStatusCode() {
		return playlistStatusCode;
	}
	
	public Playlist getLatestSnapshot() {
		return latestSnapshot;
	}
}
