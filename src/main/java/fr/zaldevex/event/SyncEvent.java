/*
 * Carries a text string and a Long offset that no constructor sets, so getOffset returns null by
 * default.
 */
package fr.zaldevex.event;

public class SyncEvent {

	protected Long offset;
	protected String text;
	
	public SyncEvent(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
	public Long getOffset() {
		return offset;
	}
}
