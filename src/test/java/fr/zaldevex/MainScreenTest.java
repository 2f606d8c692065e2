/*
 * Robolectric tests of the main and search screens, run against a live Parse server. Each test
 * creates users and live playlists, launches an activity and, where needed, simulates a GPS fix.
 * It then polls with `await` until the screen's lists or the `DataRetriever` caches hold the
 * expected entries. `shownIds` and `adapter` read the playlist list through its header wrapper.
 * `live` makes a DJ's live playlist that can optionally be made undiscoverable.
 */
package fr.zaldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import fr.zaldevex.activity.MainActivity;
import fr.zaldevex.activity.SearchActivity;
import fr.zaldevex.adapter.PlaylistsAdapter;
import fr.zaldevex.adapter.UsersAdapter;
import fr.zaldevex.container.BasicPlaylistContainer;
import fr.zaldevex.controller.DataRetriever;
import fr.zaldevex.controller.MediaPlayerController;
import fr.zaldevex.controller.SyncManager;
import fr.zaldevex.model.Playlist;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class MainScreenTest extends AppTest {

    /**
     * The simulated device position. The nearby live sits 0.01 degrees of latitude north of it,
     * roughly 1.1 km away.
     */
    static final double LAT = 48.8566, LNG = 2.3522;

    /**
     * Returns the ids of the playlists the main list shows, in adapter order, so an index into
     * this list is also the adapter position.
     */
    static List<String> shownIds(MainActivity main) {
        ListView lv = main.findViewById(R.id.playlists_list);
        List<String> ids = new ArrayList<>();
        // The adapter is unset until the first load, so this returns an empty list instead of
        // failing.
        if (lv.getAdapter() != null) {
            // The list has header views, so `ListView` wraps the real adapter in a
            // `HeaderViewListAdapter`, which is unwrapped here.
            PlaylistsAdapter a = (PlaylistsAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
            for (Playlist p : a.getItems()) {
                ids.add(p.getObjectId());
            }
        }
        return ids;
    }

    /**
     * Unlike `shownIds`, this assumes the adapter is already set, so call it only after the list
     * has loaded.
     */
    static PlaylistsAdapter adapter(MainActivity main) {
        ListView lv = main.findViewById(R.id.playlists_list);
        return (PlaylistsAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    /**
     * Signs up a DJ named `name` and puts them live with one 64-second song.
     */
    static Playlist live(String name, boolean discoverable) throws Exception {
        ParseUser dj = signUp(name);
        Playlist p = goLive(dj, soundcloudSong(7001, "Salt Air - Coastline", 64000));
        // Dropping `discoverKey` means the tests below expect such a live to appear only through
        // its location or a follow.
        if (!discoverable) {
            p.remove("discoverKey");
            p.save();
        }
        return p;
    }

    @Test
    public void mainScreenListsLivePlaylistsDropsTheOthersAndRefreshes() throws Exception {
        Playlist discovered = live("Disco", true);
        Playlist expired = live("Old", true);
        // A last pulse 600000 ms (10 minutes) old; the test expects this live to be dropped from
        // the list.
        expired.setLastPulse(new Date(System.currentTimeMillis() - 10 * 60000));
        expired.save();
        Playlist later = live("Later", true);
        // A song start 900000 ms (15 minutes) ahead; this live is expected to be hidden until
        // then.
        later.setSongStart(System.currentTimeMillis() + 900000);
        later.save();
        Playlist nearby = live("Near", false);
        nearby.setLocation(new ParseGeoPoint(LAT + 0.01, LNG));
        nearby.save();
        Playlist followed = live("Fav", false);

        // Signing up the listener last makes them the current user, so `mine` is the user's own
        // live, which must not be listed.
        ParseUser me = signUp("Listener");
        Playlist mine = goLive(me, soundcloudSong(7002, "Low Tide - Coastline", 71000));
        // A follower row linking the listener to `followed`, which is the only way that
        // undiscoverable live can reach the list.
        ParseObject follow = new ParseObject(DataRetriever.TABLE_FOLLOWERS);
        follow.put(DataRetriever.COL_USER, me);
        follow.put(DataRetriever.COL_PLAYLIST, followed);
        follow.save();

        // Permission and the GPS provider are set before launch so the activity can register for
        // updates. The fix is simulated after launch so a registered listener receives it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = launch(MainActivity.class).get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);

        // The three lives may arrive through separate loads, so the test waits until all are
        // present before checking which are missing.
        await("three kinds of lives", 20000, () -> shownIds(main).containsAll(
                List.of(discovered.getObjectId(), nearby.getObjectId(), followed.getObjectId())));
        List<String> ids = shownIds(main);
        assertFalse(ids.contains(expired.getObjectId()));
        assertFalse(ids.contains(later.getObjectId()));
        assertFalse(ids.contains(mine.getObjectId()));

        // followers are loaded
        await("followers", 10000, () -> DataRetriever.getInstance().getFollowers(followed.getObjectId()) != null);
        // The listener is expected to be the first follower of the followed live.
        assertEquals(me.getObjectId(), DataRetriever.getInstance().getFollowers(followed.getObjectId()).get(0).getObjectId());
        PlaylistsAdapter a = adapter(main);
        ListView lv = main.findViewById(R.id.playlists_list);

        // one row refreshed from the server
        discovered.setSongIndex(0);
        discovered.put(Playlist.COL_PULSE, 99);
        discovered.save();
        // Positions in `ids` match adapter positions, so this builds the row for `discovered`
        // without a layout pass.
        View row = a.getView(ids.indexOf(discovered.getObjectId()), null, lv);
        row.findViewById(R.id.refresh_playlist_button).performClick();
        Playlist shown = a.getItem(ids.indexOf(discovered.getObjectId()));
        await("row refreshed", 10000, () -> shown.getPulse() == 99);

        // pull to refresh reloads the lists
        main.onRefresh();
        assertTrue(shownIds(main).isEmpty());
        await("reloaded", 20000, () -> shownIds(main).contains(discovered.getObjectId()));
    }

    @Test
    public void followAndUnfollowRefreshTheFollowedLives() throws Exception {
        Playlist p = live("Star", true);
        ParseUser me = signUp("Fan");
        MainActivity main = launch(MainActivity.class).get();
        await("live shown", 20000, () -> shownIds(main).contains(p.getObjectId()));
        ListView lv = main.findViewById(R.id.playlists_list);
        // Opens the live through the list, as a tap would, using its adapter position.
        main.onItemClick(lv, null, shownIds(main).indexOf(p.getObjectId()), 0);

        assertTrue(DataRetriever.getInstance().followPlaylist(p.getObjectId()));
        await("followed live loaded", 20000, () -> DataRetriever.getInstance().getFavoritePlaylists() != null
                && DataRetriever.getInstance().getFavoritePlaylists().contains(p));
        await("follower loaded", 20000, () -> DataRetriever.getInstance().getFollowers(p.getObjectId()) != null);
        assertEquals(me.getObjectId(), DataRetriever.getInstance().getFollowers(p.getObjectId()).get(0).getObjectId());
        // the panel shows one avatar a follower
        Field panel = MainActivity.class.getDeclaredField("activePlaylistContainer");
        panel.setAccessible(true);
        ((BasicPlaylistContainer) panel.get(main)).displayFollowers();
        // The single follower is expected to give exactly one child view in the listeners group.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.listeners_group)).getChildCount());

        assertTrue(DataRetriever.getInstance().unfollowPlaylist(p.getObjectId()));
        // After unfollowing, the follower cache for the live is expected to be null rather than an
        // empty list.
        await("unfollowed", 20000, () -> DataRetriever.getInstance().getFollowers(p.getObjectId()) == null);
        await("no longer among the followed lives", 20000, () -> DataRetriever.getInstance().getFavoritePlaylists().isEmpty());
        // The server query confirms that the follower row itself was deleted.
        assertEquals(0, new com.parse.ParseQuery<>(DataRetriever.TABLE_FOLLOWERS).whereEqualTo(DataRetriever.COL_USER, me).count());
    }

    @Test
    public void searchFindsAUserAndJoinsTheirLiveOrInvites() throws Exception {
        // A `nanoTime` suffix keeps the name unique, so the search matches only users made by this
        // run.
        String name = "Zed" + System.nanoTime();
        Map<String, Playlist> lives = new HashMap<>();
        lives.put(name + "A", live(name + "A", false));
        // Kept so the seeker can be made current again after another DJ is signed up.
        String seeker = signUp("Seeker").getSessionToken();
        ActivityController<SearchActivity> controller = launch(SearchActivity.class);
        SearchActivity search = controller.get();
        EditText bar = search.findViewById(R.id.etSearchBar);
        ListView users = search.findViewById(R.id.userList);

        // The first 12 characters, "Zed" plus nine digits, are shared by the A and B users, so
        // both match once B exists. At this point only A does, giving a count of 1.
        bar.setText(name.substring(0, 12));
        await("user found", 15000, () -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
        assertEquals(name + "A", ((UsersAdapter) users.getAdapter()).getItem(0).getString("firstname"));

        // a refresh lists a user who joined meanwhile
        lives.put(name + "B", live(name + "B", false));
        // Signing up B made B the current user, so the seeker's session is restored before
        // refreshing.
        ParseUser.become(seeker);
        search.onRefresh();
        await("refreshed list", 15000, () -> users.getAdapter().getCount() == 2);

        // the second row joins that user's live
        Playlist p = lives.get(((UsersAdapter) users.getAdapter()).getItem(1).getString("firstname"));
        // The click opens a join dialog. The positive button is pressed only after the user's
        // lives are loaded, so joining has a playlist to select.
        search.onItemClick(users, null, 1, 0);
        AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
        await("user's lives loaded", 15000, () -> DataRetriever.getInstance().getUserPlaylists() != null
                && !DataRetriever.getInstance().getUserPlaylists().isEmpty());
        join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(p.getObjectId(), MediaPlayerController.getInstance().getSelectedPlaylist().getObjectId());

        // A query no user matches should show the invite button and a help text starting with
        // "Sorry".
        bar.setText("nobody-" + System.nanoTime());
        TextView invite = search.findViewById(R.id.butInvite);
        await("invite offered", 15000, () -> invite.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) search.findViewById(R.id.tvHelp)).getText().toString().startsWith("Sorry"));
        // A sharing app is installed so the invite's share intent has something to start.
        installSharingApp();
        invite.performClick();
        assertEquals(search.getString(R.string.app_share_url),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // pulling a short text stops the spinner
        SwipeRefreshLayout swipe = search.findViewById(R.id.swipe_layout);
        // Two characters are too short to search, so refreshing is expected to stop the spinner at
        // once.
        bar.setText("ab");
        swipe.setRefreshing(true);
        search.onRefresh();
        assertFalse(swipe.isRefreshing());

        // the live's clock stops with the screen
        await("clock synced", 15000, () -> SyncManager.getInstance().getCachedOffset(p.getNtpAddress()) != null);
        assertTrue(search.findViewById(R.id.ntp_time_text).performLongClick());
        // The looper is idled before and after destroying the screen, so clock updates already
        // queued run both while it lives and after it is gone.
        ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aPendingLocationRequestEndsWithTheMainScreen() throws Exception {
        signUp("Indoor");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
