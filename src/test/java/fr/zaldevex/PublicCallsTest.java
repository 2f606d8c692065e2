/*
 * Tests that reach the Parse server and the disk: filling a user from Facebook details, loading
 * per-device player delays, and downloading YouTube songs, including when the download fails or
 * the transfer is cut. It also tests grouping a MediaStore-shaped cursor into albums. The tests
 * set up and check server rows through REST calls to `get`, `post` and `delete`. Download outcomes
 * are read from posted `DownloadEvent`s collected by `Events`.
 */
package fr.zaldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.facebook.AccessToken;
import com.parse.ParseUser;

import fr.zaldevex.controller.AuthenticationController;
import fr.zaldevex.controller.DataRetriever;
import fr.zaldevex.controller.LocalMusicLoader;
import fr.zaldevex.controller.YoutubeDlManager;
import fr.zaldevex.event.DownloadEvent;
import fr.zaldevex.io.Downloader;
import fr.zaldevex.io.FileUtils;
import fr.zaldevex.model.Album;
import fr.zaldevex.model.Song;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PublicCallsTest extends AppTest {

    @Test
    public void facebookDetailsFillTheProfileAndCreateItsPlaylist() throws Exception {
        String fbEmail = "ana.fb@example.org";
        // Parse keeps user emails unique, so any earlier user holding the Facebook email is
        // deleted before the profile tries to take it.
        JSONArray old = new JSONObject(get("/parse/users?where=" + Uri.encode("{\"email\":\"" + fbEmail + "\"}"))).getJSONArray("results");
        for (int i = 0; i < old.length(); i++) {
            delete("/parse/users/" + old.getJSONObject(i).getString("objectId"));
        }
        ParseUser u = new ParseUser();
        u.setUsername("fb-" + System.nanoTime());
        u.setPassword(PASSWORD);
        u.signUp();
        // Token for Facebook user id 10001, which is expected to come back as `fbId`.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-ana", "app", "10001"));
        AuthenticationController.getInstance().setFacebookDetails(ParseUser.getCurrentUser());
        // The `broadcast` field is used as the sign that the profile save has reached the server.
        await("profile saved", 15000, () -> new JSONObject(get("/parse/users/" + u.getObjectId())).has("broadcast"));
        JSONObject saved = new JSONObject(get("/parse/users/" + u.getObjectId()));
        assertEquals("10001", saved.getString("fbId"));
        assertEquals(fbEmail, saved.getString("email"));
        assertEquals("Ana Lopez", saved.getString("displayName"));
        assertEquals("Lopez", saved.getString("lastName"));
        assertEquals("Ana", saved.getJSONObject("fb_profile").getString("first_name"));
        // Cleared so later tests do not run with a Facebook session.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void deviceSpecificPlayerDelaysAreLoaded() throws Exception {
        // A delay row for this device model, with DJ delay 12 and listener delay 7. It is deleted
        // in `finally` even if the checks fail.
        String id = new JSONObject(post("/parse/classes/" + DataRetriever.TABLE_DEVICE_TIME_ADJ, new JSONObject()
                .put(DataRetriever.COL_ADJ_DEVICE_MODEL, Build.MODEL).put(DataRetriever.COL_ADJ_DJ, 12)
                .put(DataRetriever.COL_ADJ_LISTENER, 7))).getString("objectId");
        try {
            DataRetriever.getInstance().loadDeviceSpecificPlayerDelays();
            await("delays", 10000, () -> DataRetriever.getInstance().getDjDeviceDelay() == 12);
            assertEquals(7, DataRetriever.getInstance().getListenerDeviceDelay());
        } finally {
            delete("/parse/classes/" + DataRetriever.TABLE_DEVICE_TIME_ADJ + "/" + id);
        }
    }

    @Test
    public void youtubeDownloadGoesToDiskAndFailsAfterItsRetries() throws Exception {
        signUp("Downloader");
        Events events = Events.listen();
        Song ok = youtubeSong("yt-rain03", "Paper Kites Club - Rain on Glass", 118);
        ok.save();
        new YoutubeDlManager().downloadSong(ok);
        await("downloaded", 15000, () -> events.last(DownloadEvent.class) != null);
        assertEquals(DownloadEvent.SONG_DOWNLOADED, events.last(DownloadEvent.class).getType());
        File f = FileUtils.getSongFile(ok.getObjectId());
        // At 128 kbps, bytes * 8 / 128 gives milliseconds. A 118 s song is 1888000 bytes, and
        // 1888000 * 8 / 128 = 118000, within 200 ms.
        assertEquals(118000, f.length() * 8 / 128, 200);
        // already on disk: announced at once, under the song's id
        new YoutubeDlManager().downloadSong(ok);
        assertEquals(ok.getObjectId(), events.last(DownloadEvent.class).getSongId());

        // Clearing the events makes `last` see only events from the failing download.
        events.seen.clear();
        Song missing = youtubeSong("yt-unknown", "Nobody - Missing", 100);
        missing.save();
        long start = System.currentTimeMillis();
        new YoutubeDlManager().downloadSong(missing);
        await("failed after retries", 45000, () -> events.last(DownloadEvent.class) != null);
        assertEquals(DownloadEvent.SONG_DOWNLOAD_FAILED, events.last(DownloadEvent.class).getType());
        // The failure must come only after at least two pauses between retries.
        assertTrue(System.currentTimeMillis() - start >= 2 * YoutubeDlManager.SLEEP_BETWEEN_RETRIES);
        assertFalse(FileUtils.isSongOnDisk(FileUtils.getSongFile(missing.getObjectId())));

        // a transfer cut after its first bytes fails and leaves no file
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try (Socket c = server.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        for (String l = request.readLine(); l != null && !l.isEmpty(); l = request.readLine()) {
                            // headers
                        }
                        c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n".getBytes());
                        c.getOutputStream().write(new byte[4096]);
                    } catch (IOException closed) {
                        // Closing the server socket makes `accept` throw, which ends this thread.
                        return;
                    }
                }
            }).start();
            File cut = FileUtils.getSongFile("cut" + System.nanoTime());
            assertFalse(Downloader.downloadFromUrl("http://127.0.0.1:" + server.getLocalPort() + "/cut.mp3", cut.getPath()));
            assertFalse(cut.exists());
        }

        // Emptying the cache must delete the file downloaded above.
        FileUtils.emptySongCache();
        assertFalse(f.exists());
    }

    @Test
    public void localSongsAreGroupedIntoAlbums() {
        // A cursor with the four MediaStore columns the loader reads.
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION});
        c.addRow(new Object[]{"One", "Ann", "Blue", 61999});
        c.addRow(new Object[]{"Two", "Ann", "Blue", 120000});
        // Expected to be excluded: the row with the `ZaldevexApp` album and the row with a null
        // title. That leaves the Blue and Red albums, with Red holding only "Three".
        c.addRow(new Object[]{"Three", "Bob", "Red", 30000});
        c.addRow(new Object[]{"Cached", "Dj", "ZaldevexApp", 30000});
        c.addRow(new Object[]{null, "Nobody", "Red", 30000});
        List<Album> albums = new ArrayList<>(LocalMusicLoader.getInstance().getMusicAlbums(c));
        assertEquals(2, albums.size());
        // Album order is not assumed.
        Album blue = albums.get(0).getName().equals("Blue") ? albums.get(0) : albums.get(1);
        assertEquals(2, blue.getSongItems().size());
        assertEquals("Ann", blue.getSongItems().get(0).getSong().getArtistName());
        blue.computeDuration();
        // Durations are summed in whole seconds: 61999 ms counts as 61 and 120000 ms as 120, so 61
        // + 120 = 181.
        assertEquals(61 + 120, blue.getDuration());
    }
}
