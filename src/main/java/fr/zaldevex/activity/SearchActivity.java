/*
 * Shows a user-search screen that queries the backend as the user types, lists the matching users,
 * and lets the user join a listed user's live playlist in an overlay player. Search responses come
 * back through ApiController callbacks and fill the list through a UsersAdapter. Tapping a row
 * loads that user's playlists through DataRetriever. Confirming selects the first playlist in
 * MediaPlayerController, subscribes the push installation to its channel and starts a clock sync.
 * The rest of the flow runs on EventBus events handled on the main thread: a SyncEvent starts the
 * song download and the watcher service, a PlayerEvent schedules playback through the shared
 * Handler, and a DownloadEvent hands finished songs to the player. The activity registers with
 * EventBus in onCreate, and in onDestroy it unregisters, clears its Handler and releases the
 * player.
 */
package fr.zaldevex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import fr.zaldevex.ZaldevexApp;
import fr.zaldevex.R;
import fr.zaldevex.adapter.UsersAdapter;
import fr.zaldevex.container.ApiController;
import fr.zaldevex.container.PlaylistContainer;
import fr.zaldevex.controller.DataRetriever;
import fr.zaldevex.controller.MediaPlayerController;
import fr.zaldevex.controller.SyncManager;
import fr.zaldevex.event.DJEvent;
import fr.zaldevex.event.DownloadEvent;
import fr.zaldevex.event.HomeEvent;
import fr.zaldevex.event.PlayerEvent;
import fr.zaldevex.event.PlaylistViewEvent;
import fr.zaldevex.event.StopWatchEvent;
import fr.zaldevex.event.SyncEvent;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.service.DJWatcherService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pull-to-refresh reruns the current search, and a row tap offers to join the tapped user's live
 * playlist.
 */
public class SearchActivity extends BaseActivity implements  SwipeRefreshLayout.OnRefreshListener
        , AdapterView.OnItemClickListener
{

    /**
     * Log tag for messages from exceptions caught inside the search callbacks.
     */
    private static final String TAG = "ActSplash";

    private static final long SPLASH_DISPLAY_LENGTH = 1000;
    /**
     * Overlay player view laid over the search layout in onCreate. It stays hidden until a
     * playlist is joined and is set to null in onDestroy.
     */
    private PlaylistContainer activePlaylistContainer;

    public boolean loggedIn = true;

    /**
     * Main-thread Handler shared by the progress, clock and play runnables; onDestroy removes
     * every callback posted to it.
     */
    private Handler handler;
    private Playlist previousPlaylist;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int largeImageSize;
    private ListView lvUsers;
    private UsersAdapter usersAdapter;
    private EditText etSearchBar;
    private ImageView ivCross;
    private TextView tvHelp;
    private TextView butInvite;
    /**
     * Position of the last tapped row. It is also passed to the container as the playlist index
     * whenever a playlist is shown.
     */
    private int selectedPos;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_search);

        tvHelp = (TextView) findViewById(R.id.tvHelp);
        butInvite = (TextView) findViewById(R.id.butInvite);
        // The invite button stays hidden until a search returns an empty users array.
        butInvite.setVisibility(View.GONE);

        EventBus.getDefault().register(this);

        butInvite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareApp();
            }
        });

        // This holds the playlist that was selected when the activity opened. It is compared in
        // the PLAYLIST_VIEW_LAID_OUT branch to restore that playlist.
        previousPlaylist = MediaPlayerController.getInstance().getSelectedPlaylist();

        handler = new Handler();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The container's root view is added over the whole screen, MATCH_PARENT in both
        // directions, and then hidden, so the search list stays usable until a playlist is joined.
        activePlaylistContainer = new PlaylistContainer(this);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        View v = activePlaylistContainer.getRootView();
        addContentView(v, ll);
        activePlaylistContainer.hide();

        lvUsers = (ListView) findViewById(R.id.userList);
        lvUsers.setOnItemClickListener(this);

        ivCross = (ImageView) findViewById(R.id.ivCross);
        ivCross.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishes this screen and opens MainActivity. clearScreen reuses this listener
                // through performClick when no Parse user is logged in.
                finish();
                startActivity(new Intent(SearchActivity.this, MainActivity.class));
            }
        });

        if (largeImageSize == 0)
        {
        }

        etSearchBar = (EditText) findViewById(R.id.etSearchBar);


        etSearchBar.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, final int count)
            {
                // Only search once the query has more than two characters
                if (s.length() > 2)
                {

                    // A request is sent on every change once the text is longer than two
                    // characters. Only the response to the text still typed rewrites the help
                    // text and the list.
                    final String query = s.toString();
                    ApiController.searchUser(ZaldevexApp.getAppContext(), s, new FutureCallback<JsonObject>()
                    {
                        @Override
                        public void onCompleted(Exception e, JsonObject result)
                        {
                            // Example: typing "alic" then "alice" sends two requests. A late
                            // answer for "alic" no longer equals the field text, so it is dropped.
                            // A null result is ignored too.
                            if (null != result && query.equals(etSearchBar.getText().toString()))
                            {
                                try
                                {
                                    JSONObject andJson = null;

                                    try
                                    {
                                        andJson = new JSONObject(result.toString());
                                    }
                                    catch (JSONException e1)
                                    {
                                        e1.printStackTrace();
                                    }

                                    if (andJson.has("success"))
                                    {

                                        try
                                        {
                                            // The response flags success with the string "true".
                                            // Any other value leaves the help text and list
                                            // unchanged. A missing users array makes getJSONArray
                                            // throw into the JSONException catch below.
                                            if (andJson.getString("success").equals("true"))
                                            {
                                                JSONArray users = andJson.getJSONArray("users");

                                                if (null != users)
                                                {
                                                    // An empty array offers the invite: the help text
                                                    // quotes the typed query, the invite button appears
                                                    // and the list loses its adapter.
                                                    if (users.length() == 0)
                                                    {
                                                        tvHelp.setText("Sorry, \"" + s + "\" is not using Zaldevex,\n but you can invite him :)");
                                                        butInvite.setVisibility(View.VISIBLE);
                                                        lvUsers.setAdapter(null);

                                                    }
                                                    else
                                                    {
                                                        tvHelp.setText("" + s + " is in Zaldevex, go check what he is listening to");
                                                        butInvite.setVisibility(View.GONE);

                                                        // The user objects are copied in array order, and a
                                                        // new adapter replaces the old one, so the rows show
                                                        // the latest accepted response.
                                                        List<JSONObject> userList = new ArrayList<JSONObject>();

                                                        for (int i = 0; i < users.length(); i++)
                                                        {
                                                            JSONObject jsonUser = users.getJSONObject(i);
                                                            userList.add(jsonUser);
                                                        }

                                                        usersAdapter = new UsersAdapter(ZaldevexApp.getAppContext(), userList);

                                                        lvUsers.setAdapter(usersAdapter);

                                                    }
                                                }
                                            }


                                        }
                                        catch (JSONException e1)
                                        {
                                            e1.printStackTrace();
                                        }

                                    }
                                }
                                catch (Throwable t)
                                {
                                    if (null != t && null != t.getMessage())
                                        Log.e(TAG, t.getMessage());
                                }
                            }
                        }
                    });


                }
                else
                {
                    // Two characters or fewer restore the default help text and hide the invite
                    // button without sending a request; the list keeps its last rows.
                    tvHelp.setText("Find your friends, follow them\n and share live music!");
                    butInvite.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }


        });
    }

    /**
     * Sends the share URL from string resources as a plain-text ACTION_SEND, so the user can pick
     * any app that handles it.
     */
    void shareApp()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String shareUrl = getString(R.string.app_share_url);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);

        // Verify that the intent will resolve to an activity
        if (sendIntent.resolveActivity(getPackageManager()) != null)
        {
            // Without the resolve check, startActivity would throw ActivityNotFoundException on a
            // device with no app handling plain-text sharing.
            startActivity(sendIntent);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();


    }

    /**
     * Reruns the search for the current field text. The refresh spinner stops when the response
     * arrives, or at once when the text has two characters or fewer.
     */
    @Override
    public void onRefresh()
    {

        if (etSearchBar.getText().length() > 2)
        {

            // The help messages read the field text as it is when the response arrives, not the
            // text that was sent.
            ApiController.searchUser(ZaldevexApp.getAppContext(), etSearchBar.getText(), new FutureCallback<JsonObject>()
            {
                @Override
                public void onCompleted(Exception e, JsonObject result)
                {
                    try
                    {
                        // The spinner is stopped before any parsing, so it ends even for a null or
                        // unparsable response.
                        swipeRefreshLayout.setRefreshing(false);
                        if (null != result)
                        {
                            JSONObject andJson = null;
                            try
                            {
                                andJson = new JSONObject(result.toString());
                            }
                            catch (JSONException e1)
                            {
                                e1.printStackTrace();
                            }

                            if (andJson.has("success"))
                            {

                                try
                                {
                                    if (andJson.getString("success").equals("true"))
                                    {
                                        JSONArray users = andJson.getJSONArray("users");

                                        if (null != users)
                                        {
                                            if (users.length() == 0)
                                            {
                                                tvHelp.setText("Sorry, \"" + etSearchBar.getText() + "\" is not using Zaldevex,\n but you can invite him :)");
                                                butInvite.setVisibility(View.VISIBLE);
                                                lvUsers.setAdapter(null);

                                            }
                                            else
                                            {
                                                tvHelp.setText("" + etSearchBar.getText() + " is in Zaldevex, go check what he is listening to");
                                                butInvite.setVisibility(View.GONE);

                                                List<JSONObject> userList = new ArrayList<JSONObject>();
                                                for (int i = 0; i < users.length(); i++)
                                                {
                                                    userList.add(users.getJSONObject(i));
                                                }
                                                usersAdapter = new UsersAdapter(ZaldevexApp.getAppContext(), userList);
                                                lvUsers.setAdapter(usersAdapter);
                                            }
                                        }
                                    }


                                }
                                catch (JSONException e1)
                                {
                                    e1.printStackTrace();
                                }

                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        if (null != t && null != t.getMessage())
                            Log.e(TAG, t.getMessage());
                    }
                }
            });
        }
        else
        {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id)
    {
        selectedPos = position;
        // The bounds check keeps an out-of-range position from reaching getItem.
        if (null != usersAdapter && selectedPos >= 0 && selectedPos < usersAdapter.getCount())
        {

            JSONObject selectedUser = usersAdapter.getItem(selectedPos);
            try
            {
                // A ParseUser is built locally from the row's username, email and parseid fields,
                // with parseid used as the object id. A missing field makes getString throw into
                // the JSONException catch, so no dialog is shown.
                ParseUser usr = new ParseUser();
                usr.setUsername(selectedUser.getString("username"));
                usr.setEmail(selectedUser.getString("email"));
                usr.setObjectId(selectedUser.getString("parseid"));
                // Asks DataRetriever to load this user's playlists before the dialog opens. The
                // join button reads getUserPlaylists only when it is pressed.
                DataRetriever.getInstance().loadPlaylistOfParseUser(usr);
                new AlertDialog.Builder(this).setTitle("Join a live?").setMessage("Do you want to join this playlist?").setCancelable(true).setPositiveButton("join", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        List<Playlist> playlists = DataRetriever.getInstance().getUserPlaylists();
                        if (playlists != null)
                        {
                            // The list holds the tapped user's live playlists, newest first, and the
                            // first one is joined. The list is read when "join" is pressed, not when
                            // the row was tapped, so a null or empty list gets the "not live" toast.
                            if ( playlists.size() > 0)
                            {
                                Playlist p = playlists.get(0);
                                // The StopWatchEvent goes out before playlistChanged makes p the
                                // selected playlist. Later handlers such as syncedTime and
                                // updatePlaylistView read that playlist back from
                                // MediaPlayerController.
                                EventBus.getDefault().post(new StopWatchEvent());
                                MediaPlayerController.getInstance().playlistChanged(p);
                                updateInstallation(p);
                                computeOffset(p, false, -1);
                                Log.i("playlist", "display " + p.getObjectId());
                                // These steps repeat selectPlaylist after its installation and
                                // sync calls; the tapped row position doubles as the playlist
                                // index.
                                int index = selectedPos;
                                Log.d("selected playlist", "index " + index);
                                activePlaylistContainer.setPlaylistIndex(index);
                                activePlaylistContainer.show();
                                activePlaylistContainer.maximize();
                                activePlaylistContainer.updateViews(p);

                            }
                            else
                            {
                                Toast.makeText(ZaldevexApp.getAppContext(), "Sorry, this user is not live anymore", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(ZaldevexApp.getAppContext(), "Sorry, this user is not live anymore", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }


    /**
     * Sets the channels key to a one-element array holding only this playlist's channel name, then
     * saves in the background. The save result is only logged, success or failure.
     */
    protected void updateInstallation(Playlist p)
    {
        // Subscribe this installation to the playlist's push channel
        ParseInstallation instal = ParseInstallation.getCurrentInstallation();
        JSONArray ch = new JSONArray();
        ch.put(p.getChannelName());
        instal.put("channels", ch);
        instal.saveInBackground(new SaveCallback()
        {
            @Override
            public void done(ParseException e)
            {
                if (e == null)
                {
                    Log.i("main", "saved installation after selecting playlist");
                } else
                {
                    Log.e("main", "failed saving installation " + e.toString());
                }
            }

        });
    }



    /**
     * Main MVC place for DJEvent processing.
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void playlistUpdated(DJEvent event)
    {
        event.getPlaylistStatusCode();

        // The newest snapshot redraws the overlay before the controller handles the event.
        // clearScreen then leaves the screen if no Parse user is logged in.
        Playlist p = event.getLatestSnapshot();

        activePlaylistContainer.updateViews(p);
        MediaPlayerController.getInstance().handleEvent(this, event);
        clearScreen();


    }

    /**
     * Picks the sync call by samples. A positive count, such as 3 from RESYNC_BEFORE_NEW_SONG,
     * calls sync(addr, 3) and does not use ignoreCache. A count of -1 from a join calls sync(addr,
     * false), and RESYNC_PL calls sync(addr, true). A null playlist only shows a toast asking the
     * user to select one.
     */
    protected void computeOffset(Playlist selectedPlaylist, boolean ignoreCache, int samples)
    {
        if (selectedPlaylist != null)
        {
            activePlaylistContainer.showSyncProgress();
            String addr = selectedPlaylist.getNtpAddress();
            if (addr != null)
            {
                if (samples > 0)
                {
                    SyncManager.getInstance().sync(addr, samples);
                } else
                    SyncManager.getInstance().sync(addr, ignoreCache);
            } else
            {
                Log.e("sync", "bad server address for " + selectedPlaylist.getObjectId());
            }
        } else
        {
            Toast.makeText(this, R.string.select_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Main MVC place for PlaylistViewEvent processing.
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updatePlaylistView(PlaylistViewEvent event)
    {
        switch (event.getType())
        {
            case PlaylistViewEvent.RESYNC_PL:
                computeOffset(MediaPlayerController.getInstance().getSelectedPlaylist(), true, -1);
                break;
            case PlaylistViewEvent.PLAY_PRESSED:
                Playlist selectedPlaylist = MediaPlayerController.getInstance().getSelectedPlaylist();
                // Play starts the watcher service for the selected playlist; nothing happens if
                // none is selected.
                if (selectedPlaylist != null)
                {
                    startWatchingPlaylist(selectedPlaylist);
                }
                break;
            case PlaylistViewEvent.UPDATE_SONG_PROGRESS:
                // Starts the once-a-second loop in displaySongProgress, which stops posting itself
                // when playback stops.
                handler.post(displaySongProgress);
                activePlaylistContainer.setStateIcons(true);
                break;
            case PlaylistViewEvent.CLOSE_ACTIVE_PLAYLIST:
                closeActivePlaylist();
                break;
            case PlaylistViewEvent.PLAYLIST_VIEW_LAID_OUT:
                Playlist p = MediaPlayerController.getInstance().getSelectedPlaylist();
                // Restores the playlist only when the overlay is hidden and the player still holds
                // the same playlist it held when the screen opened. selectPlaylist then shows the
                // overlay full size, and minimize(0) shrinks it at once.
                if (activePlaylistContainer != null && !activePlaylistContainer.isVisible()
                        && previousPlaylist != null &&
                        p != null && previousPlaylist.equals(p))
                {
                    selectPlaylist(p);
                    activePlaylistContainer.minimize(0);
                }
                break;
            case PlaylistViewEvent.DOWNLOAD_PROGRESS:
                if (activePlaylistContainer != null)
                {
                    activePlaylistContainer.updateDownloadProgress(event.getDownloadProgress());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Subscribes the push channel and starts a cached-allowed sync, then shows and maximizes the
     * overlay for the given playlist at the tapped row's index.
     */
    void selectPlaylist(Playlist selectedPlaylist)
    {
        updateInstallation(selectedPlaylist);
        computeOffset(selectedPlaylist, false, -1);
        int index = selectedPos;
        Log.d("selected playlist", "index " + index);
        activePlaylistContainer.setPlaylistIndex(index);
        activePlaylistContainer.show();
        activePlaylistContainer.maximize();
        activePlaylistContainer.updateViews(selectedPlaylist);
    }

    protected void startWatchingPlaylist(Playlist selectedPlaylist)
    {
        // The watcher service gets the playlist's object id as the playlistId extra; onDestroy
        // stops it.
        Intent intent = new Intent(this, DJWatcherService.class);
        intent.putExtra("playlistId", selectedPlaylist.getObjectId());
        startService(intent);
    }

    /**
     * Hides the overlay and clears the player's selection by passing null. Then clearScreen runs,
     * which leaves the screen if the user is logged out.
     */
    void closeActivePlaylist()
    {
        activePlaylistContainer.hide();
        MediaPlayerController.getInstance().playlistChanged(null);
        clearScreen();
    }

    private void clearScreen()
    {
        // With no logged-in Parse user, the cross button's listener runs, which finishes this
        // screen and opens MainActivity.
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
        {
            ivCross.performClick();
        }
    }

    /**
     * Main MVC place for SyncEvent processing.
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void syncedTime(SyncEvent event)
    {
        // The sync spinner is hidden first, whatever the sync outcome. Success is judged by a
        // cached offset for the selected playlist's NTP address. With an offset, the progress text
        // shows, the current song downloads into the overlay and the watcher service starts.
        // Without one, an error dialog appears.
        if (activePlaylistContainer != null)
        {
            activePlaylistContainer.hideSyncProgress();
        }
        Playlist selectedPlaylist = MediaPlayerController.getInstance().getSelectedPlaylist();
        if (selectedPlaylist != null)
        {
            Long offset = SyncManager.getInstance().getCachedOffset(selectedPlaylist.getNtpAddress());
            if (offset != null)
            {
                activePlaylistContainer.setProgressTextVisibility(View.VISIBLE);
                MediaPlayerController.getInstance().downloadCurrentSong(activePlaylistContainer);
                startWatchingPlaylist(selectedPlaylist);
            }
            else
            {
                new AlertDialog.Builder(this).setTitle(R.string.sync_error_title).setMessage(R.string.sync_error_message).setCancelable(true).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        }
        else
        {
            Log.e("synced time", "no playlist selected!");
        }
    }


    /**
     * Main MVC place for HomeEvent processing.
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void homeEvent(HomeEvent event)
    {
        switch (event.getType())
        {
            case HomeEvent.OFFSET_COLORS:
                Playlist selectedPlaylist = MediaPlayerController.getInstance().getSelectedPlaylist();
                if (selectedPlaylist != null)
                {
                    // The clock loop starts only when an offset is cached for the selected
                    // playlist's address. NtpTimeRunnable then redraws the clock with that fixed
                    // offset.
                    Long offset = SyncManager.getInstance().getCachedOffset(selectedPlaylist.getNtpAddress());
                    if (offset != null)
                    {
                        handler.post(new NtpTimeRunnable(offset));
                    }
                }
                break;
        }
    }

    /**
     * Redraws the playing progress every 1000 ms while the player is playing, floored to a whole
     * percent (for example, 42.7 becomes 42). Once isPlaying is false it stops posting itself. A
     * null container skips the redraw but keeps the loop going.
     */
    Runnable displaySongProgress = new Runnable()
    {
        @Override
        public void run()
        {
            if (MediaPlayerController.getInstance().isPlaying())
            {
                if (activePlaylistContainer != null)
                {
                    float progress = MediaPlayerController.getInstance().getSongProgressPercent();
                    activePlaylistContainer.updatePlayingProgress((int) Math.floor(progress));
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Redraws the NTP clock every 10 ms with the offset captured when it was created, and stops
     * posting itself as soon as the overlay is minimized.
     */
    class NtpTimeRunnable implements Runnable
    {
        long offset;

        public NtpTimeRunnable(long offset)
        {
            super();
            this.offset = offset;
        }

        @Override
        public void run()
        {
            if (!activePlaylistContainer.isMinimized())
            {
                activePlaylistContainer.displayNtpTime(offset);
                handler.postDelayed(this, 10);
            }
        }
    }

    /**
     * Posted by SCHEDULE_PLAY so that playCurrent runs after the event's delay. onDestroy removes
     * it if it is still pending.
     */
    Runnable playRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            MediaPlayerController.getInstance().playCurrent();
        }
    };

    /**
     * Main MVC place for PlayerEvent processing.
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void schedulePlay(PlayerEvent event)
    {
        switch (event.getType())
        {
            case PlayerEvent.SCHEDULE_PLAY:
                // postDelayed takes the event's delay in milliseconds.
                handler.postDelayed(playRunnable, event.getPlayDelay());
                break;
            case PlayerEvent.RESYNC_BEFORE_NEW_SONG:
                // Before a new song, the clock is resynced with 3 samples.
                computeOffset(MediaPlayerController.getInstance().getSelectedPlaylist(), true, 3);
                break;
        }
    }

    /**
     * Main MVC place for DownloadEvent processing
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadedSong(DownloadEvent event)
    {
        // Both success cases hide the progress text before handing the song to the player, and a
        // cast also passes the container carried by the event. A failed download only shows an
        // error message.
        switch (event.getType())
        {
            case DownloadEvent.SONG_DOWNLOADED:
                activePlaylistContainer.setProgressTextVisibility(View.GONE);
                MediaPlayerController.getInstance().songDownloaded(this, event.getSongId(), event.getSongPath());
                break;
            case DownloadEvent.SONG_CASTED:
                activePlaylistContainer.setProgressTextVisibility(View.GONE);
                MediaPlayerController.getInstance().songCasted(this, event.getSongId(), event.getSongPath(), event.getActivePlaylistContainer());
                break;
            case DownloadEvent.SONG_DOWNLOAD_FAILED:
                showError(getString(R.string.error_song_download_failed));
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        activePlaylistContainer.hide();
        activePlaylistContainer = null;
        // The clock, progress and play runnables read the container, so none may run after this.
        handler.removeCallbacksAndMessages(null);
        // Unregistering stops further event callbacks, which would otherwise reach the nulled
        // container. The player's selection and the player itself are then released, and the
        // watcher service is stopped.
        EventBus.getDefault().unregister(this);
        MediaPlayerController.getInstance().playlistChanged(null);
        MediaPlayerController.getInstance().releasePlayer();

        stopService(new Intent( this, DJWatcherService.class));
    }
}
