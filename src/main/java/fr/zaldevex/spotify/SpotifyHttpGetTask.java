/*
 * Base for background GET calls to the Spotify Web API. A subclass supplies the service path and
 * optional query pairs. doInBackground builds the URL, adds the bearer token and passes a
 * successful response to the subclass's processResponseTo on the worker thread.
 */
package fr.zaldevex.spotify;

import android.os.AsyncTask;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

public abstract class SpotifyHttpGetTask extends AsyncTask<Void, Void, Void> {
    private String service;
    private String[] queryParams;

    public SpotifyHttpGetTask(String service) {
        this.service = service;
    }

    /**
     * Params alternate between name and value; null or empty input keeps any earlier params.
     */
    public SpotifyHttpGetTask setQueryParams(String... params) {
        if (params != null && params.length > 0) {
            queryParams = params;
        }
        return this;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The true flag has the library URL-encode the query pairs.
            HttpRequest r = (queryParams != null && queryParams.length > 0) ? HttpRequest.get(formatReqUrl(), true, queryParams) :
                    HttpRequest.get(formatReqUrl());
            // The token is read when the task runs, not when it is built.
            r.header(SpotifyClient.HEADER_FIELD_KEY_AUTH, SpotifyClient.HEADER_FIELD_VALUE_PREFIX_AUTH + SpotifyClient.getToken());
            // Only responses accepted by ok() reach processResponseTo. Others, and network
            // failures, are only logged.
            if (r.ok())
                processResponseTo(r);
            else
                Log.e("spotify req", "error @ " + service + " : " + r.message());
        } catch (HttpRequest.HttpRequestException e) {
            Log.e("spotify req", "error @ " + service + " : " + e);
        }
        return null;
    }

    protected String formatReqUrl() {
        return SpotifyClient.WEB_API_ROOT + service;
    }

    protected abstract void processResponseTo(HttpRequest r);
}
