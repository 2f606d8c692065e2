/*
 * Carries one int type code; OFFSET_COLORS is the only code defined.
 */
package fr.zaldevex.event;

public class HomeEvent {

	public static final int OFFSET_COLORS = 23146;
	
	protected int type;
	
	public HomeEvent(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
}
