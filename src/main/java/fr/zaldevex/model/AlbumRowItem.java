/*
 * Library item of type TYPE_ALBUM_ROW holding its own list of albums, copied from the collection
 * passed to the constructor.
 */
package fr.zaldevex.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Ui container for a set of albums
 */
public class AlbumRowItem extends LibraryItem {

	protected List<Album> albums = new ArrayList<Album>();

	public AlbumRowItem(Collection<Album> albums) {
		super(TYPE_ALBUM_ROW);
		this.albums.addAll(albums);
	}

	public List<Album> getAlbums() {
		return albums;
	}
}
