/*
 * End-to-end tests of the DJ side: a signed-up user opens MusicSelectionActivity and adds songs
 * from a SoundCloud album, a YouTube search or a Spotify album. The tests check what
 * BroadcastController plays and what the Parse server stores. openSelection sets dj, controller,
 * screen and bc, and it must run first in each test because every other helper reads those fields.
 * serverPlaylist and songCount read the saved playlist back over HTTP, so assertions check server
 * state, not only in-memory objects. The broadcast test also follows control pushes to a second
 * installation, pause and resume start stamps, a failed download passing its turn on, and the quit
 * dialog.
 */
package fr.zaldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import fr.zaldevex.activity.MainActivity;
import fr.zaldevex.activity.MusicSelectionActivity;
import fr.zaldevex.controller.BroadcastController;
import fr.zaldevex.event.SongLibraryEvent;
import fr.zaldevex.event.SpotifyEvent;
import fr.zaldevex.io.FileUtils;
import fr.zaldevex.model.Album;
import fr.zaldevex.model.LibraryItem;
import fr.zaldevex.model.PlaylistStatus;
import fr.zaldevex.model.Song;
import fr.zaldevex.model.SourceItem;
import fr.zaldevex.spotify.SpotifyClient;
import fr.zaldevex.spotify.model.SpotifyPlaylist;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DjTest extends AppTest {

    ParseUser dj;
    ActivityController<MusicSelectionActivity> controller;
    MusicSelectionActivity screen;
    BroadcastController bc;

    void openSelection() throws Exception {
        dj = signUp("Selector");
        controller = launch(MusicSelectionActivity.class);
        screen = controller.get();
        bc = BroadcastController.getInstance();
        // Waits until the controller's playlist carries the expected NTP host, which the tests
        // take as the sign that the playlist has loaded.
        await("playlist loaded", 10000, () -> "127.0.0.1".equals(bc.getPlaylist().getNtpAddress()));
    }

    JSONObject serverPlaylist() throws Exception {
        // Fetched by objectId with the master key, so it reflects what was saved, not the local
        // Playlist object.
        return new JSONObject(get("/parse/classes/Playlist/" + bc.getPlaylist().getObjectId()));
    }

    int songCount() throws Exception {
        JSONArray songs = serverPlaylist().optJSONArray("songs");
        // A saved playlist without a songs key counts as zero instead of throwing.
        return songs == null ? 0 : songs.length();
    }

    ViewGroup selection() {
        return screen.findViewById(R.id.selection_view);
    }

    ListAdapter albumSongs() {
        ListView songs = screen.findViewById(R.id.album_group).findViewById(R.id.songs_list);
        // The songs list has a header view, so its adapter is a HeaderViewListAdapter; unwrapping
        // it gives positions where 0 is the first song, not the header.
        return ((HeaderViewListAdapter) songs.getAdapter()).getWrappedAdapter();
    }

    void addAlbumSong(int i) {
        ListView songs = screen.findViewById(R.id.album_group).findViewById(R.id.songs_list);
        // Clicks the add button on a freshly built row i, not on a row laid out on screen.
        albumSongs().getView(i, null, songs).findViewById(R.id.add_song_button).performClick();
    }

    @Test
    public void broadcastFromSoundcloudPlaysNextPausesAndQuits() throws Exception {
        openSelection();
        String pid = bc.getPlaylist().getObjectId();
        // another device listening on this playlist's channel
        String listener = UUID.randomUUID().toString();
        // Registers a second installation subscribed to the playlist's pl_ channel, so pushes the
        // DJ sends can later be found under this installationId.
        post("/parse/installations", new JSONObject().put("deviceType", "android").put("installationId", listener)
                .put("channels", new JSONArray().put("pl_" + pid)));

        // The first row opens an authorization page, recorded as an ACTION_VIEW intent.
        selection().getChildAt(0).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection c = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the Location header can be read and handed back by
        // newIntent, as the browser would return it.
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        // Two rows means the header at 0 and the album row at 1.
        await("album row", 10000, () -> selection().getChildCount() == 2);

        // the same albums arriving again keep their header, which still clears and reloads them
        SongLibraryEvent again = new SongLibraryEvent(SongLibraryEvent.SOURCE_ALBUMS);
        // Re-posting the item already shown keeps the count at 2, so no duplicate row is added.
        again.setItems(List.of((LibraryItem) selection().getChildAt(1).getTag()));
        EventBus.getDefault().post(again);
        assertEquals(2, selection().getChildCount());
        // Refresh drops the album row at once, leaving 1, and the reload brings it back to 2.
        selection().getChildAt(0).findViewById(R.id.refresh_button).performClick();
        assertEquals(1, selection().getChildCount());
        await("album row reloaded", 10000, () -> selection().getChildCount() == 2);

        ViewGroup albums = selection().getChildAt(1).findViewById(R.id.albums_group);
        assertEquals("Summer Mix", ((TextView) albums.getChildAt(0).findViewById(R.id.album_text)).getText().toString());
        albums.getChildAt(0).performClick();
        assertEquals("Summer Mix", ((TextView) screen.findViewById(R.id.album_group).findViewById(R.id.title_text)).getText().toString());
        assertEquals(2, albumSongs().getCount());
        assertEquals(screen.getString(R.string.soundcloud), ((TextView) screen.findViewById(R.id.source_text)).getText().toString());

        // Adding the first song is what starts the broadcast.
        addAlbumSong(0);
        await("first song broadcast", 30000, bc::isPlaying);
        await("playing saved", 10000, () -> serverPlaylist().getInt("status") == PlaylistStatus.PLAYING.getCode());
        JSONObject pl = serverPlaylist();
        assertEquals(1, pl.getJSONArray("songs").length());
        // currentSong_startAt is stored in seconds; matching now in seconds within 5 shows that
        // the start was stamped when play began.
        assertEquals(System.currentTimeMillis() / 1000.0, pl.getDouble("currentSong_startAt"), 5);
        await("control push recorded", 10000, () -> pushesFor(listener).length() > 0);
        // The push payload nests data, controlInfos and Playlist; its id must be this playlist's
        // objectId.
        JSONObject sent = pushesFor(listener).getJSONObject(0).getJSONObject("data").getJSONObject("controlInfos").getJSONObject("Playlist");
        assertEquals(pid, sent.getString("id"));

        click(screen, R.id.add_all_button);
        // The add-all button's label changing to all_songs_added marks the end of adding.
        await("all songs added", 30000, () -> screen.getString(R.string.all_songs_added)
                .equals(((TextView) screen.findViewById(R.id.add_all_button)).getText().toString()));
        await("two songs saved", 10000, () -> songCount() == 2);
        // The panel is the next button's grandparent; its songs_list shows the live playlist.
        View panel = (View) screen.findViewById(R.id.title_next_button).getParent().getParent();
        ListView panelList = panel.findViewById(R.id.songs_list);
        // 1 + 2 is the list header plus the two songs.
        await("panel lists both songs", 10000, () -> panelList.getAdapter().getCount() == 1 + 2);
        ListAdapter panelSongs = ((HeaderViewListAdapter) panelList.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < 2; i++) {
            // Rows follow the playlist order and are compared by equals with the controller's
            // songs.
            assertEquals(bc.getPlaylist().getSongs().get(i), panelSongs.getItem(i));
        }

        click(screen, R.id.title_next_button);
        // Next is done only when the local index is 1, the second song's file is on disk, and the
        // server shows index 1 and status 1.
        await("next song playing", 30000, () -> bc.getPlaylist().getSongIndex() == 1
                && FileUtils.isSongOnDisk(FileUtils.getSongFile(bc.getPlaylist().getSongs().get(1).getObjectId()))
                && serverPlaylist().getInt("currentSongIndex") == 1 && serverPlaylist().getInt("status") == 1);
        assertTrue(bc.isPlaying());
        // starting again plays and publishes the stored song
        assertTrue(bc.startBroadcast(screen));
        assertEquals(1, bc.getPlaylist().getSongIndex());

        // status_image toggles between pause and play.
        click(screen, R.id.status_image);
        assertFalse(bc.isPlaying());
        await("paused saved", 10000, () -> serverPlaylist().getInt("status") == PlaylistStatus.PAUSED.getCode());
        double pausedStart = serverPlaylist().getDouble("currentSong_startAt");
        // The 300 ms sleep makes the resumed start strictly later than the paused one, showing
        // that resume stamps a new start.
        Thread.sleep(300);
        click(screen, R.id.status_image);
        assertTrue(bc.isPlaying());
        await("resumed saved", 10000, () -> serverPlaylist().getInt("status") == PlaylistStatus.PLAYING.getCode());
        assertTrue(serverPlaylist().getDouble("currentSong_startAt") > pausedStart);
        // the local file form of the cast call plays too
        bc.playFromUrl(screen, bc.getCurrentSongId(), 0L, false, null, false);
        assertTrue(bc.isPlaying());

        // a song that fails to download gives its turn to the one after it
        Song third = soundcloudSong(7003, "Midnight Tram - Velvet Lines", 83000);
        third.setOwner(dj);
        third.save();
        // Copying the current song's file under the third song's id makes it count as downloaded
        // without a fetch.
        Files.copy(FileUtils.getSongFile(bc.getCurrentSongId()).toPath(), FileUtils.getSongFile(third.getObjectId()).toPath());
        bc.appendToPlaylist(third, false);
        // When the song at index 1 fails to download, the current index moves to the next song,
        // here the third.
        bc.songDownloadFailed(bc.getPlaylist().getSongs().get(1).getObjectId());
        assertEquals(third.getObjectId(), bc.getPlaylist().getSongs().get(bc.getPlaylist().getSongIndex()).getObjectId());

        // Minimize opens a quit dialog; the positive button confirms it, and idle runs the
        // resulting finish and navigation.
        click(screen, R.id.minimize_button);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The server then records OWNER_LEFT for the playlist.
        await("owner left saved", 10000, () -> serverPlaylist().getInt("status") == PlaylistStatus.OWNER_LEFT.getCode());
    }

    /**
     * Filters the test server's list of every sent push down to those for one installation,
     * keeping the server's order.
     */
    JSONArray pushesFor(String installationId) throws Exception {
        JSONArray all = getArray("/_test/pushes"), mine = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (installationId.equals(all.getJSONObject(i).optString("installationId"))) {
                mine.put(all.getJSONObject(i));
            }
        }
        return mine;
    }

    @Test
    public void youtubeSearchResultsAreShownAndSavedWithTheirDurationUnder900s() throws Exception {
        openSelection();
        EditText bar = screen.findViewById(R.id.youtube_search_edit);
        bar.setText("night drive");
        // Firing IME_ACTION_SEARCH on the field takes the same editor-action path as the
        // keyboard's search key.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await("results shown", 15000, () -> selection().getChildCount() > 1);
        View result = selection().getChildAt(0);
        assertEquals("Neon Harbor - Night Drive", ((TextView) result.findViewById(R.id.title_text)).getText().toString());
        result.performClick();
        await("song saved", 20000, () -> songCount() == 1);
        String songId = serverPlaylist().getJSONArray("songs").getJSONObject(0).getString("objectId");
        // The saved song keeps the result's YouTube duration in seconds, exactly 142.
        assertEquals(142, new JSONObject(get("/parse/classes/Song/" + songId)).getDouble("youtubeDuration"), 0);

        bar.setText("epic suite");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await("long result shown", 15000, () -> ((TextView) selection().getChildAt(0).findViewById(R.id.title_text))
                .getText().toString().contains("Epic Suite"));
        selection().getChildAt(0).performClick();
        // The Epic Suite result is refused with an UNAVAILABLE toast, and the saved count stays at
        // 1.
        await("refused", 20000, () -> "UNAVAILABLE".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, songCount());
        // Stops the broadcast before resetProcess clears the singletons.
        bc.stopBroadcast();
    }

    @Test
    public void spotifyLibraryAlbumTrackMatchedOnYoutubeAndSaved() throws Exception {
        openSelection();
        // Listening before login makes sure the first SpotifyEvent, carrying the user's playlists,
        // is recorded.
        Events events = Events.listen();
        SongLibraryEvent pick = new SongLibraryEvent(SongLibraryEvent.ITEM_SELECTED);
        // Selecting the Spotify source starts the authorization activity captured next.
        pick.setSelectedItem(new SourceItem(LibraryItem.TYPE_SOURCE_SPOTIFY));
        EventBus.getDefault().post(pick);
        Intent login = shadowOf(screen).getNextStartedActivity();
        Bundle reply = new Bundle();
        // The reply is built from a redirect URI with an access-token fragment and returned as
        // that activity's result.
        reply.putParcelable("response", AuthorizationResponse.fromUri(
                Uri.parse("com.zaldevex.spotify://auth#access_token=spotify-token-dj&token_type=Bearer&expires_in=3600")));
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("EXTRA_AUTH_RESPONSE", reply));
        // The first recorded event is taken to be the playlists; the cast below depends on that.
        await("playlists", 15000, () -> !events.seen.isEmpty());
        assertEquals("spotify_dj", SpotifyClient.getUserId());
        @SuppressWarnings("unchecked")
        List<SpotifyPlaylist> pls = ((SpotifyEvent<SpotifyPlaylist>) events.seen.get(0)).getObjects();
        // convert turns the Spotify playlists into Albums; the first one is expected to be Road
        // Trip.
        Album album = SpotifyClient.convert(pls).get(0);
        assertEquals("Road Trip", album.getName());

        SongLibraryEvent open = new SongLibraryEvent(SongLibraryEvent.ALBUM_SELECTED);
        open.setAlbum(album);
        EventBus.getDefault().post(open);
        await("album shown", 15000, () -> ((TextView) screen.findViewById(R.id.album_group).findViewById(R.id.title_text))
                .getText().toString().equals("Road Trip"));
        assertEquals(2, albumSongs().getCount());
        // The album duration is the sum of its two tracks in seconds: 95 + 142 = 237.
        assertEquals(95 + 142, album.getDuration());
        assertEquals(screen.getString(R.string.spotify), ((TextView) screen.findViewById(R.id.source_text)).getText().toString());

        addAlbumSong(0);
        await("matched song saved", 20000, () -> songCount() == 1);
        String songId = serverPlaylist().getJSONArray("songs").getJSONObject(0).getString("objectId");
        JSONObject song = new JSONObject(get("/parse/classes/Song/" + songId));
        // The Spotify track was matched to a YouTube video, whose id and 95 s duration were saved
        // on the song.
        assertEquals("yt-sunny01", song.getString("youtubeId"));
        assertEquals(95, song.getDouble("youtubeDuration"), 0);
        bc.stopBroadcast();
    }
}
