/*
 * End-to-end tests of the listener side: one user goes live as DJ through goLive, and a second
 * user opens MainActivity and joins that playlist through MediaPlayerController. join builds this
 * state and sets djLive, mainController, main and player, which every test but the sync-screen one
 * reads. DJ changes reach the listener as broadcasts shaped like PushReceiver's incoming pushes,
 * each with a rising pulse, and the tests wait on the player's state after each one. Other tests
 * cover panel buttons and gestures, start timing against a stored device delay, and the long-press
 * NTP sync screen.
 */
package fr.zaldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import fr.zaldevex.activity.MainActivity;
import fr.zaldevex.activity.SyncTestActivity;
import fr.zaldevex.container.PlaylistContainer;
import fr.zaldevex.controller.DataRetriever;
import fr.zaldevex.controller.MediaPlayerController;
import fr.zaldevex.controller.SyncManager;
import fr.zaldevex.event.DJEvent;
import fr.zaldevex.io.FileUtils;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.PlaylistStatus;
import fr.zaldevex.model.PushData;
import fr.zaldevex.receiver.PushReceiver;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class ListenerTest extends AppTest {

    Playlist djLive;
    ActivityController<MainActivity> mainController;
    MainActivity main;
    MediaPlayerController player;

    /** A DJ live on a SoundCloud song, and a listener who taps it on the main screen. */
    void join() throws Exception {
        ParseUser dj = signUp("Deejay");
        // The DJ goes live on two SoundCloud songs of 64 s and 71 s, the first starting now.
        djLive = goLive(dj, soundcloudSong(7001, "Salt Air - Coastline", 64000), soundcloudSong(7002, "Low Tide - Coastline", 71000));
        // The second signUp makes the listener the current user, so MainActivity opens as them.
        signUp("Ear");
        mainController = launch(MainActivity.class);
        main = mainController.get();
        // The live playlist must be among the ids on screen before it can be tapped.
        await("live shown", 20000, () -> MainScreenTest.shownIds(main).contains(djLive.getObjectId()));
        ListView lv = main.findViewById(R.id.playlists_list);
        Events events = Events.listen();
        // Calls the list's item-click handler directly at the live playlist's position.
        main.onItemClick(lv, null, MainScreenTest.shownIds(main).indexOf(djLive.getObjectId()), 0);
        player = MediaPlayerController.getInstance();
        await("playing in sync and watching the DJ", 30000, () -> {
            // Joining starts services; running them inside the wait lets playback and the DJ
            // watcher begin.
            runStartedServices();
            return player.isPlaying() && events.last(DJEvent.class) != null;
        });
    }

    /** What the DJ's control push carries, as PushReceiver gets it from Parse. */
    void push(int status, int pulse) throws Exception {
        PushData pd = new PushData(djLive);
        // An unmodified push is applied directly; the second test shows a modified one is not.
        pd.setModified(false);
        pd.setStatus(status);
        pd.setPulse(pulse);
        // Sent as a broadcast to this package with PushReceiver's action, carrying the data as a
        // JSON string under KEY_PUSH_DATA.
        Intent i = new Intent(PushReceiver.ACTION_PUSH_RECEIVE).setPackage(app.getPackageName())
                .putExtra(PushReceiver.KEY_PUSH_DATA, new JSONObject(pd.toMap()).toString());
        app.sendBroadcast(i);
        idle();
    }

    @Test
    public void joiningALivePlaysTheDjSongAtTheDjPosition() throws Exception {
        join();
        String inst = get("/parse/installations/" + ParseInstallation.getCurrentInstallation().getObjectId());
        // Joining subscribed the listener's installation to the playlist's channel.
        assertTrue(new JSONObject(inst).getJSONArray("channels").toString().contains(djLive.getChannelName()));
        String songId = djLive.getSongs().get(0).getObjectId();
        assertTrue(FileUtils.isSongOnDisk(FileUtils.getSongFile(songId)));
        // Expected position is now minus the DJ's start converted from seconds to ms, plus the
        // cached NTP offset; e.g. start 1000.0 s, now 1002500 ms and offset 50 gives 2550 ms.
        long expected = System.currentTimeMillis() - (long) (djLive.getSongStart() * 1000)
                + SyncManager.getInstance().getCachedOffset("127.0.0.1");
        assertEquals(expected, player.getSongProgress(), 1500);
        // Progress × 100 / percent recovers the song length, 64000 ms for the first song, within
        // 500.
        assertEquals(64000, player.getSongProgress() * 100f / player.getSongProgressPercent(), 500);
        TextView progress = main.findViewById(R.id.prog_ms_text);
        await("progress shown", 5000, () -> !progress.getText().toString().isEmpty());

        // DJ status events arrive as pushes merged by the watcher
        push(PlaylistStatus.PAUSED.getCode(), djLive.getPulse() + 1);
        await("paused", 10000, () -> !player.isPlaying());
        push(PlaylistStatus.PLAYING.getCode(), djLive.getPulse() + 2);
        await("playing again", 10000, player::isPlaying);
        push(PlaylistStatus.STOPPED.getCode(), djLive.getPulse() + 3);
        await("stopped", 10000, () -> !player.isPlaying());
        push(PlaylistStatus.OWNER_LEFT.getCode(), djLive.getPulse() + 4);
        // OWNER_LEFT clears the selected playlist and shows the error_dj_left message in a dialog.
        await("DJ left: panel closed", 10000, () -> player.getSelectedPlaylist() == null);
        assertEquals(main.getString(R.string.error_dj_left),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void resettingDjClosesThePanelAndAModifiedPushIsLeftToThePoll() throws Exception {
        join();
        // This push stays modified and is sent through toJson instead of toMap.
        PushData pd = new PushData(djLive);
        pd.setPulse(djLive.getPulse() + 5);
        pd.setStatus(PlaylistStatus.PAUSED.getCode());
        app.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH_RECEIVE).setPackage(app.getPackageName())
                .putExtra(PushReceiver.KEY_PUSH_DATA, pd.toJson().toString()));
        // After 500 ms of looper time and a real 300 ms for background work, the player still
        // plays, so this push's PAUSED status was not applied.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Thread.sleep(300);
        idle();
        assertTrue(player.isPlaying());

        // RESETTING closes the panel and stops playback, as OWNER_LEFT does.
        push(PlaylistStatus.RESETTING.getCode(), djLive.getPulse() + 6);
        await("reset: panel closed", 10000, () -> player.getSelectedPlaylist() == null);
        assertFalse(player.isPlaying());
    }

    @Test
    public void playlistPanelButtons() throws Exception {
        join();
        View title = main.findViewById(R.id.title_group);
        View panel = (View) title.getParent();

        // the minimize button and the title minimize their own panel, whatever other panel was
        // made since
        new PlaylistContainer(main);
        for (int minimize : new int[]{R.id.minimize_button, R.id.title_group}) {
            click(main, minimize);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // A non-zero translationY means the panel slid away; title_play_button brings it back
            // to 0.
            assertNotEquals(0f, panel.getTranslationY());
            click(main, R.id.title_play_button);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertEquals(0f, panel.getTranslationY(), 0.01);
        }

        // a downward fling on the title minimizes
        long t = SystemClock.uptimeMillis();
        // Down at y 10, a move to 200 and up at 400 within 20 ms make a fast downward fling on the
        // title.
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 200, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 400, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNotEquals(0f, panel.getTranslationY());
        click(main, R.id.title_play_button);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        // NTP clock: the info group takes the colour of the corrected clock
        TextView ntp = main.findViewById(R.id.ntp_time_text);
        // The long press on the NTP clock must be handled, so it returns true.
        assertTrue(ntp.performLongClick());
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // After 50 ms, the info group's background is a solid ColorDrawable.
        assertTrue(main.findViewById(R.id.info_group).getBackground() instanceof ColorDrawable);

        // play toggle: stop, then play again through the watcher
        click(main, R.id.status_image);
        // Stopping is immediate; playing again goes through started services, so they are run
        // while waiting.
        assertFalse(player.isPlaying());
        click(main, R.id.status_image);
        await("playing again", 20000, () -> {
            runStartedServices();
            return player.isPlaying();
        });

        // retry: resync, then plays again
        click(main, R.id.retry_button);
        // Retry stops playback first, then resyncs and plays again.
        assertFalse(player.isPlaying());
        await("resynced and playing", 20000, () -> {
            runStartedServices();
            return player.isPlaying();
        });

        // leave: back to the main screen
        click(main, R.id.leave_playlist);
        assertTrue(main.isFinishing());
        assertFalse(player.isPlaying());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the clock still running on the panel stops with the screen
        mainController.pause().stop().destroy();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playbackStartsInStepWhateverTheWaitOrTheDeviceDelay() throws Exception {
        join();
        String songId = djLive.getSongs().get(0).getObjectId();
        // getSongStart is in seconds; × 1000 gives the ms start that playFromUrl takes.
        long djStart = (long) (djLive.getSongStart() * 1000);

        // a status without snapshot keeps the selected live
        player.handleEvent(main, new DJEvent(PlaylistStatus.PLAYING.getCode(), null));
        assertEquals(djLive.getObjectId(), player.getSelectedPlaylist().getObjectId());

        // the local file form of the cast call plays too
        player.stop();
        // The six-argument form with a null argument also starts playback.
        player.playFromUrl(main, songId, djStart, false, null, false);
        assertTrue(player.isPlaying());

        // a device delay longer than the wait starts play at once
        String adj = new JSONObject(post("/parse/classes/" + DataRetriever.TABLE_DEVICE_TIME_ADJ, new JSONObject()
                .put(DataRetriever.COL_ADJ_DEVICE_MODEL, Build.MODEL).put(DataRetriever.COL_ADJ_LISTENER, 2000))).getString("objectId");
        try {
            DataRetriever.getInstance().loadDeviceSpecificPlayerDelays();
            await("delay", 10000, () -> DataRetriever.getInstance().getListenerDeviceDelay() == 2000);
        } finally {
            delete("/parse/classes/" + DataRetriever.TABLE_DEVICE_TIME_ADJ + "/" + adj);
        }
        player.stop();
        // With the 2000 ms delay loaded, playback starts at once.
        player.playFromUrl(main, songId, djStart);
        assertTrue(player.isPlaying());

        // a song that starts in 3 s opens at its start, not 3 s in
        player.stop();
        // A start 3000 ms in the future does not play yet; playCurrent then starts it with
        // progress under 1000 ms, from the top rather than 3 s in.
        player.playFromUrl(main, songId, System.currentTimeMillis() + 3000);
        assertFalse(player.isPlaying());
        player.playCurrent();
        assertTrue(player.getSongProgress() < 1000);
    }

    @Test
    public void syncTestScreenShowsTheOffsetOrGoesBackWithoutAddress() throws Exception {
        ParseUser dj = signUp("Clock");
        Playlist p = goLive(dj, soundcloudSong(7003, "Midnight Tram - Velvet Lines", 83000));
        signUp("Tester");
        main = launch(MainActivity.class).get();
        await("live shown", 20000, () -> MainScreenTest.shownIds(main).contains(p.getObjectId()));
        ListView lv = main.findViewById(R.id.playlists_list);
        int row = MainScreenTest.shownIds(main).indexOf(p.getObjectId());
        // Long-pressing the row finishes MainActivity and opens SyncTestActivity.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, 0);
        assertTrue(main.isFinishing());
        SyncTestActivity sync = startNext(main, SyncTestActivity.class);
        TextView bk = sync.findViewById(R.id.bk_view);
        // The text starts with offset once the clock sync has run.
        await("offset shown", 15000, () -> bk.getText().toString().startsWith("offset "));
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        int color = ((ColorDrawable) bk.getBackground()).getColor();
        long server = System.currentTimeMillis() + SyncManager.getInstance().getCachedOffset("127.0.0.1");
        // The expected colour comes from server time: the ms within the second divided by 200
        // picks one of five entries, e.g. a time ending in 437 ms gives 437 / 200 = 2, so entry 2.
        assertEquals(new int[]{0xefff0000, 0xefffff00, 0xef0000ff, 0xef00ff00, 0xef00ffff}[(int) (server % 1000) / 200 % 5], color, 0);

        // Launched without intent data, the screen has no address to test, so it finishes and
        // starts MainActivity.
        SyncTestActivity none = launch(SyncTestActivity.class).get();
        assertTrue(none.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
