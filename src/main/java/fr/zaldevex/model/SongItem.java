/*
 * Library entry for a song that pairs a source code with a Song holding its metadata, along with
 * its own duration and artwork fields. For web sources, getArtUrl takes the artwork from the Song.
 */
package fr.zaldevex.model;

public class SongItem extends LibraryItem {

    /**
     * These codes differ from Song's SRC_ values, so a SongItem source cannot be compared with
     * Song.getSource.
     */
    public static final int SRC_DEVICE = 369;
    // Web
    public static final int SRC_SOUNDCLOUD = 275;
    public static final int SRC_YOUTUBE = 452;
    public static final int SRC_SPOTIFY = 123;


    protected Song song;
    protected int duration;
    protected int source;
    protected String artUrl;
    protected int matchedSongItemId;

    public SongItem(int source) {
        this("", "", source);
    }

    public SongItem(String songName, String artistName, int source) {
        super(TYPE_SONG);
        // Setting both names, even to empty strings, stops the Song from splitting them out of its
        // title later.
        this.song = new Song();
        this.song.setSongName(songName);
        this.song.setArtistName(artistName);
        this.source = source;
    }

    public Song getSong() {
        return this.song;
    }

    public void setSong(Song song) {
       this.song = song;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSource() {
        return source;
    }

    public int getMatchedSongItemId() {
        return matchedSongItemId;
    }

    public void setMatchedSongItemId(int matchedSongItemId) {
        this.matchedSongItemId = matchedSongItemId;
    }

    public String getArtUrl() {
        String artUrl = this.artUrl;
        if (source == SRC_YOUTUBE || source == SRC_SOUNDCLOUD) {
            artUrl = song.getArtUrl();
        }
        return artUrl;
    }

    public void setArtUrl(String artUrl) {
        this.artUrl = artUrl;
    }
}
