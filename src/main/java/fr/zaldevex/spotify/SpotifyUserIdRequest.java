/*
 * Reads the current user's profile and passes its id to SpotifyClient.setUserId, which starts
 * playlist loading.
 */
package fr.zaldevex.spotify;

import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyUserIdRequest extends SpotifyHttpGetTask {
    public SpotifyUserIdRequest() {
        super(SpotifyClient.SERVICE_CRT_USER);
    }

    @Override
    protected void processResponseTo(HttpRequest r) {
        String ds = r.body();
        Log.i("spotify req", "user: " + ds);
        if (ds != null) {
            String id;
            try {
                id = new JSONObject(ds).optString("id");
                // A missing or empty id is only logged, so no playlist load starts.
                if (id != null && !id.isEmpty())
                    SpotifyClient.setUserId(id);
                else
                    Log.e("spotify user", "couldn't get id " + ds);
            } catch (JSONException jse) {
                Log.e("spotify user", "response contains invalid json" + jse);
            }
        }
    }
}
