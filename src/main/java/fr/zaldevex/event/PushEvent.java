/*
 * Wraps one PushData object and returns the same reference it was given.
 */
package fr.zaldevex.event;

import fr.zaldevex.model.PushData;

public class PushEvent {

	protected PushData data;

	public PushEvent(PushData data) {
		this.data = data;
	}

	public PushData getData() {
		return data;
	}
}
