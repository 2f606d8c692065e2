/*
 * Wraps one Android Location and returns the same reference it was given.
 */
package fr.zaldevex.event;

import android.location.Location;

public class LocationEvent {
	
	protected Location location;

	public LocationEvent(Location location) {
		this.location = location;
	}
	
	public Location getLocation() {
		return location;
	}
}
