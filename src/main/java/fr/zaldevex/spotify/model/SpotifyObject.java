package fr.zaldevex.spotify.model;

/**
 * Marker interface for objects of the Spotify web API model.
 */
public interface SpotifyObject {

}
