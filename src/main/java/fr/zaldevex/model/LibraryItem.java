/*
 * Base for items in the library list: each carries a type code fixed in the constructor, and a
 * title that stays null until setTitle is called.
 */
package fr.zaldevex.model;

/**
 * Generic ui item container for library display
 */
public abstract class LibraryItem {

	public static final int TYPE_ALBUM_ROW = 13456;
	public static final int TYPE_SOURCE_LOCAL = 1645780;
	public static final int TYPE_SOURCE_SOUNDCLOUD = 32234;
	public static final int TYPE_SOURCE_SPOTIFY = 6423;
	public static final int TYPE_SONG = 256;

	protected int type;
	protected String title;
	

	public LibraryItem(int type) {
		super();
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}
}
