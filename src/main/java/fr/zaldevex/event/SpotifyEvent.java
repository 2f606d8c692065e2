/*
 * Carries a list of Spotify objects plus an optional album set later by setter, null until then.
 */
package fr.zaldevex.event;

import fr.zaldevex.model.Album;
import fr.zaldevex.spotify.model.SpotifyObject;

import java.util.List;

public class SpotifyEvent<T extends SpotifyObject> {
	
	protected Album selectedAlbum;
	protected List<T> objects;

	public SpotifyEvent(List<T> objects) {
		this.objects = objects;
	}
	
	public List<T> getObjects() {
		return objects;
	}
	
	/**
	 * Reads the runtime class of the first element, so a list mixing subclasses reports only the
	 * first one's class; a null or empty list yields null.
	 */
	public Class<? extends SpotifyObject> getType() {
		Class<? extends SpotifyObject> result = null;
		
		if(objects != null && !objects.isEmpty()) {
			result = objects.get(0).getClass();
		}
		
		return result;
	}

	public Album getSelectedAlbum() {
		return selectedAlbum;
	}

	public void setSelectedAlbum(Album selectedAlbum) {
		this.selectedAlbum = selectedAlbum;
	}
}
