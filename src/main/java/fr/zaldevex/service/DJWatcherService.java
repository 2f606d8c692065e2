package fr.zaldevex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import fr.zaldevex.controller.DataRetriever;
import fr.zaldevex.event.DJEvent;
import fr.zaldevex.event.PushEvent;
import fr.zaldevex.event.StopWatchEvent;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.PushData;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Periodically refreshes the watched playlist and posts its changes, also merging pushed updates.
 */
public class DJWatcherService extends Service {
    /**
     * A single thread means two playlist refreshes never run at once.
     */
    private ScheduledThreadPoolExecutor executor;
    public static final String EXTRA_PLAYLIST_ID = "playlistId", EXTRA_OFFSET = "playlistNtpOffset";
    protected String playlistId;
    protected Playlist latestSnapshot;
    private ScheduledFuture<?> watchFuture;
    protected long timeOffset;
    private static final long DEFAULT_DELAY = 8000;
    private final Object snapshotLock = "snapLock", pulseLock = "pulseLock";
    /**
     * Highest pulse already posted. It is reset to -1 on each start, so the next snapshot or push
     * is accepted.
     */
    protected volatile long lastPulse;

    /**
     * When the refresh returns null, latestSnapshot stays null and no event is posted for that
     * cycle.
     */
    Runnable watchRunnable = new Runnable() {
        public void run() {
            if (playlistId != null) {
                synchronized (snapshotLock) {
                    latestSnapshot = DataRetriever.getInstance().refreshPlaylist(playlistId);
                    if (latestSnapshot != null) {
                        Log.d("dj_watcher", "run " + latestSnapshot.getPulse());
                        Log.v("dj_watcher", "" + System.currentTimeMillis());
                        handlePlaylistChanges();
                    }
                }
            }
        }
    };

    public DJWatcherService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = new ScheduledThreadPoolExecutor(1);
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            lastPulse = -1;
            playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Log.i("dj_watcher", "new playlist id " + playlistId);
            timeOffset = intent.getLongExtra(EXTRA_OFFSET, 0);
            if (playlistId != null) {
                latestSnapshot = null;
                // Scheduled only once. A later start just swaps playlistId, and the running task
                // reads it on its next cycle. The first run is immediate, then each run starts
                // 8000 ms after the previous one ends.
                if (watchFuture == null) {
                    Log.w("dj_watcher", "scheduling future ");
                    watchFuture = executor.scheduleWithFixedDelay(watchRunnable, 0, DEFAULT_DELAY, TimeUnit.MILLISECONDS);
                }
            }
        }
        // After a restart the intent is null, so the state is left untouched.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // cancel(true) interrupts a refresh in progress before the executor is shut down.
        stopWatching();
        executor.shutdown();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Clearing watchFuture lets a later onStartCommand schedule the task again.
     */
    public void stopWatching() {
        latestSnapshot = null;
        playlistId = null;
        if (watchFuture != null) {
            watchFuture.cancel(true);
        }
        watchFuture = null;
    }

    @Subscribe
    public void onStopWatching(StopWatchEvent ev) {
        stopWatching();
    }

    /**
     * Delivered on a background thread, off the poller's thread; the snapshot lock keeps a poll
     * from replacing the snapshot while a push is merged into it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void pushReceived(PushEvent ev) {
        PushData pd = ev.getData();
        Log.w("dj_watcher", "recv push " + pd.getPulse());

        synchronized (snapshotLock) {
            // Read once: a new start command may clear the field meanwhile.
            Playlist snapshot = latestSnapshot;
            // check playlist id match; version; apply merge
            String evPlId = pd.getId(), crtPlId = (snapshot == null) ? null : snapshot.getObjectId();

            // A push is accepted when its id matches the current snapshot, or when no snapshot
            // exists yet. In that second case nothing is merged, because there is no snapshot.
            // Pushes flagged as modified are ignored.
            if (evPlId != null && (crtPlId == null || evPlId.equals(crtPlId))) {
                if (!pd.isModified()) {
                    int pushPulse = pd.getPulse();
                    // Only a strictly newer pulse is merged. updatePulse then drops it if the
                    // poller already posted that pulse.
                    if (snapshot != null && pushPulse > snapshot.getPulse()) {
                        snapshot.merge(pd);
                        if (updatePulse(snapshot.getPulse()))
                            EventBus.getDefault().post(new DJEvent(snapshot.getStatus(), snapshot));     //just post the 'latest snapshot'
                    }
                }
            } else {
                Log.d("dj_watcher", "recv push for diff playlist " + evPlId);
            }
        }
    }

    /**
     * Every poll result is posted whatever its pulse, and its pulse is recorded. Example: a poll
     * at pulse 5 sets lastPulse to 5, and a later push at pulse 4 is not merged.
     */
    protected void handlePlaylistChanges() {
        synchronized (snapshotLock) {
            // Read once: a new start command may clear the field meanwhile, and this cycle then
            // posts nothing, so the periodic task keeps running.
            Playlist snapshot = latestSnapshot;
            if (snapshot == null) {
                return;
            }
            int status = snapshot.getStatus();
            long crtPulse = snapshot.getPulse();
            synchronized (pulseLock) {
                Log.d("dj_watcher", "handle playlist " + playlistId + "; pulse=" + crtPulse + " / " + lastPulse);
                EventBus.getDefault().post(new DJEvent(status, snapshot));
                lastPulse = crtPulse;
            }
        }
    }

    /**
     * Returns true only for a strictly greater pulse. With lastPulse 7, pulse 7 returns false.
     */
    public boolean updatePulse(long pulse) {
        boolean updated = false;
        synchronized (pulseLock) {
            if (lastPulse < pulse) {
                lastPulse = pulse;
                updated = true;
            }
        }
        return updated;
    }
}
