/*
 * Stand-in for the Facebook SDK's GraphRequest: a GET on the Graph API, whose root is read from the
 * Java system property zaldevex.graph. The callback runs on the main thread, as the SDK's does.
 */
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GraphRequest {

    public static final String GRAPH_ROOT = System.getProperty("zaldevex.graph", "https://graph.facebook.com");

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String path;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    GraphRequest(AccessToken accessToken, String path, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing in this stub, whereas the SDK's executeAsync returns the
     * GraphRequestAsyncTask it starts.
     */
    public void executeAsync() {
        new AsyncTask<Void, Void, GraphResponse>() {
            @Override
            protected GraphResponse doInBackground(Void... voids) {
                List<Object> query = new ArrayList<>();
                for (String key : parameters.keySet()) {
                    query.add(key);
                    query.add(parameters.get(key));
                }
                query.add("access_token");
                query.add(accessToken.getToken());
                try {
                    // The URL is the root plus the path, with no Graph API version segment, unlike
                    // the SDK, which adds a version.
                    HttpRequest r = HttpRequest.get(GRAPH_ROOT + path, true, query.toArray());
                    String body = r.body();
                    return r.ok() ? new GraphResponse(new JSONObject(body), null) : new GraphResponse(null, body);
                } catch (Exception e) {
                    return new GraphResponse(null, e.toString());
                }
            }

            @Override
            protected void onPostExecute(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        }.execute();
    }
}
