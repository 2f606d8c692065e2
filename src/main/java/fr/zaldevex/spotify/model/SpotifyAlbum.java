package fr.zaldevex.spotify.model;

import java.util.List;

/**
 * Album of a track in the Spotify web API model, filled in by Gson.
 */
public class SpotifyAlbum {
    protected String id;
    protected String name;
    protected List<SpotifyImage> images;

    public List<SpotifyImage> getImages() {
        return images;
    }
}
