/*
 * Carries a type code plus whichever of items, selected item, song or album that type uses; fields
 * the poster does not set stay null. Listeners switch on getType to know which getter is
 * meaningful, e.g. SoundcloudDlManager's SOURCE_ALBUMS event fills only items.
 */
package fr.zaldevex.event;

import fr.zaldevex.model.Album;
import fr.zaldevex.model.LibraryItem;
import fr.zaldevex.model.Song;

import java.util.List;

/**
 * Music library and broadcast playlist changes on the song selection screen.
 */
public class SongLibraryEvent {

	/**
	 * These are distinct codes with no order, so a new type needs a value not already used here.
	 */
	public static final int YOUTUBE_RESULTS = 2351;
	public static final int ITEM_SELECTED = 3124;
	public static final int SONG_MATCHED = 8573;
	public static final int SOURCE_ALBUMS = 9013;
	public static final int PLAYLIST_SAVED = 5768;
	public static final int SONG_SAVED = 4096;
	public static final int ALBUM_SELECTED = 7932;
	public static final int PLAY_SONG = 6572;

	protected int type;
	protected List<LibraryItem> items;
	protected LibraryItem selectedItem;
	protected Song song;
	protected Album album;

	public SongLibraryEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public List<LibraryItem> getItems() {
		return items;
	}

	public void setItems(List<LibraryItem> items) {
		this.items = items;
	}

	public LibraryItem getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(LibraryItem selectedItem) {
		this.selectedItem = selectedItem;
	}

	public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}

	public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}
}
