/*
 * Fetches one page of a playlist's tracks, converts each track into a SongItem appended to the
 * given album, and posts the raw tracks with that album as a SpotifyEvent. The user id in the path
 * is read from SpotifyClient when the request is built.
 */
package fr.zaldevex.spotify;

import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.zaldevex.event.SpotifyEvent;
import fr.zaldevex.model.Album;
import fr.zaldevex.model.SongItem;
import fr.zaldevex.spotify.model.SpotifyTrack;
import fr.zaldevex.spotify.model.SpotifyTrackParent;
import fr.zaldevex.util.Converter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SpotifyTracksRequest extends SpotifyHttpGetTask {
    public static final int MAX_LIMIT = 100;
    private Album album;

    public SpotifyTracksRequest(Album album, String plId, int offset) {
        // Builds /users/{userId}/playlists/{plId}/tracks with the user id known at construction
        // time.
        super(String.format(SpotifyClient.SERVICE_PLAYLISTS_TRACKS_TEMPLATE, SpotifyClient.getUserId(), plId));
        setQueryParams(SpotifyClient.QUERY_PARAM_LIMIT, "" + MAX_LIMIT,
                SpotifyClient.QUERY_PARAM_OFFSET, "" + offset);
        this.album = album;
    }

    @Override
    protected void processResponseTo(HttpRequest r) {
        String rs = r.body();
        if (rs != null) {
            try {
                JsonElement jse = Converter.parse(rs, JsonObject.class);
                List<SpotifyTrackParent> tps = Converter.jsonToObjectList(jse, "items", SpotifyTrackParent.class);
                if (tps != null) {
                    List<SpotifyTrack> tl = new ArrayList<>();
                    // Converted items are appended in response order to the list that getSongItems
                    // returns.
                    List<SongItem> albumItems = album.getSongItems();
                    for (SpotifyTrackParent stp : tps) {
                        SpotifyTrack t = stp.getTrack();
                        albumItems.add(SpotifyClient.convertTrackToSongItem(t));
                        tl.add(t);
                    }
                    // The event carries the raw tracks plus the album, so subscribers can reach
                    // the converted songs through it.
                    SpotifyEvent e = new SpotifyEvent<>(tl);
                    e.setSelectedAlbum(album);
                    EventBus.getDefault().post(e);
                }
            } catch (Exception e) {
                // A failure partway through keeps any items already appended to the album, and no
                // event is posted.
                Log.e("spotify tracks", "invalid response " + e);
            }
        }
    }
}
