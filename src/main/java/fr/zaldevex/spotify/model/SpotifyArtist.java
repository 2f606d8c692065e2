package fr.zaldevex.spotify.model;

/**
 * Artist of the Spotify web API model, filled in by Gson.
 */
public class SpotifyArtist {
    protected String id;
    protected String name;

    public String getName() {
        return name;
    }
}
