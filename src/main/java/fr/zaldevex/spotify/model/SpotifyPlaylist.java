package fr.zaldevex.spotify.model;

import java.util.List;

/**
 * Playlist of the Spotify web API model, filled in by Gson.
 */
public class SpotifyPlaylist implements SpotifyObject {
    protected String id;
    protected String name;
    protected List<SpotifyImage> images;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SpotifyImage> getImages() {
        return images;
    }
}
