/*
 * The main screen lists favorite, discovered and nearby playlists and opens a selected one in an
 * overlaid player container whose playback is timed against a DJ through a clock offset. Data
 * comes back as EventBus events: DataRetriever results reach displayPlaylists, which filters them
 * and feeds PlaylistsAdapter. A click goes through selectPlaylist, which subscribes the push
 * channel and starts an offset sync. The resulting SyncEvent starts the song download and the DJ
 * watcher service. Player and download events post runnables to one shared Handler for scheduled
 * play, song progress and the clock display, and all of these read activePlaylistContainer.
 */
package fr.zaldevex.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import fr.zaldevex.ZaldevexApp;
import fr.zaldevex.R;
import fr.zaldevex.adapter.PlaylistPreviewAdapter;
import fr.zaldevex.adapter.PlaylistsAdapter;
import fr.zaldevex.container.PlaylistContainer;
import fr.zaldevex.controller.DataRetriever;
import fr.zaldevex.controller.LocationRetriever;
import fr.zaldevex.controller.MediaPlayerController;
import fr.zaldevex.controller.SyncManager;
import fr.zaldevex.event.DJEvent;
import fr.zaldevex.event.DataRetrievedEvent;
import fr.zaldevex.event.DownloadEvent;
import fr.zaldevex.event.FollowEvent;
import fr.zaldevex.event.HomeEvent;
import fr.zaldevex.event.LocationEvent;
import fr.zaldevex.event.PlayerEvent;
import fr.zaldevex.event.PlaylistViewEvent;
import fr.zaldevex.event.StopWatchEvent;
import fr.zaldevex.event.SyncEvent;
import fr.zaldevex.graphics.BitmapTools;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.service.DJWatcherService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * Acts as its own list click, long-click and pull-to-refresh listener, and overrides
 * BaseActivity's onClick while falling back to it for views it does not handle.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code used by hasLocationPermission, handled by its own case in
     * onRequestPermissionsResult, separate from REQUEST_ACCESS_FINE_LOCATION, which
     * checkPermissions uses.
     */
    static final int PRC_LOCATION_REQ = 34521;

    /**
     * Each code selects a case in onRequestPermissionsResult; the storage cases only show a toast
     * when the first result is a denial.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private final static int REQUEST_READ_EXTERNAL_STORAGE = 2;
    private static final int REQUEST_ACCESS_FINE_LOCATION = 3;

    /**
     * When true, clearScreen leaves a signed-out user on this screen instead of sending them to
     * login; it is set only from the launching intent's extra.
     */
    private boolean bForceStay = false;

    private SwipeRefreshLayout swipeRefreshLayout;

    private PlaylistsAdapter playlistsAdapter;

    private ListView playlistsView;
    private ListView playlistPreviewView;
    private PlaylistPreviewAdapter playlistPreviewAdapter;

    private View broadcastButton;
    /**
     * Player overlay added over the layout in onCreate and updated by most event handlers; it
     * becomes null in onDestroy, so handlers and runnables that read it must not run after that.
     */
    private PlaylistContainer activePlaylistContainer;

    private int dia;
    private Playlist playlistForPreview;
    private Playlist previousPlaylist;
    /**
     * Main-thread handler shared by playRunnable, displaySongProgress and NtpTimeRunnable;
     * onDestroy removes every callback posted to it.
     */
    private Handler handler;
    private Playlist mSelectedPlaylist;
    /**
     * Created lazily by getDeviceLocation, so it stays null until location is first requested;
     * reloadPlaylists and onDestroy check for that.
     */
    private LocationRetriever locationRetriever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        if(b != null) {
            // Only a true extra is copied, so a missing or false extra leaves the default false.
            if (b.getBoolean("bForceStay"))
                this.bForceStay = b.getBoolean("bForceStay");
        }

        // Requests fine location only when it is not yet granted; the answer arrives later in
        // onRequestPermissionsResult under code 3, which then fetches the device location.
        checkPermissions();
        logDeviceInfo();

        Typeface
                .createFromAsset(getAssets(), "francois_one.otf");

        setContentView(R.layout.activity_main);
        initTopBar("NOW PLAYING");

        titleView.setOnClickListener(this);

        // The container is built in code and added over the content at full size, then hidden
        // until a playlist is selected.
        activePlaylistContainer = new PlaylistContainer(this);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        View v = activePlaylistContainer.getRootView();
        addContentView(v, ll);
        activePlaylistContainer.hide();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        broadcastButton = findViewById(R.id.broadcast_button);
        broadcastButton.setOnClickListener(this);

        playlistsView = (ListView) findViewById(R.id.playlists_list);
        playlistsView.addFooterView(getPlaylistFooter());
        playlistsView.setOnItemClickListener(this);
        playlistsView.setOnItemLongClickListener(this);

        // Registration comes before the data requests below, so their results, which come back as
        // events, reach this activity's subscribers.
        EventBus.getDefault().register(this);

        // refresh followers
        DataRetriever.getInstance().loadFollowers();

        handler = new Handler();

        // Kept so that event PLAYLIST_VIEW_LAID_OUT can restore this same playlist later.
        previousPlaylist = MediaPlayerController.getInstance()
                .getSelectedPlaylist();

        // reloadPlaylists requests favorites, nearby and discoverable lists; clearScreen then
        // redirects a signed-out user unless bForceStay is set.
        reloadPlaylists();
        clearScreen();
    }

    /**
     * Returns false when it had to issue a request and true when the permission is already held.
     */
    private boolean  checkPermissions () {
        boolean bPermission = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_ACCESS_FINE_LOCATION);
            bPermission = false;
        }
        return bPermission;
    }

    /**
     * Writes one warning-level line identifying the device hardware under the tag "device".
     */
    void logDeviceInfo() {
        Log.w("device",
                Build.BRAND + " " + Build.MODEL + " " + Build.PRODUCT + " "
                        + Build.SERIAL + " by " + Build.MANUFACTURER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hidden before being nulled, and the handler is cleared right after, because the posted
        // runnables dereference this field.
        activePlaylistContainer.hide();
        activePlaylistContainer = null;
        // The clock, progress and play runnables read the container, so none may run after this.
        handler.removeCallbacksAndMessages(null);
        // The retriever exists only if location was requested during this activity's life.
        if (locationRetriever != null) {
            locationRetriever.stopLocationUpdates();
        }

        // Unregister for all events.
        EventBus.getDefault().unregister(this);

        // Free resources
        MediaPlayerController.getInstance().playlistChanged(null);
        MediaPlayerController.getInstance().releasePlayer();

        // stop watching for DJs
        stopService(new Intent(this, DJWatcherService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * On API 23 and above, collects ungranted location permissions and requests them under
     * PRC_LOCATION_REQ, returning false while a request is pending; below API 23 permissions are
     * granted at install, so it returns true.
     */
    protected boolean hasLocationPermission() {
        if(Build.VERSION.SDK_INT >= 23) {
            List<String> permToRequest = new ArrayList<>();
            String[] locationPerm = { Manifest.permission.ACCESS_FINE_LOCATION };
            for(String pn : locationPerm){
                if(checkSelfPermission(pn) != PackageManager.PERMISSION_GRANTED) {
                    permToRequest.add(pn);
                }
            }
            if(!permToRequest.isEmpty()) {
                requestPermissions(permToRequest.toArray(new String[permToRequest.size()]), PRC_LOCATION_REQ);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // An empty result array, as when the request is interrupted, skips every case, including
        // the call to super.
        if (grantResults.length > 0) {

            switch (requestCode) {

                case REQUEST_WRITE_EXTERNAL_STORAGE:
                    // These single-permission cases read only the first result.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(MainActivity.this, getString(R.string.ask_permission_write_storage),
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case REQUEST_READ_EXTERNAL_STORAGE:
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(MainActivity.this, getString(R.string.ask_permission_read_storage),
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case REQUEST_ACCESS_FINE_LOCATION:
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(MainActivity.this, getString(R.string.ask_permission_gps),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A grant starts location retrieval, whose result comes back as a
                        // LocationEvent to obtainedLocation.
                        getDeviceLocation();
                    }
                    break;

                case PRC_LOCATION_REQ: {
                    // allowed stays true only while every result so far is granted; for example
                    // {GRANTED, DENIED} ends false, and a later grant cannot set it back.
                    boolean allowed = true;
                    for(int res : grantResults){
                        if(allowed && res == PackageManager.PERMISSION_GRANTED){
                            allowed = true;
                        } else {
                            allowed = false;
                        }
                    }

                    // The motivation text is the default and is replaced only when every
                    // permission was granted.
                    String text = getString(R.string.perm_location_motivation);
                    if(allowed) {
                        text = getString(R.string.getting_location);
                        getDeviceLocation();
                    }
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }

    /**
     * Reuses a single retriever; when location services are off it only shows a toast, no
     * LocationEvent follows, and nearby playlists are not loaded.
     */
    protected void getDeviceLocation(){
        if(locationRetriever == null) {
            locationRetriever = new LocationRetriever(this);
        }
        if(locationRetriever.isLocationEnabled()) {
            locationRetriever.requestLocationUpdate();
        } else {
            Toast.makeText(this, R.string.location_disabled_notif, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the default thread mode, so it runs on the thread that posted the event; a null
     * location is ignored, and a non-null one starts the nearby query.
     */
    @Subscribe
    public void obtainedLocation(LocationEvent e) {
        Location loc = e.getLocation();
        if(loc != null){
            DataRetriever.getInstance().loadPlaylistsAroundPoint(loc);
        }
    }

    @Override
    public void onClick(View v) {

        if (v == titleView) {

        } else if (v == broadcastButton) {
            startBroadcast();
        } else {
            // Any other view goes to BaseActivity's click handling.
            super.onClick(v);
        }
    }

    /**
     * Update view for playlist received
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotData(final DataRetrievedEvent event) {
        // FOLLOWERS is never displayed; every other type goes to displayPlaylists, which ignores
        // any type it has no case for.
        if (event.getType() != DataRetrievedEvent.FOLLOWERS) {
            displayPlaylists(event.getType());
        }
    }

    /**
     * Hides progress, refreshes the overlay with the controller's playlist, then reloads followers
     * and favorites; the favorites reload opens login when loadFollowedPlaylists reports false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowEvent(final FollowEvent event) {
        if (activePlaylistContainer != null) {

        }
        hideProgress();
        activePlaylistContainer.updateViews(
                MediaPlayerController.getInstance().getPlaylist());

        // update followers
        DataRetriever.getInstance().loadFollowers();

        // if favorites displayed, update it
        loadFavoritePlaylists();
    }

    /**
     * Picks the DataRetriever list that matches the event type, filters it in place, then either
     * creates the adapter from it or merges it through addAllNew; an unknown type leaves playlists
     * null and only stops the refresh spinner.
     */
    public void displayPlaylists(final int playlistsToDisplay) {
        List<Playlist> playlists = null;
        // The spinner stops on every call, including for types with no case.
        swipeRefreshLayout.setRefreshing(false);

        switch (playlistsToDisplay) {
            case DataRetrievedEvent.FAVORITE_PLAYLISTS:
                playlists = DataRetriever.getInstance().getFavoritePlaylists();
                break;

            case DataRetrievedEvent.PLAYLISTS:
                playlists = DataRetriever.getInstance().getDiscoveredPlaylists();
                break;

            case DataRetrievedEvent.NEARBY_PLAYLISTS:
                playlists = DataRetriever.getInstance().getNearbyPlaylists();
                break;

            default:
                break;
        }

        if (playlists != null) {
            // Holds the id of the current user's broadcast playlist when there is one, so that
            // playlist is filtered out below.
            String cuplId = "";

            ParseUser cu = ParseUser.getCurrentUser();
            if (cu != null && cu.has("broadcast")) {
                ParseObject p = cu.getParseObject("broadcast");
                if(p != null)
                    cuplId = p.getObjectId();
                Log.i("user", "pl " + cuplId);
            }

            boolean toastShown = false;
            // Removing in place and then decrementing i makes the loop re-examine the element that
            // slid into the removed slot; for example, removing index 2 of 5 moves the old index 3
            // to index 2, which is visited next after i-- and i++.
            for(int i = 0; i < playlists.size(); i++) {
                Playlist p = playlists.get(i);
                if(p != null) {
                    // A playlist stays only if it has not expired, is valid, and is not the
                    // current user's own broadcast; every other one is dropped from the list
                    // returned by DataRetriever. The notice is shown once per list.
                    if( !p.hasExpired() && p.isValid() && !cuplId.equals(p.getObjectId()) ) {
                        if (!toastShown) {
                            Toast.makeText(ZaldevexApp.getAppContext(), "loading lives", Toast.LENGTH_SHORT).show();
                            toastShown = true;
                        }
                    }
                    else {
                        Log.i("playlist retrieval", "removed playlist " + p.getObjectId());
                        playlists.remove(p);
                        i--;
                    }
                }	
                else {
                    // remove(null) drops the first null element, which is this one, because every
                    // earlier null has already been removed.
                    playlists.remove(p);
                    i--;
                }
            }

            // The adapter is created from the first non-empty list of any type; an empty first
            // result leaves it null, so a later non-empty list creates it instead.
            if (playlistsAdapter == null) // Adapter not yet loaded
            {
                if(playlists != null && playlists.size() != 0) {
                    playlistsAdapter = new PlaylistsAdapter(this, playlists);
                    playlistsView.setAdapter(playlistsAdapter);
                }

            } else if (playlists != null && playlists.size() != 0) { // just add the elements that are new
                // Later non-empty lists are merged through addAllNew, with the list type passed
                // along.
                playlistsAdapter.addAllNew(playlists, playlistsToDisplay);
            }
        }
    }

    /**
     * Time was synced: we can display it
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void syncedTime(final SyncEvent event) {
        // hide current sync progress
        if (activePlaylistContainer != null) {
            activePlaylistContainer.hideSyncProgress();
        }

        Playlist selectedPlaylist = MediaPlayerController.getInstance()
                .getSelectedPlaylist();

        if (selectedPlaylist != null) {
            // The cache is keyed by NTP address, so playlists that share an address share the
            // offset.
            Long offset = SyncManager.getInstance().getCachedOffset(
                    selectedPlaylist.getNtpAddress());

            // Offset was calculated successfully
            if (offset != null) {
                activePlaylistContainer
                        .setProgressTextVisibility(View.VISIBLE);
                MediaPlayerController.getInstance().downloadCurrentSong(
                        activePlaylistContainer);

                startWatchingPlaylist(selectedPlaylist);

            }
            // it wasn't synced: tell the user
            else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.sync_error_title)
                        .setMessage(R.string.sync_error_message)
                        .setCancelable(true)
                        .setNeutralButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        }
        // selected playlist null
        else
            Log.e("synced time", "no playlist selected!");
    }

    /**
     * The DJ's playlist has changed
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void playlistUpdated(final DJEvent event) {
        event.getPlaylistStatusCode();
        Playlist p = event.getLatestSnapshot();

        if (playlistsAdapter != null)
            playlistsAdapter.updatePlaylist(p);

        activePlaylistContainer.updateViews(p);

        // Handle different event types
        MediaPlayerController.getInstance().handleEvent(this, event);

        clearScreen();
    }

    /**
     * Repaint progress bars for playlists
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updatePlaylistView(final PlaylistViewEvent event) {

        switch (event.getType()) {

            case PlaylistViewEvent.UPDATE_SONG_PROGRESS:
                // Starts the progress loop in displaySongProgress, which keeps going only while
                // playing.
                handler.post(displaySongProgress);
                activePlaylistContainer.setStateIcons(true);
                break;

            case PlaylistViewEvent.DOWNLOAD_PROGRESS:
                if (activePlaylistContainer != null)
                    activePlaylistContainer.updateDownloadProgress(
                            event.getDownloadProgress());
                break;

            case PlaylistViewEvent.RESYNC_PL:
                // Forces a fresh sync that ignores the cache; -1 selects the cache-flag overload
                // of sync.
                computeOffset(
                        MediaPlayerController.getInstance()
                                .getSelectedPlaylist(), true, -1);
                break;

            case PlaylistViewEvent.PLAY_PRESSED:
                Playlist selectedPlaylist = MediaPlayerController
                        .getInstance().getSelectedPlaylist();
                if (selectedPlaylist != null) {
                    startWatchingPlaylist(selectedPlaylist);
                }
                break;

            case PlaylistViewEvent.CLOSE_ACTIVE_PLAYLIST:
                closeActivePlaylist();
                break;

            // Sent once the overlay has been laid out; if the overlay is hidden and the controller
            // still holds the playlist recorded in onCreate, the playlist is reopened and then
            // minimized with argument 0.
            case PlaylistViewEvent.PLAYLIST_VIEW_LAID_OUT:

                Playlist ep = MediaPlayerController.getInstance()
                        .getSelectedPlaylist();

                if (activePlaylistContainer != null
                        && !activePlaylistContainer.isVisible()) {
                    if (previousPlaylist != null
                            && ep != null
                            && previousPlaylist.equals(ep)) {
                        selectPlaylist(ep);
                        activePlaylistContainer.minimize(0);
                    }
                }
                break;
        }
    }

    /**
     * Hides the overlay and clears the controller's selection; startBroadcast also calls this
     * before leaving the screen.
     */
    void closeActivePlaylist() {
        activePlaylistContainer.hide();
        MediaPlayerController.getInstance().playlistChanged(null);
        clearScreen();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void homeEvent(final HomeEvent event) {

        // OFFSET_COLORS starts the clock display from the cached offset; when no offset is cached,
        // nothing is shown.
        if (event.getType() == HomeEvent.OFFSET_COLORS) {
            Playlist p = MediaPlayerController.getInstance()
                    .getSelectedPlaylist();

            if (p != null) {
                // cached server time offset for playlist
                Long offset = SyncManager.getInstance().getCachedOffset(
                        p.getNtpAddress());

                if (offset != null) {
                    // Each event posts a new NtpTimeRunnable, which reposts itself every 10 ms
                    // until the overlay is minimized.
                    handler.post(new NtpTimeRunnable(offset));
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void schedulePlay(final PlayerEvent event) {

        switch (event.getType()) {

            // Re-syncs with 3 samples, which selects the sampling overload and ignores the cache
            // flag.
            case PlayerEvent.RESYNC_BEFORE_NEW_SONG:
                computeOffset(
                        MediaPlayerController.getInstance().getSelectedPlaylist(),
                        true, 3);
                break;

            case PlayerEvent.SCHEDULE_PLAY:
                // playRunnable runs after the event's delay in milliseconds; onDestroy cancels it
                // if it is still pending.
                handler.postDelayed(playRunnable, event.getPlayDelay());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadedSong(final DownloadEvent event) {

        switch (event.getType()) {

            // Hides the progress text and passes the song id and file path to the controller.
            case DownloadEvent.SONG_DOWNLOADED:
                activePlaylistContainer
                        .setProgressTextVisibility(View.GONE);
                MediaPlayerController.getInstance().songDownloaded(
                        MainActivity.this, event.getSongId(),
                        event.getSongPath());
                break;

            // Casting uses the container carried by the event rather than this activity's field.
            case DownloadEvent.SONG_CASTED:
                activePlaylistContainer
                        .setProgressTextVisibility(View.GONE);
                MediaPlayerController.getInstance().songCasted(
                        MainActivity.this, event.getSongId(),
                        event.getSongPath(),
                        event.getActivePlaylistContainer());

                break;

            // A failed download only shows an error; nothing here retries it.
            case DownloadEvent.SONG_DOWNLOAD_FAILED:
                showError(getString(R.string.error_song_download_failed));
                break;
        }
    }

    /**
     * Posted by SCHEDULE_PLAY, so the current song starts only after that event's delay.
     */
    Runnable playRunnable = new Runnable() {

        @Override
        public void run() {
            MediaPlayerController.getInstance().playCurrent();

        }
    };

    /**
     * Floors the controller's percentage to an int before display; for example, 42.9 becomes 42.
     */
    Runnable displaySongProgress = new Runnable() {

        @Override
        public void run() {

            if (MediaPlayerController.getInstance().isPlaying()) {
                if(activePlaylistContainer != null) {
                    float progress = MediaPlayerController.getInstance()
                            .getSongProgressPercent();

                    activePlaylistContainer
                            .updatePlayingProgress((int) Math.floor(progress));
                }
                // Reschedules itself every 1000 ms only while playing; once playback stops the
                // loop ends and needs a new UPDATE_SONG_PROGRESS event to restart.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A click on the footer has a position equal to the adapter count, so the bounds check ignores
     * it, as it ignores clicks made before the adapter exists.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {

        if(playlistsAdapter == null || position < 0 || position >= playlistsAdapter.getCount() ){
            return;
        }

        // signal to player that the user is switching the playlist
        final Playlist selectedPlaylist = playlistsAdapter.getItem(position);

        // Cancel DJ watch services
        EventBus.getDefault().post(new StopWatchEvent());

        MediaPlayerController.getInstance().playlistChanged(
                selectedPlaylist);

        Log.i("playlist", "display " + selectedPlaylist.getObjectId());
        selectPlaylist(selectedPlaylist);
    }

    /**
     * Subscribes the push channel, starts a cached sync whose SyncEvent continues with the
     * download, and, when the adapter holds items, opens the overlay maximized at the playlist's
     * index; the index is -1 when indexOf does not find the playlist.
     */
    void selectPlaylist(Playlist selectedPlaylist) {
        // subscribe this installation to the playlist's channel
        updateInstallation(selectedPlaylist);
        // compute offset to match DJ
        computeOffset(selectedPlaylist, false, -1);

        if(playlistsAdapter != null && playlistsAdapter.getItems() != null) {
            int index = playlistsAdapter.getItems().indexOf(selectedPlaylist);
            Log.d("selected playlist", "index " + index);

            activePlaylistContainer.setPlaylistIndex(index);
            activePlaylistContainer.show();
            activePlaylistContainer.maximize();
            activePlaylistContainer.updateViews(selectedPlaylist);
        }
    }

    /**
     * Opens SyncTestActivity with the playlist's NTP address and finishes this screen; returning
     * true consumes the press so no click follows, including for out-of-range positions.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        if (playlistsAdapter == null || position < 0 || position >= playlistsAdapter.getCount()) {
            return true;
        }

        Playlist selectedPlaylist = playlistsAdapter.getItem(position);
        Intent intent = new Intent(this, SyncTestActivity.class);
        intent.putExtra("ntpaddr", selectedPlaylist.getNtpAddress());
        startActivity(intent);
        finish();

        return true;
    }

    /**
     * Subscribes this installation to the playlist's push channel
     */
    protected void updateInstallation(final Playlist p) {
        // Puts a one-element channel array on the installation, so the saved channels hold only
        // the latest selected playlist's channel; the save runs in the background and only logs
        // its outcome.
        ParseInstallation instal = ParseInstallation.getCurrentInstallation();
        JSONArray ch = new JSONArray();
        ch.put(p.getChannelName());
        instal.put("channels", ch);
        instal.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i("main", "saved installation after selecting playlist");
                } else {
                    Log.e("main", "failed saving installation " + e.toString());
                }
            }
        });



    }

    /**
     * Pings NTP server
     */
    protected void computeOffset(final Playlist selectedPlaylist,
                                 final boolean ignoreCache, final int samples) {

        // A null playlist shows a toast asking for a selection, and no sync starts.
        if (selectedPlaylist != null) {

            activePlaylistContainer.showSyncProgress();
            // Determine server time with offset
            String addr = selectedPlaylist.getNtpAddress();
            if (addr != null) {

                // A positive sample count selects the sampling overload and ignoreCache is not
                // passed; any other count uses the cache flag. RESYNC_BEFORE_NEW_SONG passes 3
                // samples, and RESYNC_PL passes -1 with ignoreCache true.
                if (samples > 0) {
                    SyncManager.getInstance().sync(addr, samples);
                }
                else {
                    SyncManager.getInstance().sync(addr, ignoreCache);
                }
            } else {
                Log.e("sync", "bad server address for "
                        + selectedPlaylist.getObjectId());
            }
        } else {
            Toast.makeText(this, R.string.select_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * The watcher service gets the playlist's object id and is stopped in onDestroy.
     */
    protected void startWatchingPlaylist(Playlist selectedPlaylist) {
        Intent intent = new Intent(this, DJWatcherService.class);
        intent.putExtra("playlistId", selectedPlaylist.getObjectId());
        startService(intent);
    }

    /**
     * Clears the adapter, then requests favorites, nearby and discoverable lists; each result
     * arrives as a DataRetrievedEvent and is merged by displayPlaylists. The nearby query uses the
     * last known location when there is one and otherwise requests a fresh location.
     */
    protected void reloadPlaylists() {

        if (playlistsAdapter != null) {
            playlistsAdapter.clear();
        }

        try {
            loadFavoritePlaylists();
        } catch (IllegalStateException e) {
            showError(getString(R.string.error_favorites_not_logged_in));
        }
        if(locationRetriever != null) {
            Location loc = locationRetriever.getLastLocation();
            if(loc != null) {
                DataRetriever.getInstance().loadPlaylistsAroundPoint(loc);
            } else {
                getDeviceLocation();
            }
        } else {
            getDeviceLocation();
        }
        DataRetriever.getInstance().loadDiscoverablePlaylists();
        checkPermissions();
        clearScreen();
    }

    private void loadFavoritePlaylists() {
        // A false result from loadFollowedPlaylists opens the login screen.
        if(!DataRetriever.getInstance().loadFollowedPlaylists()){
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    protected void onLeftButtonClicked() {
        // Opens the profile for an authenticated user and login otherwise; clearScreen relies on
        // this to redirect signed-out users.
        ParseUser u = ParseUser.getCurrentUser();
        Class<?> clazz = ProfileActivity.class;
        if (u == null || !u.isAuthenticated()) {
            clazz = LoginActivity.class;
        }
        startActivity(new Intent(this, clazz));
    }

    @Override
    protected void onRightButtonClicked() {
        Class<?> clazz = SearchActivity.class;
        startActivity(new Intent(this, clazz));
        // Unregisters before finishing so no further events reach this activity while it is
        // closing.
        EventBus.getDefault().unregister(this);
        finish();
    }

    /**
     * A signed-in user has the player closed and this screen finished before music selection
     * opens; a signed-out user goes to login and this screen stays.
     */
    private void startBroadcast() {
        ParseUser u = ParseUser.getCurrentUser();
        Class<? extends BaseActivity> ac = MusicSelectionActivity.class;
        if (u == null || !u.isAuthenticated()) {
            ac = LoginActivity.class;
        } else {
            closeActivePlaylist();
            finish();
        }
        startActivity(new Intent(this, ac));
    }

    @Override
    public void onRefresh() {
        reloadPlaylists();
    }

    /**
     * Returns an empty TextView whose bottom padding is half the broadcast icon's height, read
     * from the bitmap bounds; for example, a 120 px icon gives 60 px of padding.
     */
    protected View getPlaylistFooter() {

        TextView v = new TextView(this);

        BitmapFactory.Options bounds = BitmapTools.getSize(getResources(),
                R.drawable.icon_broadcast);
        v.setPadding(0, 0, 0, bounds.outHeight / 2);

        return v;

    }


    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        clearScreen();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        clearScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        clearScreen();
    }

    /**
     * Runs at creation, restart, resume, new intent and after DJ events; with no Parse user and
     * bForceStay false, onLeftButtonClicked always picks LoginActivity, because the user is null.
     */
    private void clearScreen() {
        ParseUser user = ParseUser.getCurrentUser();

        if (user == null && !bForceStay) {
            onLeftButtonClicked();
        }
    }

    /**
     * Redraws the clock from a fixed offset every 10 ms and stops rescheduling once the overlay is
     * minimized.
     */
    class NtpTimeRunnable implements Runnable {

        long offset = 0;

        public NtpTimeRunnable(long offset) {
            this.offset = offset;
        }

        @Override
        public void run() {

            // don't update time after this point
            if (!activePlaylistContainer.isMinimized()) {
                activePlaylistContainer.displayNtpTime(offset);
                handler.postDelayed(this, 10);
            }

        }
    }

    /**
     * Glide target that sets the loaded bitmap as the given layout's background; a null layout is
     * left unchanged.
     */
    class SongImageTarget extends SimpleTarget<Bitmap> {

        RelativeLayout playlistBackground;

        public SongImageTarget(RelativeLayout playlistBackground) {
            this.playlistBackground = playlistBackground;
        }

        @Override
        public void onResourceReady(Bitmap resource,
                                    GlideAnimation<? super Bitmap> glideAnimation) {
            Drawable dr = new BitmapDrawable(getBaseContext().getResources(),
                    resource);
            if (playlistBackground != null)
                playlistBackground.setBackground(dr);
        }
    }

    /**
     * The constructor tags the ImageView with this holder, and a load applies only if the tag
     * still points here, so a reused view that has a newer holder ignores stale bitmaps.
     */
    class PlaylistHolder extends SimpleTarget<Bitmap> {

        ImageView djImage;
        int ringColor;

        public PlaylistHolder(ImageView view, int ringColor) {
            djImage = view;
            djImage.setTag(this);
            this.ringColor = ringColor;
        }

        @Override
        public void onResourceReady(Bitmap resource,
                                    GlideAnimation<? super Bitmap> glideAnimation) {
            if (djImage.getTag() == this) {

                // Crops the bitmap with the arguments 15, the holder's ring color and 1.0f before
                // showing it.
                djImage.setImageBitmap(BitmapTools.getCroppedBitmap(resource,
                        15, ringColor, 1.0f));
            }
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // A failed load is only logged, and the view keeps whatever image it had.
            Log.e("playlists", "glide image loading failed " + e);
            e.printStackTrace();
        }
    }

}
