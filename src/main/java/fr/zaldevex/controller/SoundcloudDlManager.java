/*
 * authenticate opens the browser connect page with a token redirect. recoverAuthData takes the
 * token from that redirect and starts AlbumsTask, which fetches /me/playlists, maps each playlist
 * through toAlbum and posts a SOURCE_ALBUMS SongLibraryEvent holding a single AlbumRowItem.
 * downloadSong either reports a file already on disk, starts a DownloadTask under the inherited
 * downloading marks, or logs that the song is already downloading. The token is kept only in a
 * field of the shared instance.
 */
package fr.zaldevex.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import fr.zaldevex.container.PlaylistContainer;
import fr.zaldevex.event.DownloadEvent;
import fr.zaldevex.event.SongLibraryEvent;
import fr.zaldevex.io.Downloader;
import fr.zaldevex.io.FileUtils;
import fr.zaldevex.model.Album;
import fr.zaldevex.model.AlbumRowItem;
import fr.zaldevex.model.LibraryItem;
import fr.zaldevex.model.Song;
import fr.zaldevex.model.SongItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SoundCloud source: connects the user in the browser, lists the user's playlists as albums and
 * downloads their tracks' streams. The API base is read from a Java system property.
 */
public class SoundcloudDlManager extends DownloadManager {

    public static final String API_ROOT = System.getProperty("zaldevex.soundcloud.api", "https://api.soundcloud.com");
    public static final String CLIENT_ID = "YOUR_SOUNDCLOUD_CLIENT_ID";
    public static final String REDIRECT_URI = "zaldevex://soundcloud/redirect";
    public static final String KEY_TOKEN = "access_token";

    /**
     * Created lazily under the class lock, and it is the one object that holds the token.
     */
    private static SoundcloudDlManager instance;

    private String token;

    private SoundcloudDlManager() {}

    public static synchronized SoundcloudDlManager getInstance() {
        if (instance == null) {
            instance = new SoundcloudDlManager();
        }
        return instance;
    }

    /**
     * Without a token the connect page opens in the browser, which comes back through the redirect
     * to recoverAuthData. With one, the albums load at once.
     */
    public void authenticate(Activity activity) {
        // A null token means this instance has not processed a redirect yet.
        if (token == null) {
            Uri connect = Uri.parse(API_ROOT + "/connect").buildUpon()
                    .appendQueryParameter("client_id", CLIENT_ID)
                    .appendQueryParameter("redirect_uri", REDIRECT_URI)
                    .appendQueryParameter("response_type", "token")
                    .build();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, connect));
        } else {
            loadAlbums();
        }
    }

    /**
     * Reads the token from the redirect, e.g. zaldevex://soundcloud/redirect#access_token=abc.
     */
    public void recoverAuthData(Intent intent) {
        Uri data = intent.getData();
        String fragment = data == null ? null : data.getFragment();
        // The fragment is parsed again as a query string, so #access_token=abc&scope=x yields abc;
        // if the fragment has no token, the plain query is tried, e.g. ?access_token=abc.
        String t = fragment == null ? null : Uri.parse("?" + fragment).getQueryParameter(KEY_TOKEN);
        if (t == null && data != null) {
            t = data.getQueryParameter(KEY_TOKEN);
        }
        // An empty or missing token keeps any earlier token and loads nothing.
        if (t != null && !t.isEmpty()) {
            token = t;
            loadAlbums();
        } else {
            Log.e("sndcld", "no token in " + data);
        }
    }

    void loadAlbums() {
        new AlbumsTask().execute();
    }

    /**
     * The user's playlists, each with its tracks, posted as one album row.
     */
    class AlbumsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The true argument URL-encodes the oauth_token parameter into the query string.
                HttpRequest req = HttpRequest.get(API_ROOT + "/me/playlists", true, "oauth_token", token);
                // A non-OK response posts no event, so listeners get nothing, not an empty row.
                if (!req.ok()) {
                    Log.e("sndcld", "playlists request failed " + req.code());
                    return null;
                }
                JSONArray pls = new JSONArray(req.body());
                List<Album> albums = new ArrayList<>();
                for (int i = 0; i < pls.length(); i++) {
                    albums.add(toAlbum(pls.getJSONObject(i)));
                }
                SongLibraryEvent e = new SongLibraryEvent(SongLibraryEvent.SOURCE_ALBUMS);
                // All playlists go into one row item, so on this path the posted item list has
                // exactly one element.
                e.setItems(Collections.<LibraryItem>singletonList(new AlbumRowItem(albums)));
                EventBus.getDefault().post(e);
            } catch (JSONException | HttpRequest.HttpRequestException e) {
                Log.e("sndcld", "playlists not loaded " + e);
            }
            return null;
        }
    }

    /**
     * Throws JSONException if the playlist's title or id is absent, or if any track lacks title,
     * duration, id or stream_url; artwork and the tracks array are optional.
     */
    static Album toAlbum(JSONObject pl) throws JSONException {
        Album album = new Album(pl.getString("title"), LibraryItem.TYPE_SOURCE_SOUNDCLOUD);
        album.setSourceId(pl.getString("id"));
        album.setImageUrl(pl.optString("artwork_url", null));
        JSONArray tracks = pl.optJSONArray("tracks");
        // Because of the null check in the condition, a playlist without tracks gives an empty
        // album.
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            SongItem item = new SongItem(SongItem.SRC_SOUNDCLOUD);
            Song song = item.getSong();
            String title = t.getString("title");
            long durationMs = t.getLong("duration");
            song.setSoundCloudId(t.getLong("id"));
            song.setSoundCloudUrl(t.getString("stream_url"));
            song.setSoundCloudTitle(title);
            song.setSoundCloudDuration(durationMs);
            song.setSoundCloudArt(t.optString("artwork_url", null));
            // names come from the title, e.g. "Song - Artist"
            song.setSongName(null);
            song.setArtistName(null);
            item.setTitle(title);
            // Durations arrive in milliseconds and integer division truncates, so 215999 ms
            // becomes 215 s.
            item.setDuration((int) (durationMs / 1000));
            album.getSongItems().add(item);
        }
        return album;
    }

    @Override
    public void downloadSong(Song song) {
        String sid = song.getObjectId();
        // A file already saved is announced with SONG_DOWNLOADED at once, so callers handle both
        // cases through the same event.
        if (isSongDownloaded(song)) {
            EventBus.getDefault().post(new DownloadEvent(DownloadEvent.SONG_DOWNLOADED, sid, FileUtils.getSongFile(sid).getPath()));
        } else if (markedSongAsDownloading(sid)) {
            new DownloadTask(song).execute();
        } else {
            Log.w("sndcld", "already downloading " + sid);
        }
    }

    @Override
    public void downloadSong(Song song, PlaylistContainer activePlaylistContainer) {
        downloadSong(song);
    }

    @Override
    public String requestDownloadUrl(Song song) {
        String url = song.getSoundCloudUrl();
        return url == null ? null : Uri.parse(url).buildUpon()
                .appendQueryParameter(token == null ? "client_id" : "oauth_token", token == null ? CLIENT_ID : token)
                .build().toString();
    }

    class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        private Song song;

        DownloadTask(Song song) {
            this.song = song;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            String sid = song.getObjectId();
            File f = FileUtils.getSongFile(sid);
            String url = requestDownloadUrl(song);
            // Short-circuiting skips the download when there is no target file or URL, and success
            // also needs the file to pass FileUtils.isSongOnDisk afterwards.
            boolean result = f != null && url != null
                    && Downloader.downloadFromUrl(url, f.getAbsolutePath()) && FileUtils.isSongOnDisk(f);
            // The mark is cleared before the result is posted, on success or failure, so a retry
            // started by the event can begin a new task.
            clearedSongAsDownloading(sid);
            EventBus.getDefault().post(result ? new DownloadEvent(DownloadEvent.SONG_DOWNLOADED, sid, f.getPath())
                    : new DownloadEvent(DownloadEvent.SONG_DOWNLOAD_FAILED, sid, sid, null));
            return result;
        }
    }
}
