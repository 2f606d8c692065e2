/*
 * Gson fills the fields by name from the track JSON, and duration_ms maps onto durationMs. The
 * boxed Long keeps a missing duration as null rather than zero.
 */
package fr.zaldevex.spotify.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Track of the Spotify web API model, filled in by Gson.
 */
public class SpotifyTrack implements SpotifyObject {
    protected String id;
    protected String name;
    @SerializedName("duration_ms")
    protected Long durationMs;
    protected List<SpotifyArtist> artists;
    protected SpotifyAlbum album;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public List<SpotifyArtist> getArtists() {
        return artists;
    }

    public SpotifyAlbum getAlbum() {
        return album;
    }
}
