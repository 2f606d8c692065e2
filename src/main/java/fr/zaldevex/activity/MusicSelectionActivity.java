/*
 * Hosts the screen where the user picks songs from several sources (Spotify, SoundCloud, device
 * storage, YouTube search results) and turns them into a broadcast playlist. Work arrives as
 * EventBus events on the main thread and is routed to three views: the library list, an album
 * panel inside album_group, and a playlist panel laid over the whole screen. Playlist and player
 * state live in the BroadcastController singleton. A PLAYLIST_SAVED event refreshes the playlist
 * panel and, while the auto-start flag is set and the playlist has songs, shows the panel and
 * requests a time sync. A later SyncEvent starts broadcasting only if a clock offset was cached
 * for the playlist's NTP address.
 */
package fr.zaldevex.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zaldevex.R;
import fr.zaldevex.container.AlbumContainer;
import fr.zaldevex.container.BroadcastContainer;
import fr.zaldevex.container.MusicLibraryContainer;
import fr.zaldevex.controller.BroadcastController;
import fr.zaldevex.controller.LocalMusicLoader;
import fr.zaldevex.controller.SoundcloudDlManager;
import fr.zaldevex.controller.SyncManager;
import fr.zaldevex.controller.YoutubeSearchController;
import fr.zaldevex.event.DownloadEvent;
import fr.zaldevex.event.PlaylistViewEvent;
import fr.zaldevex.event.SongLibraryEvent;
import fr.zaldevex.event.SpotifyEvent;
import fr.zaldevex.event.SyncEvent;
import fr.zaldevex.model.Album;
import fr.zaldevex.model.AlbumRowItem;
import fr.zaldevex.model.LibraryItem;
import fr.zaldevex.model.SongItem;
import fr.zaldevex.spotify.SpotifyClient;
import fr.zaldevex.spotify.model.SpotifyObject;
import fr.zaldevex.spotify.model.SpotifyPlaylist;
import fr.zaldevex.spotify.model.SpotifyTrack;

import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicSelectionActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnLayoutChangeListener {

    /**
     * Loaded once in onCreate and applied to the top bar title.
     */
    private Typeface chicTypeface;

    /**
     * Top-level list of sources, albums and search results; local albums are added only while the
     * local source is not yet initialised.
     */
    private MusicLibraryContainer libraryContainer;
    /**
     * Playlist panel added as a full-screen overlay; it stays hidden until autoStartBroadcast
     * shows it.
     */
    private BroadcastContainer broadcastPlaylistContainer;
    private RelativeLayout albumGroup;
    /**
     * Album track panel hosted inside albumGroup; while it is visible, the back button closes it
     * instead of asking to quit.
     */
    private AlbumContainer albumContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The typeface must exist before the title text view is styled a few lines below.
        chicTypeface = Typeface.createFromAsset(getAssets(), "francois_one.otf");
        setContentView(R.layout.activity_music_selection);

        initTopBar("");
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setTypeface(chicTypeface);

        libraryContainer = new MusicLibraryContainer(this);
        broadcastPlaylistContainer = new BroadcastContainer(this);
        // The playlist panel is attached with addContentView so it covers the whole layout, then
        // hidden.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        View v = broadcastPlaylistContainer.getRootView();
        addContentView(v, ll);
        broadcastPlaylistContainer.hide();

        albumGroup = (RelativeLayout) findViewById(R.id.album_group);
        albumContainer = new AlbumContainer(this);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The album panel fills album_group and starts hidden until an album with songs is
        // selected.
        albumGroup.addView(albumContainer.getRootView(), rl);
        albumContainer.hide();

        leftButton.setImageResource(R.drawable.back);

        // Set on every creation so the first saved non-empty playlist triggers auto-start;
        // autoStartBroadcast clears it again.
        BroadcastController.getInstance().setAutoStartBroadcast(true);

        // Activates the @Subscribe handlers below; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

        // add a listener to detect keyboard appearing / disappearing
        View rv = findViewById(android.R.id.content);
        // Changes in the content root's bottom edge are handled in onLayoutChange to shift the
        // playlist panel.
        rv.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("sndcld", "onresume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving this screen ends the broadcast, which is why the back button asks for
        // confirmation first.
        BroadcastController.getInstance().stopBroadcast();
        hideKeyboard();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check if received spotify auth response
        if (requestCode == SpotifyClient.RC_AUTH) {
            // Only results carrying the Spotify auth request code are forwarded; all other results
            // are ignored here.
            SpotifyClient.receivedAuthResponse(resultCode, data);
        }
    }

    @Override
    protected void onLeftButtonClicked() {
        // A first back press closes an open album; only when no album is shown does the quit
        // dialog appear.
        if (albumContainer.isVisible()) {
            albumContainer.hide();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.quit_streaming_title);
            builder.setMessage(R.string.disconnect_warning);
            builder.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    quitActivity();
                }
            });
            builder.setNegativeButton(R.string.keep_playing, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }

    /**
     * finish() leads to onDestroy, which stops the broadcast; MainActivity is then started to
     * replace this screen.
     */
    private void quitActivity() {
        hideKeyboard();
        finish();

        startActivity(new Intent(this, MainActivity.class));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLibraryEvent(SongLibraryEvent e) {
        BroadcastController bctrl = BroadcastController.getInstance();
        switch (e.getType()) {
            case SongLibraryEvent.YOUTUBE_RESULTS:
                displayYoutubeResults(e.getItems());
                break;
            case SongLibraryEvent.ITEM_SELECTED:
                handleLibrarySelection(e.getSelectedItem());
                break;
            case SongLibraryEvent.SONG_MATCHED:
                // Only the first item is taken as the match. It goes through the normal selection
                // path, and the album row is marked using the id returned by getMatchedSongItemId
                // rather than the item's own id.
                List<LibraryItem> items = e.getItems();
                if (items != null && !items.isEmpty()) {
                    LibraryItem sta = items.get(0);
                    if (sta instanceof SongItem) {
                        handleLibrarySelection(sta);
                        albumContainer.markSongItemAsAdded(((SongItem) sta).getMatchedSongItemId());
                    }
                }
                break;
            case SongLibraryEvent.SOURCE_ALBUMS:
                List<LibraryItem> itemList = e.getItems();
                // A null or empty list adds nothing; otherwise every item is added as one array.
                if (itemList != null && !itemList.isEmpty()) {
                    libraryContainer.addItems(itemList.toArray(new LibraryItem[itemList.size()]));
                }
                break;
            case SongLibraryEvent.PLAYLIST_SAVED:
                handlePlaylistSave();
                // Auto-start runs only while the flag is set and the playlist holds at least one
                // song; autoStartBroadcast clears the flag, so later saves only refresh the panel.
                if (bctrl.isAutoStartBroadcast() && !bctrl.getPlaylist().getSongs().isEmpty()) {
                    autoStartBroadcast();
                }
                break;
            case SongLibraryEvent.SONG_SAVED:
                Log.d("broadcast", "soundcloud save callback passes through here");
                LibraryItem item = e.getSelectedItem();
                if (item != null && item instanceof SongItem) {
                    // The album row is marked using the item's hashCode, so markSongItemAsAdded
                    // must receive ids produced the same way.
                    int id = item.hashCode();
                    Log.i("broadcast", "saved sc song id " + id);
                    albumContainer.markSongItemAsAdded(id);
                }
                // Hides the progress indicator that handleSongSelection showed before saveSong.
                hideProgress();
                break;
            case SongLibraryEvent.ALBUM_SELECTED:
                handleAlbumSelection(e.getAlbum());
                break;
            case SongLibraryEvent.PLAY_SONG:
                // Playback starts at position 0, so the panel's progress is reset to 0 to match.
                bctrl.playFromUrl(this, e.getSong().getObjectId(), 0L);
                broadcastPlaylistContainer.updateViews(bctrl.getPlaylist());
                broadcastPlaylistContainer.updatePlayingProgress(0);
                break;
            default:
                break;
        }
    }

    private void displayYoutubeResults(List<LibraryItem> items) {
        // Progress is hidden even for empty results, because the search left it showing; only
        // non-empty results close the album panel and replace the list.
        hideProgress();
        if (items != null && !items.isEmpty()) {
            // hide first the current opened album if is the case
            albumContainer.hide();
            // display the result
            libraryContainer.showSearchResults(items.toArray(new LibraryItem[items.size()]));
            hideKeyboard();
        }
    }

    /**
     * Source rows trigger login, authentication or the local loader only when that source is not
     * initialised yet, so selecting a ready source does nothing here. Items of TYPE_SONG are cast
     * to SongItem.
     */
    private void handleLibrarySelection(LibraryItem sel) {
        switch (sel.getType()) {
            case LibraryItem.TYPE_SOURCE_SPOTIFY:
                if (!libraryContainer.isSourceInited(sel.getType())) {
                    SpotifyClient.startLogin(this);
                }
                break;
            case LibraryItem.TYPE_SOURCE_SOUNDCLOUD:
                if (!libraryContainer.isSourceInited(sel.getType())) {
                    SoundcloudDlManager.getInstance().authenticate(this);
                }
                break;
            case LibraryItem.TYPE_SOURCE_LOCAL:
                if (!libraryContainer.isSourceInited(sel.getType())) {
                    Log.i("broadcast", "local albums");
                    // This activity is the loader callback: onCreateLoader builds the cursor
                    // loader for this id, and onLoadFinished turns the rows into albums.
                    getLoaderManager().initLoader(LocalMusicLoader.EXTERNAL_SONGS_LOADER_ID, null, this);
                }
                break;
            case LibraryItem.TYPE_SONG:
                handleSongSelection((SongItem) sel);
                break;
            default:
                break;
        }
    }


    /**
     * Albums that already have songs open at once. An empty Spotify album fetches tracks from
     * offset 0, and those tracks are shown later by gotSpotifyObjects. Any other empty album shows
     * an error.
     */
    private void handleAlbumSelection(Album album) {
        List<SongItem> si = album.getSongItems();
        if (si != null && !si.isEmpty()) {
            hideKeyboard();
            albumContainer.displayAlbum(album);
        }
        else {
            switch (album.getSource()) {
                case LibraryItem.TYPE_SOURCE_SPOTIFY:
                    SpotifyClient.getTracks(album, album.getSourceId(), 0);
                    break;
                default:
                    Log.e("broadcast", "empty album");
                    showError(getString(R.string.empty_album));
                    break;
            }
        }
    }

    /**
     * Spotify and device songs are not saved directly; they start a matching YouTube search with
     * progress shown. Songs from other sources are saved right away and the library's song list is
     * cleared.
     */
    private void handleSongSelection(SongItem si) {
        switch (si.getSource()) {
            case SongItem.SRC_SPOTIFY:
            case SongItem.SRC_DEVICE:
                YoutubeSearchController.getInstance().searchMatchingSong(si);
                showProgress(true);
                break;
            default:
                showProgress(false);
                BroadcastController.getInstance().saveSong(si);
                libraryContainer.clearSongs();
                break;
        }
    }

    private void handlePlaylistSave() {
        // save done, update ui for song list
        Log.d("broadcast", "update ui ");
        broadcastPlaylistContainer.updateViews(BroadcastController.getInstance().getPlaylist());
    }

    /**
     * Points the panel at the first song before showing it, and clears the flag so that auto-start
     * happens once per flag setting.
     */
    private void autoStartBroadcast() {
        broadcastPlaylistContainer.setPlaylistIndex(0);
        broadcastPlaylistContainer.show();

        Log.i("broadcast", "autostart");
        BroadcastController bctrl = BroadcastController.getInstance();
        bctrl.setAutoStartBroadcast(false);
        syncIfNeeded();
    }

    private void syncIfNeeded() {
        BroadcastController bctrl = BroadcastController.getInstance();
        // Skipped while broadcasting or while a sync is already running, to avoid duplicate
        // requests. The sync UI appears only when requestSync reports that a request was sent.
        if (!bctrl.isBroadcasting() && !broadcastPlaylistContainer.isSyncInProgress()) {
            if (bctrl.requestSync()) {
                // sending sync request -> show ui feedback
                hideKeyboard();
                broadcastPlaylistContainer.showSyncProgress();
                broadcastPlaylistContainer.maximize();
            }
        }
    }

    private void handlePlay() {
        BroadcastController bctrl = BroadcastController.getInstance();
        // With a current song, play toggles play and pause; with no current song it falls back to
        // a sync request, whose SyncEvent leads to startBroadcast.
        if (bctrl.getCurrentSongId() != null) {
            // there is a current song, we can toggle play/pause
            Log.i("broadcast", "handlePlay - toggle");
            bctrl.togglePlayerState();
            broadcastPlaylistContainer.setStateIcons(bctrl.isPlaying());
        }
        else {
            syncIfNeeded();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void syncedTime(SyncEvent event) {
        // received callback for time synchronization
        Log.w("broadcast", "synced ffs " + System.currentTimeMillis());
        // The sync progress is hidden whatever the outcome; the cached offset, not the event's
        // content, decides what happens next.
        if (broadcastPlaylistContainer != null) {
            broadcastPlaylistContainer.hideSyncProgress();
        }

        String addr = BroadcastController.getInstance().getPlaylist().getNtpAddress();
        // only initiate broadcasting if time synced successfully
        if (SyncManager.getInstance().getCachedOffset(addr) != null)
            BroadcastController.getInstance().startBroadcast(this);
        else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.sync_error_title)
                    .setMessage(R.string.sync_error_message)
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updatePlaylistView(PlaylistViewEvent event) {
        BroadcastController bctrl = BroadcastController.getInstance();
        switch (event.getType()) {
            case PlaylistViewEvent.PLAY_PRESSED:
                handlePlay();
                break;
            case PlaylistViewEvent.UPDATE_SONG_PROGRESS: {
                if (broadcastPlaylistContainer != null) {
                    float progress = BroadcastController.getInstance().getSongProgressPercent();
                    // The percentage is floored to an int, so 42.7 becomes 42.
                    broadcastPlaylistContainer.updatePlayingProgress((int) Math.floor(progress));
                }
                broadcastPlaylistContainer.setStateIcons(BroadcastController.getInstance().isPlaying());
            } break;
            case PlaylistViewEvent.DOWNLOAD_PROGRESS: {
                if (broadcastPlaylistContainer != null) {
                    broadcastPlaylistContainer.updateDownloadProgress(event.getDownloadProgress());
                }
            } break;
            case PlaylistViewEvent.NEXT_PRESSED:
                // Passes true to switchToNextSong, unlike the automatic paths that are not shown
                // here.
                bctrl.switchToNextSong(true);
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadedSong(DownloadEvent event) {
        // Downloaded and cast songs are handled the same way: the progress text is hidden and the
        // id and path go to songDownloaded. A failure is only reported to the controller.
        switch (event.getType()) {
            case DownloadEvent.SONG_DOWNLOADED: {
                Log.i("selection activity", "downloaded event received");
                broadcastPlaylistContainer.setProgressTextVisibility(View.GONE);
                BroadcastController.getInstance().songDownloaded(this,
                        event.getSongId(), event.getSongPath());
            } break;
            case DownloadEvent.SONG_CASTED: {
                Log.i("selection activity", "cated event received");
                broadcastPlaylistContainer.setProgressTextVisibility(View.GONE);
                BroadcastController.getInstance().songDownloaded(this,
                        event.getSongId(), event.getSongPath());
            } break;
            case DownloadEvent.SONG_DOWNLOAD_FAILED: {
                BroadcastController.getInstance().songDownloadFailed(event.getSongId());
            } break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotSpotifyObjects(SpotifyEvent event) {
        // A null type is ignored. Playlists become a single album row; track results are shown
        // only when the selected album has songs; other types do nothing.
        Class<? extends SpotifyObject> et = event.getType();
        if (et != null) {
            if (SpotifyPlaylist.class.equals(et)) {
                List<SpotifyPlaylist> pl = event.getObjects();
                libraryContainer.addItems(new AlbumRowItem(SpotifyClient.convert(pl)));
            }
            else if (SpotifyTrack.class.equals(et)) {
                Album sa = event.getSelectedAlbum();
                if (sa != null && !sa.getSongItems().isEmpty()) {
                    albumContainer.displayAlbum(sa);
                }
            }
        }
    }

    /**
     * Maps the four loader ids to their cursor loaders; an unknown id returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Log.e("broadcast", "create loader " + id);
        CursorLoader loader = null;
        switch (id) {
            case LocalMusicLoader.EXTERNAL_SONGS_LOADER_ID:
                loader = LocalMusicLoader.getInstance().getExternalSongs(this);
                break;
            case LocalMusicLoader.INTERNAL_SONGS_LOADER_ID:
                loader = LocalMusicLoader.getInstance().getInternalSongs(this);
                break;
            case LocalMusicLoader.EXTERNAL_ALBUM_LOADER_ID:
                loader = LocalMusicLoader.getInstance().getExternalPlaylistsLoader(this);
                break;
            case LocalMusicLoader.INTERNAL_ALBUM_LOADER_ID:
                loader = LocalMusicLoader.getInstance().getInternalPlaylistsLoader(this);
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        // Handles any loader's cursor the same way. Albums are added only when there are some and
        // the local source is not yet initialised, since a loader can deliver again for the same
        // data.
        Collection<Album> albums = LocalMusicLoader.getInstance().getMusicAlbums(data);
        if (albums != null && !albums.isEmpty() &&
                !libraryContainer.isSourceInited(LibraryItem.TYPE_SOURCE_LOCAL)) {
            libraryContainer.addItems(new AlbumRowItem(albums));
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.e("broadcast", "create reset " + loader.toString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String ds = intent.getDataString();
        Log.i("sndcld", "on new intent " + ds);
        // Only a data string that contains "redirect" after its first character counts as the
        // SoundCloud auth callback; null data or a string starting with "redirect" (index 0) is
        // ignored.
        int index = ds != null ? ds.indexOf("redirect") : -1;
        if (ds != null && index > 0) {
            Log.w("sndcld", "start soundcloud auth");
            SoundcloudDlManager.getInstance().recoverAuthData(intent);
        }
    }

    /**
     * Move the playlist up when the keyboard is visible
     */
    @Override
    public void onLayoutChange(View v,
                               int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The signed change of the bottom edge is passed on as is. For example, a keyboard moving
        // the bottom from 1800 to 1100 gives -700; this only matters while the playlist panel is
        // visible, so the first layout (0 to 1800) is skipped while it is hidden.
        int dh = bottom  - oldBottom;
        if (dh != 0
                && broadcastPlaylistContainer != null
                && broadcastPlaylistContainer.isVisible()) {
            broadcastPlaylistContainer.minimize(dh);
            Log.i("broadcast", "move playlist by " + dh);
        }
    }
}
