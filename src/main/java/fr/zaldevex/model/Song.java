/*
 * Wraps a Parse "Song" record that holds song metadata from SoundCloud, YouTube, Spotify and
 * iTunes, with each provider in its own columns named by the COL_ constants. The accessors read
 * and write those columns through ParseObject's get and put. getSource picks one provider from
 * which columns are present, and getDuration, getDurationString and getArtUrl switch on that
 * choice, while getTitle uses its own order of preference. Song and artist names are split lazily
 * from the title and cached in plain fields rather than columns. Equality and hashing follow the
 * objectId once the object has one.
 */
package fr.zaldevex.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import fr.zaldevex.util.Converter;

import org.json.JSONArray;

@ParseClassName("Song")
public class Song extends ParseObject {

    public static final String COL_OWNER = "owner";

    public static final String COL_YOUTUBE_ID = "youtubeId";
    public static final String COL_YOUTUBE_TITLE = "youtubeName";
    public static final String COL_YOUTUBE_DURATION = "youtubeDuration";
    public static final String COL_YOUTUBE_THUMB_HI= "youtubeVideoThumbnailsURLString_high";
    public static final String COL_YOUTUBE_THUMB_MED= "youtubeVideoThumbnailsURLString_medium";
    public static final String COL_YOUTUBE_THUMB_DEF= "youtubeVideoThumbnailsURLString_default";

    public static final String COL_ITUNES_NAME = "itunesName";
    public static final String COL_ITUNES_ART = "itunesArtwork";
    public static final String COL_ITUNES_ARTISTS = "itunesArtists";

    public static final String COL_SOUNDCLOUD_ID = "soundcloudId";
    public static final String COL_SOUNDCLOUD_URL = "soundcloudStreamUrl";
    public static final String COL_SOUNDCLOUD_TITLE = "soundcloudTitle";
    public static final String COL_SOUNDCLOUD_DURATION = "soundcloudDuration";
    public static final String COL_SOUNDCLOUD_ART = "soundcloudArtworkUrl";

    public static final String COL_SPOTIFY_ID = "spotifyId";
    public static final String COL_SPOTIFY_NAME = "spotifyName";
    public static final String COL_SPOTIFY_DURATION = "spotifyDuration";
    public static final String COL_SPOTIFY_COVERS = "spotifyAlbumCovers";
    public static final String COL_SPOTIFY_ARTISTS = "spotifyArtists";


    /**
     * The relevance score and its description are only read in this class; no setter for them
     * exists here.
     */
    public static final String COL_RELEVANCE = "relevance";
    public static final String COL_RELEVANCE_DESC = "relevanceDescription";

    /**
     * Filled by initSongAndArtistAttr or by the setters, and kept only in memory; no code here
     * puts them into a column.
     */
    protected String artistName;
    protected String songName;

    public ParseUser getOwner() {
        return getParseUser(COL_OWNER);
    }

    public void setOwner(ParseUser owner) {
        put(COL_OWNER, owner);
    }

    public int getRelevance() {
        return getInt(COL_RELEVANCE);
    }
    public String getRelevanceDesc() {
        return getString(COL_RELEVANCE_DESC);
    }

    public long getSoundCloudId() {
        return getLong(COL_SOUNDCLOUD_ID);
    }

    public String getSoundCloudUrl() {
        return getString(COL_SOUNDCLOUD_URL);
    }

    public String getSoundCloudTitle() {
        return getString(COL_SOUNDCLOUD_TITLE);
    }

    public double getSoundCloudDuration() {
        return getDouble(COL_SOUNDCLOUD_DURATION);
    }

    public String getSoundCloudArt() {
        // String.replace swaps every occurrence, so an https artwork URL comes back as http; a
        // missing column returns null unchanged.
        String artUrl = getString(COL_SOUNDCLOUD_ART);
        if (artUrl != null) {
            artUrl = artUrl.replace("https://" , "http://");
        }
        return artUrl;
    }

    public void setSoundCloudId(Long id) {
        put(COL_SOUNDCLOUD_ID, id);
    }

    public void setSoundCloudUrl(String streamUrl) {
        put(COL_SOUNDCLOUD_URL, streamUrl);
    }

    public void setSoundCloudTitle(String title) {
        put(COL_SOUNDCLOUD_TITLE, title);
    }

    public void setSoundCloudDuration(Long duration) {
        // The Long is passed through Converter.timeLToD before it is stored, so the column holds
        // the double that getSoundCloudDuration reads back with getDouble.
        put(COL_SOUNDCLOUD_DURATION, Converter.timeLToD(duration));
    }

    public void setSoundCloudArt(String art) {
        put(COL_SOUNDCLOUD_ART, art);
    }

    public void setSpotifyId(String id) {
        put(COL_SPOTIFY_ID, id);
    }
    public void setSpotifyTitle(String title) {
        put(COL_SPOTIFY_NAME, title);
    }
    public void setSpotifyArtists(JSONArray artists) {
        put(COL_SPOTIFY_ARTISTS, artists);
    }
    public void setSpotifyDuration(Integer duration) {
        put(COL_SPOTIFY_DURATION, duration);
    }
    public void setSpotifyCovers(JSONArray covers) {
        put(COL_SPOTIFY_COVERS, covers);
    }

    public String getYoutubeId() {
        return getString(COL_YOUTUBE_ID);
    }
    public void setYoutubeId(String id) {
        put(COL_YOUTUBE_ID, id);
    }

    public String getYoutubeTitle() {
        return getString(COL_YOUTUBE_TITLE);
    }
    public void setYoutubeTitle(String title) {
        put(COL_YOUTUBE_TITLE, title);
    }

    public double getYoutubeDuration() {
        return getDouble(COL_YOUTUBE_DURATION);
    }
    public void setYoutubeDuration(double duration) {
        put(COL_YOUTUBE_DURATION, duration);
    }

    public String getYoutubeThumbHiRes() {
        return getString(COL_YOUTUBE_THUMB_HI);
    }
    public void setYoutubeThumbHiRes(String thumbHi) {
        put(COL_YOUTUBE_THUMB_HI, thumbHi);
    }

    public String getYoutubeThumbMedRes() {
        return getString(COL_YOUTUBE_THUMB_MED);
    }
    public void setYoutubeThumbMedRes(String thumbMed) {
        put(COL_YOUTUBE_THUMB_MED, thumbMed);
    }

    public String getYoutubeThumbDefRes() {
        return getString(COL_YOUTUBE_THUMB_DEF);
    }
    public void setYoutubeThumbDefRes(String thumbDef) {
        put(COL_YOUTUBE_THUMB_DEF, thumbDef);
    }

    /**
     * Formats the chosen source's duration as minutes:seconds; songs with an unknown source and
     * durations of zero or less give "0:00".
     */
    public String getDurationString() {
        String durationString = "0:00";
        double durationDouble = 0;
        int source = getSource();
        switch (source) {
            case SRC_SOUNDCLOUD:
                durationDouble = getSoundCloudDuration();
                break;
            case SRC_YOUTUBE:
                durationDouble = getYoutubeDuration();
                break;
            case SRC_UNKNOWN:
            default:
                break;
        }
        if (durationDouble > 0) {
            // The converted value is divided by 1000 and treated as seconds; for example, 125
            // seconds formats as "2:05", with %02d padding the seconds to two digits.
            long durationSeconds = Converter.timeDToL(durationDouble) / 1000;
            durationString = String.format("%d:%02d", durationSeconds / 60, durationSeconds % 60);
        }
        return durationString;
    }

    /**
     * Returns the SoundCloud artwork (rewritten to http) or the medium YouTube thumbnail, and null
     * when getSource finds neither provider.
     */
    public String getArtUrl() {
        String url = null;
        int source = getSource();
        switch (source) {
            case SRC_SOUNDCLOUD:
                url = getSoundCloudArt();
                break;
            case SRC_YOUTUBE:
                url = getYoutubeThumbMedRes();
                break;
            case SRC_UNKNOWN:
            default:
        }
        return url;
    }

    public String getSpotifyTitle() {
        return getString(COL_SPOTIFY_NAME);
    }

    /**
     * Chooses by which title column exists: SoundCloud first, then YouTube, then Spotify, with an
     * empty string if none exists. This order does not depend on getSource, which checks the
     * stream URL and video id instead, so the title and the source can come from different
     * providers.
     */
    public String getTitle() {
        String title = "";
        if (has(COL_SOUNDCLOUD_TITLE)) {
            title = getSoundCloudTitle();
        } else if (has(COL_YOUTUBE_TITLE)) {
            title = getYoutubeTitle();
        }
        else if(has(COL_SPOTIFY_NAME)){
            title = getSpotifyTitle();
        }
        return title;
    }

    /**
     * These codes belong to Song and differ from the SRC_ values in SongItem; there is no code for
     * Spotify.
     */
    public static final int SRC_UNKNOWN = 0;
    public static final int SRC_SOUNDCLOUD = 1;
    public static final int SRC_YOUTUBE = 2;

    public int getSource() {
        int source = SRC_UNKNOWN;
        // A stored SoundCloud stream URL wins even when a YouTube id is also present; Spotify
        // columns never set a source.
        if (has(COL_SOUNDCLOUD_URL)) source = SRC_SOUNDCLOUD;
        else if (has(COL_YOUTUBE_ID)) source = SRC_YOUTUBE;
        return source;
    }

    public double getDuration() {
        double duration = 0;
        int source = getSource();
        switch (source) {
            case SRC_SOUNDCLOUD:
                duration = getSoundCloudDuration();
                break;
            case SRC_YOUTUBE:
                duration = getYoutubeDuration();
                break;
            case SRC_UNKNOWN:
                // -1 marks an unknown source here, whereas getDurationString shows "0:00" for the
                // same case.
                duration = -1;
                break;
        }
        return duration;
    }

    public String getSongName(){
        // The lazy split runs only while both names are null, so calling either setter first keeps
        // the title from ever being split.
        if(songName == null && artistName == null){
            initSongAndArtistAttr();
        }
        return songName;
    }

    public String getArtistName(){
        if(songName == null && artistName == null){
            initSongAndArtistAttr();
        }
        return artistName;
    }

    protected void initSongAndArtistAttr(){
        String title = getTitle();
        songName = title;
        artistName = "";
        if(title != null){
            // Only the first two pieces are used: "Song - Artist" gives "Song" and "Artist", and
            // "A-B-C" gives "A" and "B". A title without a dash stays whole as the song name, with
            // an empty artist.
            String[] tokens = title.split("-");
            if(tokens.length > 1){
                songName = tokens[0].trim();
                artistName = tokens[1].trim();
            }
        }
    }

    public void setSongName(String songName){
        this.songName = songName;
    }

    public void setArtistName(String artistName){
        this.artistName = artistName;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        String thisObjectId = getObjectId();
        // Two saved songs are equal when their objectIds match; a song without an objectId falls
        // back to ParseObject equality.
        if (o != null && o instanceof Song && thisObjectId != null) {
            equal = thisObjectId.equals(((Song)o).getObjectId());
        } else {
            equal = super.equals(o);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int hashcode;
        String objectId = getObjectId();
        // Mirrors equals, so equal saved songs share a hash. A song added to a hash set before it
        // gets an objectId changes its hash once the id is assigned.
        if (objectId != null) {
            hashcode = objectId.hashCode();
        } else {
            hashcode = super.hashCode();
        }
        return hashcode;
    }
}
