/*
 * Names the kind of data retrieved by one of four int codes; the constructor does not check the
 * value against them.
 */
package fr.zaldevex.event;

public class DataRetrievedEvent {

	public static final int FAVORITE_PLAYLISTS = 5748;
	public static final int PLAYLISTS = 3257;
	public static final int FOLLOWERS = 2198;
	public static final int NEARBY_PLAYLISTS = 4783;
	
	protected int type;
	
	public DataRetrievedEvent(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
}
