/*
 * Signals a playlist follow or unfollow through one of two int type codes.
 */
package fr.zaldevex.event;

public class FollowEvent {
	public static final int FOLLOWED_PLAYLIST = 1245;
	public static final int UNFOLLOWED_PLAYLIST = 3826;
	
	protected int type;
	
	public FollowEvent(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
}
