package fr.zaldevex;

import android.app.Application;
import android.content.Context;

import com.parse.Parse;
import com.parse.ParseObject;

import fr.zaldevex.controller.DataRetriever;
import fr.zaldevex.graphics.PlaylistColors;
import fr.zaldevex.io.FileUtils;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.Song;

/**
 * Application: Parse, colours, song storage and the native player are set up once at start. The
 * Parse server is read from Java system properties, defaulting to the hosted Parse API.
 */
public class ZaldevexApp extends Application {

    private static final String PREFS = "zaldevex";
    private static final String KEY_TUTO_PLAYED = "tutoPlayed";

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        ParseObject.registerSubclass(Playlist.class);
        ParseObject.registerSubclass(Song.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(System.getProperty("zaldevex.parse.appId", "YOUR_PARSE_APP_ID"))
                .clientKey(System.getProperty("zaldevex.parse.clientKey", "YOUR_PARSE_CLIENT_KEY"))
                .server(System.getProperty("zaldevex.parse.server", "https://api.parse.com/1/"))
                .build());

        PlaylistColors.init(this);
        FileUtils.setStorageDir(getExternalFilesDir(null));
        System.loadLibrary("SuperpoweredPlayer");
        DataRetriever.getInstance().loadDeviceSpecificPlayerDelays();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * True until the tutorial has been played once.
     */
    public static boolean getbPlayTuto() {
        return !appContext.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_TUTO_PLAYED, false);
    }

    public static void setTutoPlayed() {
        appContext.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_TUTO_PLAYED, true).apply();
    }
}
