/*
 * Shared Robolectric base for the app's end-to-end tests, run against the test server at STANDIN.
 * Each test gets the real Application and builds users, playlists and songs through the Parse SDK.
 * It then drives the activities and services the app starts. The HTTP helpers read, post and
 * delete rows directly with the master key, so tests can check what the app saved. await and idle
 * advance the main looper, so callbacks posted by background work run only while a test waits in
 * them. After each test, started services are destroyed, the Parse session and SDK state are
 * cleared, and the listed static fields are nulled so the next test builds fresh objects.
 */
package fr.zaldevex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.parse.ParseException;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.PlaylistStatus;
import fr.zaldevex.model.Song;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Base of the tests: the app as the manifest starts it, against the stand-ins of stubs/ (started by
 * stubs/services.sh). Singletons and the event bus are reset between tests, as a new process
 * would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Base address of the test server, overridable with the standin.url system property; every
     * HTTP helper and soundcloudSong prefix it to their paths.
     */
    public static final String STANDIN = System.getProperty("standin.url", "http://127.0.0.1:1337");
    /**
     * Every user made by signUp gets this password.
     */
    public static final String PASSWORD = "secret-pass";

    /**
     * Set before each test by grantPermissions and used by the helpers that shadow the application
     * or its package manager.
     */
    protected Application app;

    @Before
    public void grantPermissions() {
        app = RuntimeEnvironment.getApplication();
        // Grants network-state access on the shadowed application before any activity is launched
        // by the test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Running with -Ddebug.log=true sends Android log output to the console.
        if (Boolean.getBoolean("debug.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
    }

    /**
     * Controllers of the services run by runStartedServices, kept so resetProcess can destroy each
     * one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** Runs the services the app asked Android to start. */
    protected void runStartedServices() {
        Intent i;
        // Loops until the queue of recorded startService intents is empty, so a service started
        // from another service's create or start is run in the same call.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The start id is the controller count before adding plus one, so the first
                // service run in a test gets 1, the second 2, and so on.
                services.add(Robolectric.buildService(Class.forName(i.getComponent().getClassName())
                        .asSubclass(Service.class), i).create().startCommand(0, services.size() + 1));
            } catch (ClassNotFoundException e) {
                // An intent naming a class that cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    @After
    public void resetProcess() throws Exception {
        for (ServiceController<?> s : services) {
            s.destroy();
        }
        // Logs out while the Parse SDK is still set up; ParseTestAccess then tears that SDK state
        // down.
        ParseUser.logOut();
        ParseTestAccess.destroy();
        // Each entry is a class name, optionally followed by # and a static field name; without #,
        // the field is instance. Nulling it makes the next getInstance or getDefault build a new
        // object, as in a fresh process.
        for (String c : Arrays.asList("fr.zaldevex.controller.BroadcastController", "fr.zaldevex.controller.MediaPlayerController",
                "fr.zaldevex.controller.DataRetriever", "fr.zaldevex.controller.SoundcloudDlManager",
                "fr.zaldevex.controller.DownloadManager#soundcloudDownloader", "org.greenrobot.eventbus.EventBus#defaultInstance")) {
            String[] cf = c.split("#");
            // For the EventBus entry, cf has two parts and the field is defaultInstance; for
            // BroadcastController, only one part, so the field is instance.
            Field f = Class.forName(cf[0]).getDeclaredField(cf.length > 1 ? cf[1] : "instance");
            // The fields are not public, so access checks are lifted before the static set with a
            // null target.
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Check polled by await; an exception it throws leaves await at once and fails the test.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, failing after timeoutMs. */
    public static void await(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling before each check runs the posted callbacks that the condition depends on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            // The deadline is tested only after a false check, so the condition is checked at
            // least once even with a zero timeout.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The short sleep lets background threads post work before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        // Runs the tasks already due on the main looper and returns without waiting for later
        // ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user signed up as the app's signup does (with its playlist); it becomes the current user. */
    public static ParseUser signUp(String name) throws ParseException {
        // The lowercased name plus eight characters of a random UUID gives a unique username on
        // every run, e.g. Selector becomes selector- followed by eight hex characters.
        String email = name.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        ParseUser u = new ParseUser();
        u.setUsername(email);
        u.setEmail(email);
        u.setPassword(PASSWORD);
        u.put("displayName", name);
        u.signUp();
        // The Playlist owned by the user is saved, then stored on the user under broadcast, which
        // is where goLive reads it.
        Playlist p = new Playlist();
        p.setOwner(u);
        p.put("discoverKey", "Discover");
        p.save();
        u.put("broadcast", p);
        u.save();
        return u;
    }

    /** Makes the current user's playlist live with the given songs, the first started now. */
    public static Playlist goLive(ParseUser dj, Song... songs) throws ParseException {
        // dj must be a user made by signUp; otherwise broadcast is absent or not a Playlist.
        Playlist p = (Playlist) dj.getParseObject("broadcast");
        List<Song> list = new ArrayList<>();
        // Each song is owned by the DJ and saved first, so it has an objectId before the playlist
        // lists it.
        for (Song s : songs) {
            s.setOwner(dj);
            s.save();
            list.add(s);
        }
        p.setSongs(list);
        // Index 0 with songStart set to now means the first song has just begun; ListenerTest
        // derives the listener's expected position from this start.
        p.setSongIndex(0);
        p.setStatus(PlaylistStatus.PLAYING);
        p.setSongStart(System.currentTimeMillis());
        // The same host string that the tests pass to SyncManager's getCachedOffset.
        p.setNtpAddress("127.0.0.1");
        // A fresh lastPulse and a bumped pulse counter mark the playlist as current;
        // ListenerTest's pushes send pulses above this value.
        p.setLastPulse(new Date());
        p.incrementPulse();
        p.save();
        return p;
    }

    public static Song soundcloudSong(long id, String title, long durationMs) {
        Song s = new Song();
        s.setSoundCloudId(id);
        // The stream URL is on the test server, so downloading this song hits it.
        s.setSoundCloudUrl(STANDIN + "/soundcloud/tracks/" + id + "/stream");
        s.setSoundCloudTitle(title);
        s.setSoundCloudDuration(durationMs);
        return s;
    }

    public static Song youtubeSong(String id, String title, double seconds) {
        Song s = new Song();
        s.setYoutubeId(id);
        s.setYoutubeTitle(title);
        // YouTube durations are given in seconds, while soundcloudSong takes milliseconds.
        s.setYoutubeDuration(seconds);
        return s;
    }

    /** GET on the stand-in server, e.g. /_test/pushes; /parse paths with the master key. */
    public static String get(String path) throws IOException {
        java.net.URLConnection c = new URL(STANDIN + path).openConnection();
        // Both headers go on every path; for /parse paths, the master key lets tests read rows
        // regardless of their owner.
        c.setRequestProperty("X-Parse-Application-Id", "testAppId");
        c.setRequestProperty("X-Parse-Master-Key", "testMasterKey");
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // gives an empty string instead of a NoSuchElementException.
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /** POST of a JSON object on the stand-in server, with the master key. */
    public static String post(String path, org.json.JSONObject body) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(STANDIN + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Parse-Application-Id", "testAppId");
        c.setRequestProperty("X-Parse-Master-Key", "testMasterKey");
        // Writing the body before getInputStream sends the request; a non-2xx reply makes
        // getInputStream throw IOException.
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /** DELETE on the stand-in's Parse server, with the master key. */
    public static void delete(String path) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(STANDIN + path).openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("X-Parse-Application-Id", "testAppId");
        c.setRequestProperty("X-Parse-Master-Key", "testMasterKey");
        // Reading the response code is what sends the request; the status is not checked.
        c.getResponseCode();
    }

    public static JSONArray getArray(String path) throws Exception {
        // Expects a JSON array body, as /_test/pushes returns; any other body throws
        // JSONException.
        return new JSONArray(get(path));
    }

    /** Starts the activity the app last asked for, as Android would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        // Takes the oldest unconsumed startActivity intent, so an earlier one left over would be
        // returned first.
        Intent next = shadowOf(from.getApplication()).getNextStartedActivity();
        assertTrue("no activity started from " + from, next != null);
        assertTrue("started " + next.getComponent() + " instead of " + expected,
                next.getComponent().getClassName().equals(expected.getName()));
        // The activity is built from the intent the app sent, so its extras reach onCreate; setup
        // runs it through create, start and resume to visible.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> activity) {
        // Builds the activity with a default intent and runs it to resumed; the returned
        // controller lets tests send newIntent or drive the lifecycle further.
        return Robolectric.buildActivity(activity).setup();
    }

    /** An app on the device that takes shared text, as a messenger would. */
    public void installSharingApp() {
        android.content.pm.ResolveInfo messenger = new android.content.pm.ResolveInfo();
        messenger.activityInfo = new android.content.pm.ActivityInfo();
        messenger.activityInfo.packageName = "some.messenger";
        messenger.activityInfo.name = "Share";
        // Registers a resolver entry for plain-text ACTION_SEND, so queries for share targets find
        // this one app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
    }

    /** Records the app's events of the kinds the tests wait for. */
    public static class Events {
        /**
         * Copy-on-write because EventBus can call the handlers on posting threads while the test
         * thread reads the list.
         */
        public final List<Object> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

        /**
         * Each handler accepts one event type and appends it; events of other types are not
         * recorded.
         */
        @org.greenrobot.eventbus.Subscribe
        public void on(fr.zaldevex.event.SpotifyEvent<?> e) {
            seen.add(e);
        }

        @org.greenrobot.eventbus.Subscribe
        public void on(fr.zaldevex.event.DownloadEvent e) {
            seen.add(e);
        }

        @org.greenrobot.eventbus.Subscribe
        public void on(fr.zaldevex.event.PushEvent e) {
            seen.add(e);
        }

        @org.greenrobot.eventbus.Subscribe
        public void on(fr.zaldevex.event.DJEvent e) {
            seen.add(e);
        }

        @SuppressWarnings("unchecked")
        public <T> T last(Class<T> type) {
            // Scans from the end, so the most recent matching event wins; returns null when none
            // of that type arrived.
            for (int i = seen.size() - 1; i >= 0; i--) {
                if (type.isInstance(seen.get(i))) {
                    return (T) seen.get(i);
                }
            }
            return null;
        }

        public static Events listen() {
            Events e = new Events();
            // Registers on the default bus, which resetProcess replaces after each test, so the
            // registration does not carry into the next test.
            EventBus.getDefault().register(e);
            return e;
        }
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // A missing view fails with its resource id in the message.
        assertTrue("no view " + id, v != null);
        v.performClick();
    }
}
