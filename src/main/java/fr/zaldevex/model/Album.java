package fr.zaldevex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of songs from one source (a local album, a SoundCloud or Spotify playlist).
 */
public class Album {

    protected String name;
    /**
     * One of LibraryItem.TYPE_SOURCE_*.
     */
    protected int source;
    protected String sourceId;
    protected String imageUrl;
    protected List<SongItem> songItems = new ArrayList<>();
    /**
     * Seconds, set by computeDuration.
     */
    protected int duration;

    public Album(String name, int source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public int getSource() {
        return source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * The album's own list, so callers add songs to it directly.
     */
    public List<SongItem> getSongItems() {
        return songItems;
    }

    public void computeDuration() {
        int total = 0;
        for (SongItem item : songItems) {
            total += item.getDuration();
        }
        duration = total;
    }

    public int getDuration() {
        return duration;
    }
}
