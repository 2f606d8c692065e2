/*
 * Runs the current user's own playlist as a synchronized broadcast. It loads the playlist from
 * Parse and plays local song files through a SuperpoweredPlayer. It publishes the playlist's
 * status, song index and NTP-corrected start time so other devices can follow. Starting, resuming
 * and playing need a clock offset cached by SyncManager for the playlist's NTP address, which
 * requestSync obtains. A single-thread scheduler runs a monitor every 500 ms that stops a finished
 * song, advances to the next one and periodically refreshes the pulse, while play, pause and
 * resume save the playlist in the background and send a push to its channel.
 */
package fr.zaldevex.controller;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import fr.zaldevex.R;
import fr.zaldevex.container.PlaylistContainer;
import fr.zaldevex.event.PlaylistViewEvent;
import fr.zaldevex.event.SongLibraryEvent;
import fr.zaldevex.event.SyncEvent;
import fr.zaldevex.event.UiEvent;
import fr.zaldevex.io.FileUtils;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.PlaylistStatus;
import fr.zaldevex.model.PushData;
import fr.zaldevex.model.Song;
import fr.zaldevex.model.SongItem;
import fr.zaldevex.model.User;
import fr.zaldevex.net.ParseClient;
import fr.zaldevex.player.SuperpoweredPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * A process-wide singleton; its constructor already runs a blocking Parse query, so the first
 * getInstance call does network work on the calling thread.
 */
public class BroadcastController extends GenericPlayerController {

    /**
     * In seconds: SongSaveTask saves a song only when Song.getDuration is strictly below this, so
     * a 900-second song is refused and an 899.9-second one is kept.
     */
    public static final int MAX_SONG_DURATION = 900; //seconds

    private boolean autoStartBroadcast = false;

    private Playlist playlist;

    /**
     * One worker thread, so monitor runs never overlap one another.
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * Non-null exactly while the monitor is scheduled; start and stop use it so the task is never
     * scheduled twice.
     */
    private ScheduledFuture<?> monitorFuture;

    /**
     * At the 500 ms monitor period, 20 ticks refresh the pulse about every 10 seconds.
     */
    public final static int MAX_TICKS = 20;

    /**
     * Written by the monitor thread and reset there after each pulse refresh.
     */
    private volatile int ticks;

    /**
     * While true every monitor run does nothing; it is set while switching songs, while paused and
     * while waiting for a download, and cleared once playback starts or resumes.
     */
    private volatile Boolean monitorSuspended;

    /**
     * initPlaylist runs before the executor exists; the monitor is only scheduled later, by
     * startBroadcast.
     */
    private BroadcastController(){
        super();
        this.initPlaylist();
        this.executor = new ScheduledThreadPoolExecutor(1);
    }

    private static BroadcastController instance = null;

    public static synchronized BroadcastController getInstance(){
        if(null == instance) {
            instance = new BroadcastController();
        }
        return instance;
    }

    /**
     * Goes through pause, so losing focus also saves a PAUSED status and sends a PAUSE push.
     */
    @Override
    public void onAudioFocusLost() {
        this.pause();
    }

    /**
     * resume does nothing unless a player exists and is not playing.
     */
    @Override
    public void onAudioFocusGained() {
        this.resume();
    }

    public boolean isAutoStartBroadcast() {
        return this.autoStartBroadcast;
    }

    public void setAutoStartBroadcast(boolean autoStartBroadcast) {
        this.autoStartBroadcast = autoStartBroadcast;
    }

    /**
     * The first run fires immediately, then every 500 ms.
     */
    private void startMonitoringPlayer(){
        if(null == this.monitorFuture){
            this.monitorFuture = this.executor.scheduleAtFixedRate(
                    this.monitorRunnable,
                    0L,
                    500L,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    private void stopMonitoringPlayer(){
        if(null != this.monitorFuture){
            // cancel(true) also interrupts a run that is in progress.
            this.monitorFuture.cancel(true);
        }
        this.monitorFuture = null;
    }

    /**
     * Returns true only when an offset is cached, the saved index is in range and the player
     * reports playing right after playFromUrl. Example: with three songs and index 1, song 1
     * starts from its beginning; with index 3 or no cached offset it returns false without
     * touching the player. The monitor starts before playback so that the song's end is caught.
     */
    public boolean startBroadcast(Context context){
        boolean result = false;

        Long offset = SyncManager.getInstance().getCachedOffset(this.playlist.getNtpAddress());
        if(null != offset){
            int index = this.playlist.getSongIndex();
            List<Song> songs = this.playlist.getSongs();

            if(index >= 0 && index < songs.size()){
                this.startMonitoringPlayer();

                String id = songs.get(index).getObjectId();
                this.playlist.setSongIndex(index);
                this.playFromUrl(context, id, 0L);
                if (isPlaying()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Playback and the monitor stop before the playlist is emptied, so the monitor cannot switch
     * to another song. The OWNER_LEFT status set after clearPlaylist replaces the STOPPED status
     * that clearPlaylist writes, and only then is the playlist saved.
     */
    public void stopBroadcast(){
        this.stop();
        this.releasePlayer();
        this.stopMonitoringPlayer();
        this.clearPlaylist();
        this.playlist.setStatus(PlaylistStatus.OWNER_LEFT);
        this.savePlaylist();
        // With no song id, isBroadcasting now returns false.
        this.currentSongId = null;
    }

    /**
     * Takes the playlist reference from the current Parse user, then queries it by id with its
     * songs included and refreshes it in the background. plGetCallback replaces the field on
     * success. If the query throws, the user's unfetched playlist stays in place.
     */
    void initPlaylist(){
        this.monitorSuspended = false;
        User user = new User(ParseUser.getCurrentUser());
        this.playlist = user.getPlaylist();

        String pid = this.playlist.getObjectId();
        Log.w("broadcast", "playlist " + pid);
        ParseQuery<Playlist> q = new ParseQuery<Playlist>("Playlist")
                .include("songs");
        try {
            // ParseQuery.get blocks the calling thread until the server answers.
            Playlist pl = q.get(pid);
            pl.fetchInBackground(plGetCallback);
        }catch (ParseException e){
            e.printStackTrace();
        }
    }

    /**
     * On success the fetched playlist replaces the field and is cleared to stopped, no songs,
     * index 0, so each session starts empty. It gets the default NTP address if it has none. None
     * of this is saved here, and errors are ignored.
     */
    GetCallback<Playlist> plGetCallback = new GetCallback<Playlist>() {
        @Override
        public void done(Playlist playlist, ParseException e) {
            if (null == e) {
                BroadcastController.this.playlist = playlist;
                Log.w("broadcast ",
                        playlist.getObjectId() + ": " + playlist.getStatus() + " , "
                                + playlist.getSongStart() + " " + playlist.getSongIndex()
                                + " " + playlist.getNtpAddress());

                BroadcastController.this.clearPlaylist();

                String addr = playlist.getNtpAddress();
                if(null == addr || addr.isEmpty()){
                    String ntp = getNtpAddress();
                    playlist.setNtpAddress(ntp);
                }
            }
        }
    };

    /**
     * Adds the song at the end, creating a list when the playlist has none. Duplicates are not
     * checked and nothing is saved, which is why SongSaveCallback calls savePlaylist right after.
     */
    public void appendToPlaylist(Song song, boolean bErasePlaylist) {

        Log.w("broadcast", "append " + song.getObjectId());

        List<Song> broadcastSongs = this.playlist.getSongs();
        if(null == broadcastSongs){
            broadcastSongs = new ArrayList<>();
        }

        broadcastSongs.add(song);

        this.playlist.setSongs(broadcastSongs);
    }

    /**
     * Removes the first song with that id, shows an error dialog and saves. A null or empty id, or
     * one not in the list, does nothing.
     */
    public void songDownloadFailed(String songId){
        List<Song> songs = this.playlist.getSongs();

        if(null != songId && !songId.isEmpty()) {
            for(int i = 0; i < songs.size(); i++){
                Song s = songs.get(i);
                if(songId.equals(s.getObjectId())){
                    songs.remove(i);
                    UiEvent ev = new UiEvent(UiEvent.DISPLAY_DIALOG);
                    ev.setDlgMessageTextId(R.string.error_song_download_failed);
                    EventBus.getDefault().post(ev);
                    this.savePlaylist();
                    // Example: with songs A, B, C at index 1, if B fails the index becomes 0 and
                    // the switch picks index 1, now C. When i is 0 the index becomes -1, which
                    // switchToNextSong treats as out of range and restarts at 0. When the removed
                    // song was the last one, i - 1 is the new last index and the switch wraps to
                    // 0.
                    if(this.playlist.getSongIndex() == i){
                        // The following song now sits at i, so the switch starts from the one
                        // before it.
                        this.playlist.setSongIndex(songs.isEmpty() ? 0 : i - 1);
                        this.switchToNextSong(true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Success posts PLAYLIST_SAVED; a failure is only logged and not retried.
     */
    SaveCallback plSaveCallback = new SaveCallback() {
        @Override
        public void done(ParseException e) {
            if(null != e){
                Log.e("broadcast", "savePlaylist failed!");
                e.printStackTrace();
            }else {
                Log.i("broadcast", "playlist saved");
                SongLibraryEvent sle = new SongLibraryEvent(SongLibraryEvent.PLAYLIST_SAVED);
                EventBus.getDefault().post(sle);
            }
        }
    };

    /**
     * Every save also increments the pulse counter and sets the last-pulse time from the device
     * clock, not the NTP-corrected one, before saving asynchronously through plSaveCallback.
     */
    public void savePlaylist(){
        playlist.getSongs();

        playlist.incrementPulse();

        this.playlist.setLastPulse(new Date(System.currentTimeMillis()));

        this.playlist.saveInBackground(plSaveCallback);
    }

    /**
     * The duration check and save run in an AsyncTask, off the calling thread.
     */
    public void saveSong(SongItem songItem){
        new SongSaveTask().execute(songItem);
    }

    /**
     * Only the first SongItem passed to execute is handled.
     */
    class SongSaveTask extends AsyncTask<SongItem, Void, Void>{

        @Override
        protected Void doInBackground(SongItem... params) {
            SongItem item = params[0];
            Song song = item.getSong();

            // For YouTube songs, the video details are requested before the duration is read below.
            if(song.getSource() == Song.SRC_YOUTUBE){
                YoutubeSearchController.getInstance().requestVideoDetails(song);
            }

            // In seconds, compared with MAX_SONG_DURATION.
            double durationSeconds = song.getDuration();
            Log.w("save song",
                    "got length [s] : " + durationSeconds + "  - "
                            + song.getYoutubeDuration()
                            + " - " + song.getSoundCloudDuration());

            if(durationSeconds < MAX_SONG_DURATION){
                // The song is saved owned by the current Parse user.
                song.setOwner(ParseUser.getCurrentUser());
                SongSaveCallback cb = new SongSaveCallback(song);

                //associate song with selected item only for SoundCloud songs
                if(song.getSource() == Song.SRC_SOUNDCLOUD){
                    cb.setSource(item);
                }

                song.saveInBackground(cb);
            }else{
                // A song that is too long is not saved; the progress indicator is hidden and an
                // UNAVAILABLE toast is shown.
                EventBus.getDefault().post(new UiEvent(UiEvent.HIDE_PROGRESS));
                UiEvent ue = new UiEvent(UiEvent.DISPLAY_TOAST);
                ue.setErrorToastMessage("UNAVAILABLE");
                EventBus.getDefault().post(ue);
            }

            return null;
        }
    };

    /**
     * Failures are only logged and the song is not added. On success it posts SONG_SAVED, carrying
     * the SoundCloud item when one was set. It then appends the song, saves the playlist and sends
     * an ACTION_NONE push.
     */
    class SongSaveCallback implements SaveCallback {
        private SongItem sourceItem;
        private Song song;

        public SongSaveCallback(Song song) {
            this.song = song;
        }

        /**
         * Returns this so it can be chained after the constructor.
         */
        public SongSaveCallback setSource(SongItem item){
            this.sourceItem = item;
            return this;
        }

        @Override
        public void done(ParseException e) {
            if (null != e) {
                Log.e("broadcast", "saveSong failed! "+e.toString());
            } else {
                SongLibraryEvent sse = new SongLibraryEvent(SongLibraryEvent.SONG_SAVED);
                sse.setSong(this.song);
                if(null != this.sourceItem) {
                    sse.setSelectedItem(this.sourceItem);
                }
                EventBus.getDefault().post(sse);

                appendToPlaylist(song, false);
                savePlaylist();

                sendPush(PushData.ACTION_NONE);
            }
        }
    };

    /**
     * Advances by one unless the index is the last one or out of range. In that case
     * restartIfFinished chooses between wrapping to 0 and returning false with nothing changed.
     * Example: with 3 songs, index 1 becomes 2; index 2 becomes 0 with restart, or returns false
     * without it. Nothing is played here: playback is left to whoever handles PLAY_SONG. The
     * monitor stays suspended until a playFromUrl method or resume clears the flag.
     */
    public synchronized boolean switchToNextSong(boolean restartIfFinished){
        boolean changed = false;

        List<Song> songs = this.playlist.getSongs();
        if(null != songs && !songs.isEmpty()) {

            int index = this.playlist.getSongIndex();
            if (index >= 0 && index < songs.size() - 1) {
                Log.i("broadcast", "skip to next song; crtIndex=" + index);
                index++;
            }else if(restartIfFinished){
                index = 0;
            }else{
                Log.e("broadcast", "switching song didn't do anything; reached end of playlist? / index=" + index);
                return changed;
            }

            // Suspending first keeps the monitor, which sees a stopped player, from calling this
            // method again while the switch is pending.
            this.suspendMonitor();
            this.playlist.setStatus(PlaylistStatus.SWITCHING);
            this.playlist.setSongIndex(index);
            SongLibraryEvent e = new SongLibraryEvent(SongLibraryEvent.PLAY_SONG);
            e.setSong(songs.get(index));

            changed = true;

            EventBus.getDefault().post(e);




        }else{
            Log.e("broadcast", "no song to switch to!!");
        }

        return changed;
    }

    /**
     * A paused or switching broadcast counts as not broadcasting, as does a song whose time has
     * run out by shouldStillPlayCurrentSong.
     */
    public boolean isBroadcasting(){
        return null != this.playlist
               && this.playlist.getStatus() == PlaylistStatus.PLAYING.getCode()
               && null != this.currentSongId
               && this.shouldStillPlayCurrentSong();
    }

    /**
     * Unless suspended, each run counts a tick and stops the player once the current song's time
     * is over. When nothing is playing it tries the next song without wrapping, and at the end of
     * the list it marks the playlist STOPPED; otherwise it posts a progress update.
     */
    Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BroadcastController.this.monitorSuspended) {
                if (!BroadcastController.this.monitorSuspended) {
                    BroadcastController.this.ticks++;

                    boolean savePlaylist = false;

                    if (!BroadcastController.this.shouldStillPlayCurrentSong()) {
                        Log.w("monitor", "stop player - current song finished");
                        // After this stop the isPlaying check below sees a stopped player, so the
                        // next song is chosen in the same run.
                        BroadcastController.this.stop();
                    }
                    if (!BroadcastController.this.isPlaying() && null != BroadcastController.this.playlist) {
                        Log.w("monitor", "switching to next song");
                        // A successful switch also suspends the monitor, so later runs stay idle
                        // until playback starts.
                        savePlaylist = BroadcastController.this.switchToNextSong(false);
                        if (!savePlaylist) {
                            // STOPPED is only saved when this same run reaches the tick limit or a
                            // later save happens.
                            BroadcastController.this.playlist.setStatus(PlaylistStatus.STOPPED);
                            EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.UPDATE_SONG_PROGRESS));

                        }
                    } else {
                        EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.UPDATE_SONG_PROGRESS));
                    }

                    // periodically refresh the pulse so listeners see the broadcast is alive
                    if (BroadcastController.this.ticks >= MAX_TICKS) {
                        BroadcastController.this.ticks = 0;
                        BroadcastController.this.playlist.setLastPulse(new Date(System.currentTimeMillis()));
                        savePlaylist = true;
                    }

                    if (savePlaylist) {
                        BroadcastController.this.savePlaylist();
                    }
                }
            }
        }
    };

    public synchronized void togglePlayerState() {
        if (null != this.splayer) {
            if (this.isPlaying()) {
                this.pause();
            } else {
                this.resume();
            }
        }
    }

    /**
     * Even with no player this still suspends the monitor, marks the playlist PAUSED, saves it and
     * sends a PAUSE push. Suspending keeps the monitor from treating the paused player as finished
     * and skipping ahead.
     */
    public synchronized void pause() {
        if(null != splayer) {
            this.splayer.requestTogglePlay(false);
        }
        this.suspendMonitor();
        this.playlist.setStatus(PlaylistStatus.PAUSED);
        this.savePlaylist();
        this.sendPush(PushData.ACTION_PAUSE);
    }

    /**
     * Does nothing without a player or while it is playing. Example: position 30,000 ms, clock
     * 1,000,000 and offset 200 give a new song start of 970,200, so followers line up with the
     * resumed position. At or past the end it switches to the next song, wrapping to 0.
     */
    synchronized void resume() {
        if(null == splayer || this.splayer.isPlaying()){
            return;
        }

        if(null != this.splayer){
            //check if player still has data to play back
            int songPos = this.splayer.getCurrentPosition();
            if(songPos < this.splayer.getDuration()){

                long startT = System.currentTimeMillis() - songPos;
                Long offset = SyncManager.getInstance().getCachedOffset(playlist.getNtpAddress());
                // Without a cached offset the start time stays on the uncorrected device clock.
                if(null != offset){
                    startT += offset;
                }
                this.splayer.requestTogglePlay(true);

                this.unsuspendMonitor();

                this.playlist.setSongStart(startT);
                this.playlist.setStatus(PlaylistStatus.PLAYING);

                this.savePlaylist();
                this.sendPush(PushData.ACTION_RESUME);
            }else{
                this.switchToNextSong(true);
            }
        }
    }

    @Override
    public long getCurrentSongStart() {
        return 0L;
    }

    /**
     * Reads the system property zaldevex.ntp, with a fixed fallback address when it is unset;
     * plGetCallback uses it for playlists that have none.
     */
    public static String getNtpAddress(){
        return System.getProperty("zaldevex.ntp", "17.253.54.125");
    }

    /**
     * Always opens the file at position 0; songStart is not read. The song id is recorded first,
     * even if playback fails later. Any exception is printed and swallowed.
     */
    @Override
    public void playFromUrl(Context context, String songId, long songStart) {
        Log.i("broadcast", "playFromUrl " + songId);
        try{
            this.currentSongId = songId;

            File songFile = FileUtils.getSongFile(songId);

            if(FileUtils.isSongOnDisk(songFile) && !DownloadManager.isSongDownloading(songId)) {

                Uri uri = Uri.fromFile(songFile);
                Log.d("broadcast", "url " + uri);
                if (null == this.splayer) {
                    this.splayer = new SuperpoweredPlayer(context, this);
                } else {
                    splayer.stop();
                }

                Long offset = SyncManager.getInstance().getCachedOffset(playlist.getNtpAddress());
                if(null != offset) {
                    long playlistTimeOffset = offset;
                    Log.i("broadcast", " off " + playlistTimeOffset);
                    // The NTP-corrected time is taken before opening, and the time spent opening
                    // and starting is added to it afterwards.
                    long startT = System.currentTimeMillis() + playlistTimeOffset;
                    long elapsedStart = SystemClock.elapsedRealtime();

                    Log.i("broadcast", " startT "+startT);
                    this.splayer.openStream(songFile, 0);
                    lastOpenDelay = SystemClock.elapsedRealtime() - elapsedStart;
                    this.splayer.requestTogglePlay(true);
                    int devSpecificDelay = DataRetriever.getInstance().getDjDeviceDelay();
                    // Example: offset 50 and clock 10,000 give startT 10,050. If opening takes 80
                    // ms, starting 40 ms and the device delay is 20, then startDelay is 100, the
                    // song start is 10,150 and lastPlayDelay is 20.
                    int startDelay = ((int) (SystemClock.elapsedRealtime() - elapsedStart))
                        - devSpecificDelay;
                    lastPlayDelay = startDelay - lastOpenDelay;
                    this.playlist.setStatus(PlaylistStatus.PLAYING);
                    this.playlist.setSongStart(startT + startDelay);
                    this.savePlaylist();
                    this.sendPush(PushData.ACTION_PLAY);

                    // The monitor resumes only once the status and start time have been saved.
                    this.unsuspendMonitor();

                    Log.i("broadcast", "open delay " + startDelay);

                }else{
                    // Without an offset nothing plays and the monitor flag is left as it was.
                    Log.e("broadcast", "offset unavailable for " + this.playlist.getObjectId());
                }
            }else{
                Log.w("broadcast", "song not downloaded "+songId);
                // Suspended so the monitor does not skip the song while its file is missing or
                // still downloading.
                this.suspendMonitor();
                downloadCurrentSong();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Action codes used here are NONE after a song is added, PLAY on start, PAUSE and RESUME.
     */
    private void sendPush(int action){

        // The payload is built from the current playlist and sent through a cloud function to the
        // playlist's channel; the outcome is only logged by pushCallback.
        PushData data = new PushData(this.playlist);
        data.setAction(action);

        ParseClient.callSendPush(this.playlist.getChannelName(), data, pushCallback);
    }

    /**
     * Both callback overloads end in done(Throwable), which only logs.
     */
    FunctionCallback pushCallback = new FunctionCallback() {
        @Override
        public void done(Object o, ParseException e) {
            done(e);
        }

        @Override
        public void done(Object o, Throwable throwable){
            done(throwable);
        }

        public void done(Throwable t){
            if(null != t){
                Log.e("broadcast", "push send failed "+t.toString());
            }else{
                Log.i("broadcast", "sent push.");
            }
        }
    };

    /**
     * Throws when no playlist is loaded; a null or empty id returns false. Songs are matched by
     * object id.
     */
    public boolean containsSong(String id){
        if(null == playlist){
            throw new IllegalArgumentException("No playlist to broadcast!");
        }

        if(null != id && !id.isEmpty()){
            for(Song s: this.playlist.getSongs()){
                if(id.equals(s.getObjectId())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a sync and returns true only when the playlist has an NTP address and no cached
     * offset. Otherwise it posts SyncEvent "cache" at once and returns false, including when the
     * address is null.
     */
    public boolean requestSync(){
        boolean result = false;

        String addr = this.playlist.getNtpAddress();
        Long offset = SyncManager.getInstance().getCachedOffset(addr);
        if(null != addr
           && null == offset) {
            SyncManager.getInstance().sync(addr, true);
            result = true;
           }else{
            EventBus.getDefault().post(new SyncEvent("cache"));
        }

        return result;
    }

    /**
     * Unlike the three-argument form, this does not check whether the file is on disk or still
     * downloading. songStart, activePlaylistContainer and bStartAfterBuffering are not read.
     */
    @Override
    public void playFromUrl(Context context, String songId, long songStart, boolean bisYTPlayer,
                            PlaylistContainer activePlaylistContainer,
                            boolean bStartAfterBuffering) {
        Log.i("broadcast", "playFromUrl " + songId);
        try {
            this.currentSongId = songId;

            File songFile = FileUtils.getSongFile(songId);

            if(!bisYTPlayer) {
                if (null == this.splayer) {
                    this.splayer = new SuperpoweredPlayer(context, this);
                } else {
                    splayer.stop();
                }

                Long offset = SyncManager.getInstance().getCachedOffset(playlist.getNtpAddress());
                if (null != offset) {
                    long playlistTimeOffset = offset;
                    Log.i("broadcast", " off " + playlistTimeOffset);
                    long startT = System.currentTimeMillis() + playlistTimeOffset;
                    long elapsedStart = SystemClock.elapsedRealtime();

                    Log.i("broadcast", " startT " + startT);

                    this.splayer.openStream(songFile, 0);
                    lastOpenDelay = SystemClock.elapsedRealtime() - elapsedStart;
                    this.splayer.requestTogglePlay(true);
                    int devSpecificDelay = DataRetriever.getInstance().getDjDeviceDelay();
                    int startDelay = ((int) (SystemClock.elapsedRealtime() - elapsedStart))
                            - devSpecificDelay;
                    lastPlayDelay = startDelay - lastOpenDelay;
                    this.playlist.setStatus(PlaylistStatus.PLAYING);
                    this.playlist.setSongStart(startT + startDelay);
                    this.savePlaylist();
                    this.sendPush(PushData.ACTION_PLAY);

                    this.unsuspendMonitor();

                    Log.i("broadcast", "open delay " + startDelay);
                    Log.i("broadcast", "start time " + startT);

                } else {
                    Log.e("broadcast", "offset unavailable for " + this.playlist.getObjectId());
                }
            }else{

                // For the YouTube player nothing is opened here; only the start time is published.
                Long offset = SyncManager.getInstance().getCachedOffset(playlist.getNtpAddress());
                if (null != offset) {
                    long playlistTimeOffset = offset;
                    Log.i("broadcast", " off " + playlistTimeOffset);
                    long startT = System.currentTimeMillis() + playlistTimeOffset;
                    long elapsedStart = SystemClock.elapsedRealtime();

                    Log.i("broadcast", " startT " + startT);

                    // Nothing runs between the two clock reads, so startDelay is about minus the
                    // device delay. Example: a delay of 20 puts the published start 20 ms before
                    // startT.
                    lastOpenDelay = SystemClock.elapsedRealtime() - elapsedStart;
                    int devSpecificDelay = DataRetriever.getInstance().getDjDeviceDelay();
                    int startDelay = ((int) (SystemClock.elapsedRealtime() - elapsedStart))
                            - devSpecificDelay;
                    lastPlayDelay = startDelay - lastOpenDelay;
                    this.playlist.setStatus(PlaylistStatus.PLAYING);
                    this.playlist.setSongStart(startT + startDelay);
                    this.savePlaylist();
                    this.sendPush(PushData.ACTION_PLAY);

                    this.unsuspendMonitor();

                    Log.i("broadcast", "open delay " + startDelay);

                } else {
                    Log.e("broadcast", "offset unavailable for " + this.playlist.getObjectId());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Nothing is saved here; callers save when needed. The song list is replaced, not cleared in
     * place.
     */
    public void clearPlaylist(){
        Log.w("broadcast", "~~ CLEAR PLAYLIST ~~");
        if(null != playlist){
            playlist.setStatus(PlaylistStatus.STOPPED);
            playlist.put("songs", new ArrayList<Song>());
            playlist.setSongIndex(0);
        }
    }

    /**
     * The monitor sees the flag from its next run.
     */
    private void suspendMonitor(){
        synchronized (this.monitorSuspended) {
            this.monitorSuspended = true;
        }
    }

    private void unsuspendMonitor(){
        synchronized(this.monitorSuspended) {
            this.monitorSuspended = false;
        }
    }

    /**
     * Logs the list and its size, then each song id.
     */
    void printSongs(){
        List<Song> l = this.playlist.getSongs();
        Log.w("playlistSongs", l.toString() + " *"+l.size());
        for(Song song: l){
            Log.w("playlistSongs", song.getObjectId());
        }
    }

}
