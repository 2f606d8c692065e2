/*
 * Holds one track read from the JSON member "track", so Gson can map objects that nest their track
 * there.
 */
package fr.zaldevex.spotify.model;

import com.google.gson.annotations.SerializedName;

public class SpotifyTrackParent {
    @SerializedName("track")
    protected SpotifyTrack track;

    public SpotifyTrack getTrack() {
        return track;
    }

    public void setTrack(SpotifyTrack track) {
        this.track = track;
    }
}
