package fr.zaldevex.spotify.model;

/**
 * Image of the Spotify web API model, filled in by Gson.
 */
public class SpotifyImage {
    protected String url;

    public String getUrl() {
        return url;
    }
}
