/*
 * Tests of rules the app must keep. They cover a time server that never answers, reading push
 * payloads, parsing YouTube ISO durations, where the main screen's buttons lead, reusing
 * `PlaylistsAdapter` rows and clearing favourites, a panel filled before layout, and signup with a
 * taken email. Most tests launch a screen, act on it and check started activities, dialogs, toasts
 * or posted events through Robolectric shadows. `playlist` builds unsaved playlists that start on
 * their first song.
 */
package fr.zaldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import fr.zaldevex.activity.LoginActivity;
import fr.zaldevex.activity.MainActivity;
import fr.zaldevex.activity.MusicSelectionActivity;
import fr.zaldevex.activity.ProfileActivity;
import fr.zaldevex.activity.SearchActivity;
import fr.zaldevex.activity.SignupActivity;
import fr.zaldevex.adapter.PlaylistsAdapter;
import fr.zaldevex.container.PlaylistContainer;
import fr.zaldevex.controller.MediaPlayerController;
import fr.zaldevex.controller.SyncManager;
import fr.zaldevex.event.PushEvent;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.PushData;
import fr.zaldevex.model.Song;
import fr.zaldevex.receiver.PushReceiver;
import fr.zaldevex.util.Converter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends AppTest {

    @Test
    public void aTimeServerThatDoesNotAnswerShowsTheSyncErrorAndPlaysNothing() throws Exception {
        ParseUser dj = signUp("Offline");
        Playlist p = goLive(dj, soundcloudSong(7001, "Salt Air - Coastline", 64000));
        // No time server answers at this loopback address, so joining the live cannot sync.
        p.setNtpAddress("127.0.0.2");
        p.save();
        signUp("Waiting");
        MainActivity main = launch(MainActivity.class).get();
        await("live shown", 20000, () -> MainScreenTest.shownIds(main).contains(p.getObjectId()));
        ListView lv = main.findViewById(R.id.playlists_list);
        main.onItemClick(lv, null, MainScreenTest.shownIds(main).indexOf(p.getObjectId()), 0);
        await("sync error", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.sync_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed sync must leave no cached offset, start no service and play nothing.
        assertNull(SyncManager.getInstance().getCachedOffset("127.0.0.2"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(MediaPlayerController.getInstance().isPlaying());

        // the local time server serves this machine's clock
        SyncManager.getInstance().sync("127.0.0.1", 3);
        await("synced", 10000, () -> SyncManager.getInstance().getCachedOffset("127.0.0.1") != null);
        // The local server reads this machine's clock, so the offset is expected to be 0 within 50
        // ms.
        assertEquals(0, SyncManager.getInstance().getCachedOffset("127.0.0.1"), 50);
    }

    @Test
    public void pushedPlaylistFieldsAreReadUnderTheirPushedKeys() throws Exception {
        Events events = Events.listen();
        // A push carrying playlist control data. `startAt` is in seconds with a fraction, and
        // `pulse` and `songIndex` are integers.
        String payload = "{\"controlInfos\":{\"Playlist\":{\"id\":\"pl1\",\"songs_modified\":true,\"action\":2,"
                + "\"status\":1,\"startAt\":1797480000.25,\"pulse\":7,\"songIndex\":3}}}";
        new PushReceiver().onReceive(app, new Intent(PushReceiver.ACTION_PUSH_RECEIVE).putExtra(PushReceiver.KEY_PUSH_DATA, payload));
        PushData pd = events.last(PushEvent.class).getData();
        assertEquals("pl1", pd.getId());
        assertTrue(pd.isModified());
        assertEquals(1797480000.25, pd.getStart(), 0);
        assertEquals(3, pd.getCurrentIndex());
        assertEquals(7, pd.getPulse());

        events.seen.clear();
        // A push without `controlInfos` must post no event at all.
        new PushReceiver().onReceive(app, new Intent(PushReceiver.ACTION_PUSH_RECEIVE).putExtra(PushReceiver.KEY_PUSH_DATA, "{\"alert\":\"hi\"}"));
        assertTrue(events.seen.isEmpty());
    }

    @Test
    public void youtubeDurationsAreReadOnlyInMinutesAndSeconds() {
        // PT2M22S gives 2 * 60 + 22 = 142 seconds. Strings with hours or without minutes give -1,
        // as does null.
        assertEquals(142, Converter.timeIsoToD("PT2M22S"), 0);
        assertEquals(0, Converter.timeIsoToD("PT0M0S"), 0);
        assertEquals(-1, Converter.timeIsoToD("PT1H2M3S"), 0);
        assertEquals(-1, Converter.timeIsoToD("PT45S"), 0);
        assertEquals(-1, Converter.timeIsoToD(null), 0);
    }

    @Test
    public void mainScreenButtonsOpenProfileSearchAndBroadcastOrLogin() throws Exception {
        MainActivity anonymous = launch(MainActivity.class).get();
        // An anonymous launch starts the login screen by itself, so the queue is drained before
        // the button's own start is checked.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the login asked for by the screen itself
        }
        click(anonymous, R.id.broadcast_button);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signUp("Nav");
        MainActivity main = launch(MainActivity.class).get();
        click(main, R.id.left_button);
        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.right_button);
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Opening search finishes the main screen, so a new instance is launched for the broadcast
        // button.
        assertTrue(main.isFinishing());
        MainActivity again = launch(MainActivity.class).get();
        click(again, R.id.broadcast_button);
        assertEquals(MusicSelectionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds an unsaved playlist with the given id and songs, set on its first song.
     */
    static Playlist playlist(String id, Song... songs) {
        Playlist p = new Playlist();
        p.setObjectId(id);
        p.setSongs(Arrays.asList(songs));
        p.setSongIndex(0);
        return p;
    }

    @Test
    public void playlistRowsForgetTheirLastPlaylistAndFavouritesClearAsABlock() {
        FrameLayout parent = new FrameLayout(app);
        PlaylistsAdapter a = new PlaylistsAdapter(app, new ArrayList<Playlist>());
        Playlist three = playlist("three", soundcloudSong(1, "One", 1000), soundcloudSong(2, "Two", 1000), soundcloudSong(3, "Three", 1000));
        a.addAllNew(Arrays.asList(three), 4783);
        a.addAllNew(Arrays.asList(playlist("one", soundcloudSong(4, "Four", 1000))), 3257);
        // The row for "three" shows its second song. The same view is then reused for "one", whose
        // single song must blank the second and third song texts.
        View row = a.getView(0, null, parent);
        assertEquals("Two", ((TextView) row.findViewById(R.id.second_song_text)).getText().toString());
        a.getView(1, row, parent);
        assertEquals("", ((TextView) row.findViewById(R.id.second_song_text)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.third_song_text)).getText().toString());

        // An array holds the count so the anonymous observer can change it.
        int[] changes = {0};
        a.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // The rows added with 5748 are the ones `clearFavorites` removes below, leaving "three"
        // and "one".
        a.addAllNew(Arrays.asList(playlist("f1"), playlist("f2")), 5748);
        a.addAllNew(Arrays.asList(playlist("f3")), 5748);
        assertEquals(5, a.getCount());
        a.clearFavorites();
        assertEquals(Arrays.asList(three, playlist("one")), a.getItems());
        // Two adds and one clear give 3 changes, so removing all three favourites notifies once.
        assertEquals(3, changes[0]);
    }

    @Test
    public void aPanelFilledBeforeItsFirstLayoutShowsItsIcons() {
        LoginActivity screen = launch(LoginActivity.class).get();
        // Built on an unlaid-out screen, so the panel is filled before any layout pass.
        PlaylistContainer panel = new PlaylistContainer(screen);
        Playlist p = playlist("early", soundcloudSong(5, "Five", 1000));
        p.setOwner(ParseObject.createWithoutData(ParseUser.class, "owner"));
        panel.updateViews(p);
        ListView songs = panel.getRootView().findViewById(R.id.songs_list);
        // The song's row is at adapter position 1.
        assertEquals("Five", ((TextView) songs.getAdapter().getView(1, null, songs).findViewById(R.id.title_text)).getText().toString());

        // with no live selected, asking for its song only logs
        MediaPlayerController.getInstance().downloadCurrentSong();
        MediaPlayerController.getInstance().downloadCurrentSong(panel);
    }

    @Test
    public void signupWithATakenEmailShowsTheServerError() throws Exception {
        // The email of an existing user is reused. Logging out lets the login screen start
        // anonymous.
        String email = signUp("Taken").getEmail();
        ParseUser.logOut();
        LoginActivity login = launch(LoginActivity.class).get();
        click(login, R.id.signup_button);
        SignupActivity signup = startNext(login, SignupActivity.class);
        ((EditText) signup.findViewById(R.id.id_edit)).setText("Copycat");
        ((EditText) signup.findViewById(R.id.email_edit)).setText(email);
        ((EditText) signup.findViewById(R.id.password_edit)).setText("pw");
        ((EditText) signup.findViewById(R.id.confirm_edit)).setText("pw");
        click(signup, R.id.signup_button);
        await("server error shown", 10000, () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("already"));
        // After the failed signup, the login screen stays open and no user is logged in.
        assertFalse(login.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }
}
