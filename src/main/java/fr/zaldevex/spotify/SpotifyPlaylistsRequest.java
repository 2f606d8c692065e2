/*
 * Fetches one page of the current user's playlists and posts the parsed list on the EventBus as a
 * SpotifyEvent.
 */
package fr.zaldevex.spotify;

import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.zaldevex.event.SpotifyEvent;
import fr.zaldevex.spotify.model.SpotifyPlaylist;
import fr.zaldevex.util.Converter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SpotifyPlaylistsRequest extends SpotifyHttpGetTask {
    public static final int MAX_LIMIT = 50;

    public SpotifyPlaylistsRequest(int offset) {
        super(SpotifyClient.SERVICE_CU_PLAYLISTS);
        // Asks for up to 50 playlists from offset; the second page would need getPlaylists(50).
        setQueryParams(SpotifyClient.QUERY_PARAM_LIMIT, "" + MAX_LIMIT,
                SpotifyClient.QUERY_PARAM_OFFSET, "" + offset);
    }

    @Override
    protected void processResponseTo(HttpRequest r) {
        String rs = r.body();
        if (rs != null) {
            try {
                JsonElement rjs = Converter.parse(rs, JsonObject.class);
                // Only the items array is mapped; a parse failure is logged and no event is
                // posted.
                List<SpotifyPlaylist> playlists = Converter.jsonToObjectList(rjs, "items", SpotifyPlaylist.class);
                EventBus.getDefault().post(new SpotifyEvent<>(playlists));
            } catch (Exception e) {
                Log.e("spotify playlists", "invalid response " + e);
            }
        }
    }
}
