/*
 * Carries a player type code and a play delay, which stays zero unless setPlayDelay is called
 * after construction.
 */
package fr.zaldevex.event;

public class PlayerEvent {
	public static final int RESYNC_BEFORE_NEW_SONG = 3516;
	public static final int SCHEDULE_PLAY = 5143;
	
	protected int playDelay;

	protected int type;
	
	public PlayerEvent(int type) {
		this.type = type;
	}

	public int getPlayDelay() {
		return playDelay;
	}
	
	public void setPlayDelay(int playDelay) {
		this.playDelay = playDelay;
	}
	
	public int getType() {
		return type;
	}
}
