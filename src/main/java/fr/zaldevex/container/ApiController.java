/*
 * Sends JSON requests to a backend whose base address comes from the zaldevex.api system property,
 * with a fixed default. Each private helper first checks connectivity through isOnline. When
 * offline, it shows a long no-internet toast using the application context and sends nothing, so
 * the callback is never invoked. Otherwise it issues the request with Ion, which delivers the
 * parsed JSON object to the callback asynchronously. searchUser builds the search path and sends
 * it as a GET.
 */
package fr.zaldevex.container;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import fr.zaldevex.ZaldevexApp;
import fr.zaldevex.R;

public class ApiController {
    private static final String TAG = "API";
    /**
     * Read once when the class loads, so changing the property afterwards has no effect here.
     */
    private static final String API_domain = System.getProperty("zaldevex.api", "http://backend.example");


    private static void postData(Context context, String req, FutureCallback<JsonObject> callback){
        if(!isOnline()){
            Toast.makeText(ZaldevexApp.getAppContext(), ZaldevexApp.getAppContext().getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        } else {
            Ion.with(context)
                    .load("POST", req)
                    .asJsonObject()
                    .setCallback(callback);
        }
    }


    private static void putData(Context context, String req, JsonObject object, FutureCallback<JsonObject> callback){
        if(!isOnline()){
            Toast.makeText(ZaldevexApp.getAppContext(), ZaldevexApp.getAppContext().getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        } else {
            // PUT, GET and the DELETE with a body are skipped entirely when callback is null;
            // POST, the DELETE without a body and headData send anyway.
            if(callback != null) {
                Ion.with(context)
                        .load("PUT", req)
                        .setJsonObjectBody(object)
                        .asJsonObject()
                        .setCallback(callback);
            }
        }
    }


    private static void getData(Context context, String req, FutureCallback<JsonObject> callback){
        if(!isOnline()){
            Toast.makeText(ZaldevexApp.getAppContext(), ZaldevexApp.getAppContext().getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        } else {
            if(callback != null) {
                Ion.with(context)
                        .load("GET", req)
                        .asJsonObject()
                        .setCallback(callback);
            }
        }
    }

    private static void deleteData(Context context, String req, JsonObject object, FutureCallback<JsonObject> callback){
        if(!isOnline()){
            Toast.makeText(ZaldevexApp.getAppContext(), ZaldevexApp.getAppContext().getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        } else {
            if(callback != null) {
                Ion.with(context)
                        .load("DELETE", req)
                        .setJsonObjectBody(object)
                        .asJsonObject()
                        .setCallback(callback);
            }
        }
    }

    private static void deleteData(Context context, String req, FutureCallback<JsonObject> callback){
        if(!isOnline()){
            Toast.makeText(ZaldevexApp.getAppContext(), ZaldevexApp.getAppContext().getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        } else {
            Ion.with(context)
                    .load("DELETE", req)
                    .asJsonObject()
                    .setCallback(callback);
        }
    }

    private static void headData(Context context, String req, FutureCallback<JsonObject> callback){
        if(!isOnline()){
            Toast.makeText(ZaldevexApp.getAppContext(), ZaldevexApp.getAppContext().getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        } else {
            // Unlike the other helpers, this one passes no method name to load.
            Ion.with(context)
                    .load(req)
                    .asJsonObject()
                    .setCallback(callback);
        }
    }

    public static void searchUser(Context context, CharSequence charSequence, FutureCallback<JsonObject> callback) {
        // Uri.encode escapes the text, for example "a b" becomes "a%20b", so spaces or an
        // ampersand cannot break the query.
        String req = "/users/search?q=" + Uri.encode(String.valueOf(charSequence));
        getData(context, API_domain + req, callback);
    }

    public static boolean isOnline() {
            ConnectivityManager cm =
                    (ConnectivityManager) ZaldevexApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network, which counts as
            // offline; a connection still being set up counts as online.
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        }
}
