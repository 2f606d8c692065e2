/*
 * Plays a shared DJ playlist in step with a common clock, so this device plays the current song at
 * the same position as the others. playlistChanged sets the selected playlist, and handleEvent
 * turns each DJEvent status code into a stop, a download or a start. playFromUrl works out how far
 * into the song the shared clock is, using the offset SyncManager caches for the playlist's NTP
 * address, then waits briefly and starts, or posts a PlayerEvent carrying the delay. Local files
 * play through a SuperpoweredPlayer; the YouTube path seeks the container's player instead.
 */
package fr.zaldevex.controller;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import fr.zaldevex.R;
import fr.zaldevex.container.PlaylistContainer;
import fr.zaldevex.event.DJEvent;
import fr.zaldevex.event.PlayerEvent;
import fr.zaldevex.event.PlaylistViewEvent;
import fr.zaldevex.event.StopWatchEvent;
import fr.zaldevex.event.UiEvent;
import fr.zaldevex.io.FileUtils;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.PlaylistStatus;
import fr.zaldevex.model.Song;
import fr.zaldevex.player.SuperpoweredPlayer;
import fr.zaldevex.util.Converter;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MediaPlayerController extends GenericPlayerController {

    private static MediaPlayerController instance;
    /**
     * The playlist that every event check and timing step works against. It is null until
     * playlistChanged sets it; while it is null, handleEvent ignores events and both playFromUrl
     * forms do nothing.
     */
    private Playlist selectedPlaylist;
    /**
     * Volatile, so a change made by a focus callback on one thread is seen by handleEvent on
     * another. While it is false, PLAYING events start nothing.
     */
    private volatile boolean hasAudioFocus = true;
    /**
     * Clock offset saved by the first YouTube call and read by the after-buffering call. That call
     * clears it at its end, except when it returns early because the song is already over.
     */
    private Long m_SavedOffset = null;

    private MediaPlayerController() {}

    /**
     * Lazily created shared instance; synchronized so concurrent first calls build only one.
     */
    public static synchronized MediaPlayerController getInstance() {
        if (instance == null) {
            instance = new MediaPlayerController();
        }
        return instance;
    }

    @Override
    public void onAudioFocusLost() {
        // The flag is set before stopping, so PLAYING events handled from this point on are
        // ignored until focus returns.
        hasAudioFocus = false;
        stop();
    }

    @Override
    public void onAudioFocusGained() {
        // Nothing restarts here; play resumes only when a later PLAYING event arrives.
        hasAudioFocus = true;
    }

    public void playlistChanged(Playlist playlist) {
        selectedPlaylist = playlist;
        if (playlist != null) {
            Log.i("player", "sel playlist " + playlist.getObjectId());
        }
        // Clearing the tracked id makes the next PLAYING event start its song even when the id is
        // unchanged.
        currentSongId = null;
        if (isPlaying()) {
            splayer.stop();
        }
    }

    /**
     * The branches below are exclusive and checked in order. A code that matches none of them
     * changes nothing beyond the snapshot swap; PLAYING without audio focus also falls through.
     */
    public void handleEvent(Context context, DJEvent event) {
        int code = event.getPlaylistStatusCode();
        Log.d("player", "event status " + code);
        Playlist lastUpdate = event.getLatestSnapshot();
        // Events count only when a playlist is selected and the snapshot is absent or has the same
        // id. A snapshot replaces the selection before the status is read, so every branch sees
        // its song index and start time; without one the selection stays.
        if (selectedPlaylist != null && (lastUpdate == null || selectedPlaylist.getObjectId().equals(lastUpdate.getObjectId()))) {
            if (lastUpdate != null) {
                selectedPlaylist = lastUpdate;
            }
            // OWNER_LEFT posts the DJ-left dialog, a StopWatchEvent and a request to close the
            // active playlist view, then stops playback.
            if (code == PlaylistStatus.OWNER_LEFT.getCode()) {

                EventBus bus = EventBus.getDefault();
                bus.post(createDjLeftEvent());
                bus.post(new StopWatchEvent());
                bus.post(new PlaylistViewEvent(PlaylistViewEvent.CLOSE_ACTIVE_PLAYLIST));
                stop();
            }
            else if (code == PlaylistStatus.PAUSED.getCode() ) {
                stop();
            }
            else if (code == PlaylistStatus.STOPPED.getCode()) {
                // STOPPED always stops, but it closes the view only when
                // shouldStillPlayCurrentSong returns false.
                stop();
                if (!shouldStillPlayCurrentSong()) {
                    EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.CLOSE_ACTIVE_PLAYLIST));
                }
            }
            else if (code == PlaylistStatus.RESETTING.getCode()) {
                // RESETTING clears the song id before stopping, so a later PLAYING for the same
                // song starts it again. Unlike OWNER_LEFT, it posts no StopWatchEvent.
                currentSongId = null;
                stop();
                EventBus bus = EventBus.getDefault();
                bus.post(createDjLeftEvent());
                bus.post(new PlaylistViewEvent(PlaylistViewEvent.CLOSE_ACTIVE_PLAYLIST));
            }

            else if (code == PlaylistStatus.BUFFERING.getCode()) {
                downloadCurrentSong(null);
            }
            else if (code == PlaylistStatus.PLAYING.getCode() && hasAudioFocus) {
                Song s = getCurrentSong();
                String newSongId = s.getObjectId();
                Log.d("player", "playing " + newSongId + " " + currentSongId);
                // Restarts only when no song is tracked, the song has changed, or nothing is
                // playing. For example, a PLAYING event for song a while a plays causes no
                // restart, but an event for song b stops playback and opens b at the snapshot's
                // song start.
                if (currentSongId == null || !currentSongId.equals(newSongId) || !isPlaying()) {
                    Log.d("player", "stop before new song");
                    stop();
                    // This is the three-argument local-file form, which may sleep up to about one
                    // second on the calling thread before starting.
                    playFromUrl(context, newSongId, Converter.timeDToL(selectedPlaylist.getSongStart()));
                }
                // Runs on every PLAYING event with focus, whether or not a restart happened.
                downloadNextSongIfNecessary();
            }
        }
        else {
            Log.w("player", "ignore state update due to different playlist id!");
        }
    }

    /**
     * Builds the dialog request used by both OWNER_LEFT and RESETTING; its message is the
     * error_dj_left string resource.
     */
    UiEvent createDjLeftEvent() {
        UiEvent dlgEvent = new UiEvent(UiEvent.DISPLAY_DIALOG);
        dlgEvent.setDlgMessageTextId(R.string.error_dj_left);
        return dlgEvent;
    }

    protected void downloadNextSongIfNecessary() {
        List<Song> songs = selectedPlaylist.getSongs();
        // The next song is the one after the playlist's song index. With index 2 and five songs,
        // index 3 is fetched. On the last song, index 5 equals the size and only a log line is
        // written. nextSong is updated only when the index is in range.
        int index = selectedPlaylist.getSongIndex() + 1;
        if (songs != null && index >= 0 && index < songs.size()) {
            nextSong = songs.get(index);
            DownloadManager dwm = DownloadManager.getManager(nextSong);
            Log.i("player", "check if next song needs predownloading");
            // A download starts only when a manager exists for the song, the file is not already
            // downloaded, and no download of that id is running, so repeated PLAYING events do not
            // start duplicates.
            if (dwm != null && !dwm.isSongDownloaded(nextSong) && !DownloadManager.isSongDownloading(nextSong.getObjectId())) {
                Log.i("player", "predownload next song " + nextSong.getObjectId());
                dwm.downloadSong(nextSong);
            }
        }
        else {
            Log.i("player","no next song");
        }
    }

    public void resyncAfterBuffering()
    {

    }

    /**
     * With bisYTPlayer false, this runs the same steps as the three-argument form for a local
     * file. With it true, the container's YouTube player is driven instead. The first YouTube
     * call, with bSeekAfterBuffering false, seeks and plays, then registers this controller with
     * the same arguments and the flag set to true. The flagged call seeks again using the offset
     * the first call saved. Nothing runs without a selected playlist.
     */
    @Override
    public void playFromUrl(final Context context, final String songId, final long songStart, final boolean bisYTPlayer, final PlaylistContainer  activePlaylistContainer, boolean bSeekAfterBuffering){
        if(selectedPlaylist != null){
            try {
                if (bisYTPlayer==false) {
                    File songFile = FileUtils.getSongFile(songId);
                    // The file for the id comes from FileUtils; it is played only when it is on
                    // disk and no download of that id is running.
                    if (FileUtils.isSongOnDisk(songFile)
                            && !DownloadManager.isSongDownloading(songId)) {
                        Uri uri = Uri.fromFile(songFile);
                        Log.d("playFromUrl", "url " + uri);
                        // The player is created on first use, and focus is assumed at that point.
                        // An existing player is stopped before the new file is opened.
                        if (splayer == null) {
                            hasAudioFocus = true;
                            splayer = new SuperpoweredPlayer(context, this);
                        } else {
                            splayer.stop();
                        }
                        currentSongId = songId;
                        // Without a cached offset, no shared-clock position can be worked out, so
                        // the song is not started and only an error is logged.
                        Long offset = SyncManager.getInstance().getCachedOffset(selectedPlaylist.getNtpAddress());
                        if (offset != null) {
                            long playlistTimeOffset = offset;
                            Log.i("playFromUrl", " songStart " + songStart);
                            Log.i("playFromUrl", " off " + playlistTimeOffset);
                            // Position into the song in ms on the shared clock: now minus the song
                            // start plus the offset. For example, now 100000, start 90000 and
                            // offset -200 give 9800. A start still in the future gives a negative
                            // value.
                            int startT = (int) (System.currentTimeMillis() - songStart + playlistTimeOffset);//for buffer
                            long elapsedStart = SystemClock.elapsedRealtime();
                            Log.i("playFromUrl", " startT " + startT);
                            // A 320 ms lead: the file is opened this far past the current
                            // position, and the wait below is built from the same 320, so play
                            // begins where the file was opened. With startT 9800 it opens at 10120
                            // and waits about 320 ms. With startT -1500 it opens at 320 and waits
                            // 1820 ms, before corrections.
                            int schedTime = 320;
                            // open the file where the song will be once play starts
                            splayer.openStream(songFile, Math.max(startT, 0) + schedTime);
                            //to be safe we check here if it has finished...
                            long elapsedSinceStart = System.currentTimeMillis() - Converter.timeDToL(getPlaylist().getSongStart());
                            // The check uses the local clock and the playlist's song start,
                            // without the offset. When the elapsed time is already past the
                            // duration, only a warning is logged and no play is scheduled.
                            long songDuration = Converter.timeDToL(getCurrentSong().getDuration());
                            if (elapsedSinceStart > songDuration) {
                                Log.w("playFromUrl", "song " + songId + " finished before it could be played | " + songDuration + " < " + elapsedSinceStart + " ms");
                            } else {
                                // Delay reported for this listener device by DataRetriever; it is
                                // subtracted from the wait below.
                                int devSpecificDelay = DataRetriever.getInstance().getListenerDeviceDelay();
                                int startDelay = (int) (SystemClock.elapsedRealtime() - elapsedStart);
                                lastOpenDelay = startDelay;
                                // A start still in the future adds its distance to the wait,
                                // because the file was opened at position 0 plus the lead.
                                if (startT < 0) {
                                    schedTime += -startT;
                                }
                                // Worked through with startT 9800, correction C, an open taking 15
                                // ms and a device delay of 40: the wait is 320 + C - 15 - 40.
                                schedTime += START_TIME_CORRECTION;
                                // Time already spent since elapsedStart is taken off the wait,
                                // and so is the device's own delay.
                                schedTime -= startDelay;

                                schedTime -= devSpecificDelay;
                                // Waits over one second are handed on as a PlayerEvent carrying
                                // the delay; shorter ones block this thread. The subtractions can
                                // make schedTime negative, and then play starts at once.
                                if (schedTime > 1000) {
                                    PlayerEvent event = new PlayerEvent(PlayerEvent.SCHEDULE_PLAY);
                                    event.setPlayDelay(schedTime);
                                    EventBus.getDefault().post(event);
                                    Log.w("playFromUrl", "schedule after " + schedTime);
                                } else {
                                    try {
                                        // Math.max keeps a negative wait away from Thread.sleep,
                                        // which rejects negative values. An interrupt simply ends
                                        // the wait early.
                                        Thread.sleep(Math.max(schedTime, 0));
                                    } catch (InterruptedException e) {
                                    }
                                    // lastPlayDelay records how long requestTogglePlay itself
                                    // took.
                                    elapsedStart = SystemClock.elapsedRealtime();
                                    splayer.requestTogglePlay(true);
                                    lastPlayDelay = SystemClock.elapsedRealtime() - elapsedStart;
                                    EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.UPDATE_SONG_PROGRESS));
                                }
                                Log.i("playFromUrl", "open delay " + startDelay);
                            }
                        } else {
                            Log.e("playFromUrl", "offset unavailable for " + selectedPlaylist.getObjectId());
                        }

                    }
                    else {
                            Log.w("play", "song not downloaded " + songId);
                            // A missing or still-downloading file starts a download of the current
                            // song instead of playing it.
                            downloadCurrentSong(null);

                    }
                }
                else
                {
                    // First YouTube call: the position arithmetic matches the file path, but no
                    // file is opened. The container's player is seeked and started instead.
                    if (bSeekAfterBuffering ==false) {
                        currentSongId = songId;
                        Long offset = SyncManager.getInstance().getCachedOffset(selectedPlaylist.getNtpAddress());
                        if (offset != null) {
                            long playlistTimeOffset = offset;
                            Log.i("playFromUrl", " songStart " + songStart);
                            Log.i("playFromUrl", " off " + playlistTimeOffset);
                            int startT = (int) (System.currentTimeMillis() - songStart + playlistTimeOffset);//for buffer
                            long elapsedStart = SystemClock.elapsedRealtime();

                            // Only the magnitude is used, so a start still in the future seeks
                            // forward by the same distance; startT -1500 seeks to 1500 ms.
                            int songPosition = Math.abs(startT);
                            // Used only for the log: 125300 ms gives 2 minutes and 125 - 120 = 5
                            // seconds, so the text is "2 min, 5 sec".
                            String sDisplay = String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(songPosition), TimeUnit.MILLISECONDS.toSeconds(songPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(songPosition)));

                            Log.i("playFromUrl", " startT " + startT);
                            Log.i("sDisplay", "sDisplay" + sDisplay);
                            int schedTime = 320;

                            // Without a YouTube player, nothing is seeked or registered, but the
                            // finish check and the wait below still run.
                            if (activePlaylistContainer.getYtPlayer() != null)
                                {

                                activePlaylistContainer.getYtPlayer().seekToMillis(Math.abs(startT));//if stopped
                                activePlaylistContainer.getYtPlayer().play();
                                // The registered arguments repeat this call with
                                // bSeekAfterBuffering set to true, which sends that call into the
                                // resume branch below.
                                activePlaylistContainer.registerPlayAfterBuffering(this, context, songId, songStart, bisYTPlayer, activePlaylistContainer, true);

                            }


                            //to be safe we check here if it has finished...
                            long elapsedSinceStart = System.currentTimeMillis() - Converter.timeDToL(getPlaylist().getSongStart());
                            long songDuration = Converter.timeDToL(getCurrentSong().getDuration());
                            if (elapsedSinceStart > songDuration) {
                                Log.w("playFromUrl", "song " + songId + " finished before it could be played | " + songDuration + " < " + elapsedSinceStart + " ms");
                            } else {
                                int devSpecificDelay = DataRetriever.getInstance().getListenerDeviceDelay();
                                int startDelay = (int) (SystemClock.elapsedRealtime() - elapsedStart);
                                lastOpenDelay = startDelay;
                                if (startT < 0) {
                                    schedTime += -startT;
                                }
                                schedTime += START_TIME_CORRECTION;
                                schedTime -= startDelay;

                                schedTime -= devSpecificDelay;
                                if (schedTime > 1000) {
                                    PlayerEvent event = new PlayerEvent(PlayerEvent.SCHEDULE_PLAY);
                                    event.setPlayDelay(schedTime);
                                    EventBus.getDefault().post(event);
                                    Log.w("playFromUrl", "schedule after " + schedTime);
                                } else {
                                    try {
                                        Thread.sleep(Math.max(schedTime, 0));
                                    } catch (InterruptedException e) {
                                    }
                                    // No play request is made between these two clock reads; the
                                    // YouTube player was already told to play above.
                                    elapsedStart = SystemClock.elapsedRealtime();
                                    lastPlayDelay = SystemClock.elapsedRealtime() - elapsedStart;
                                    EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.UPDATE_SONG_PROGRESS));
                                }
                                Log.i("playFromUrl", "open delay " + startDelay);
                                // The offset is saved only when the song is not yet over, for the
                                // resume call to reuse.
                                m_SavedOffset = offset;
                            }
                        } else {
                            Log.e("playFromUrl", "offset unavailable for " + selectedPlaylist.getObjectId());
                        }
                    }
                    else //start playing after buffering has restarted
                    {
                        // Resume call: it uses the offset saved by the first call instead of
                        // asking SyncManager again. The position is recomputed from the same
                        // songStart, so the seek includes the time spent buffering.
                        if(m_SavedOffset != null) {
                            long playlistTimeOffset = m_SavedOffset;
                            Log.i("playFromUrl", " songStart " + songStart);
                            Log.i("playFromUrl", " off " + playlistTimeOffset);
                            int startT = (int) (System.currentTimeMillis() - songStart + playlistTimeOffset);//for buffer
                            long elapsedStart = SystemClock.elapsedRealtime();

                            int songPosition = Math.abs(startT);
                            String sDisplay = String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(songPosition), TimeUnit.MILLISECONDS.toSeconds(songPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(songPosition)));

                            Log.i("playFromUrl", " startT " + startT);
                            Log.i("sDisplay", "sDisplay" + sDisplay);
                            int schedTime = 320;

                            if (activePlaylistContainer.getYtPlayer() != null)

                            {
                                // Seek only. Unlike the first call, there is no play request or
                                // registration here.
                                activePlaylistContainer.getYtPlayer().seekToMillis(Math.abs(startT));//if stopped

                            }


                            //to be safe we check here if it has finished...
                            long elapsedSinceStart = System.currentTimeMillis() - Converter.timeDToL(getPlaylist().getSongStart());
                            long songDuration = Converter.timeDToL(getCurrentSong().getDuration());
                            if (elapsedSinceStart > songDuration) {
                                Log.w("playFromUrl", "song " + songId + " finished before it could be played | " + songDuration + " < " + elapsedSinceStart + " ms");
                                // Returning here skips the reset at the end, so the saved offset
                                // remains for a later resume call.
                                return;
                            } else {
                                int devSpecificDelay = DataRetriever.getInstance().getListenerDeviceDelay();
                                int startDelay = (int) (SystemClock.elapsedRealtime() - elapsedStart);
                                lastOpenDelay = startDelay;
                                if (startT < 0) {
                                    schedTime += -startT;
                                }
                                schedTime += START_TIME_CORRECTION;
                                schedTime -= startDelay;

                                schedTime -= devSpecificDelay;
                                if (schedTime > 1000) {
                                    PlayerEvent event = new PlayerEvent(PlayerEvent.SCHEDULE_PLAY);
                                    event.setPlayDelay(schedTime);
                                    EventBus.getDefault().post(event);
                                    Log.w("playFromUrl", "schedule after " + schedTime);
                                } else {
                                    try {
                                        Thread.sleep(Math.max(schedTime, 0));
                                    } catch (InterruptedException e) {
                                    }
                                    elapsedStart = SystemClock.elapsedRealtime();
                                    lastPlayDelay = SystemClock.elapsedRealtime() - elapsedStart;
                                    EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.UPDATE_SONG_PROGRESS));
                                }
                                Log.i("playFromUrl", "open delay " + startDelay);
                            }
                        }
                        else
                            {
                            Log.e("playFromUrl", "offset unavailable for " + selectedPlaylist.getObjectId());

                            }
                        // Cleared after use, so a resume call without a fresh first call logs the
                        // missing offset.
                        m_SavedOffset = null;

                    }

                }// end if ytPlayer
            } // end try
            catch (Exception e) {
                // Any exception on either path is shown as a short toast with its text and its
                // trace is printed; it is not rethrown.
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Local-file path called by handleEvent. It opens the song at the shared-clock position and
     * starts it, waiting on the calling thread for up to about one second first. Nothing runs
     * without a selected playlist.
     */
    @Override
    public void playFromUrl(final Context context, final String songId, final long songStart) {
        if(selectedPlaylist != null){
            try {
                File songFile = FileUtils.getSongFile(songId);
                if (FileUtils.isSongOnDisk(songFile) && !DownloadManager.isSongDownloading(songId)) {
                    Uri uri = Uri.fromFile(songFile);
                    Log.d("playFromUrl" ,"url "+uri);
                    if(splayer == null){
                        hasAudioFocus = true;
                        splayer = new SuperpoweredPlayer(context, this);
                    }
                    else {
                        splayer.stop();
                    }
                    currentSongId = songId;
                    Long offset = SyncManager.getInstance().getCachedOffset(selectedPlaylist.getNtpAddress());
                    if (offset != null) {
                        long playlistTimeOffset = offset;
                        Log.i("playFromUrl", " songStart " + songStart);
                        Log.i("playFromUrl", " off " + playlistTimeOffset);
                        // Same arithmetic as the six-argument form: a positive value is how far
                        // the song has already played, and a negative value is how long until it
                        // begins.
                        int startT = (int) (System.currentTimeMillis() - songStart + playlistTimeOffset);//for buffer
                        long elapsedStart = SystemClock.elapsedRealtime();
                        Log.i("playFromUrl", " startT " + startT);
                        int schedTime = 320;
                            // open the file where the song will be once play starts; before its
                            // start that is schedTime in, as the wait below covers the rest
                            splayer.openStream(songFile, Math.max(startT, 0) + schedTime);

                        //to be safe we check here if it has finished...
                        long elapsedSinceStart = System.currentTimeMillis() - Converter.timeDToL(getPlaylist().getSongStart());
                        long songDuration = Converter.timeDToL(getCurrentSong().getDuration());
                        if (elapsedSinceStart > songDuration) {
                            Log.w("playFromUrl", "song " + songId + " finished before it could be played | " + songDuration + " < " + elapsedSinceStart + " ms");
                        } else {
                            int devSpecificDelay = DataRetriever.getInstance().getListenerDeviceDelay();
                            int startDelay = (int) (SystemClock.elapsedRealtime() - elapsedStart);
                            lastOpenDelay = startDelay;
                            if (startT < 0) {
                                schedTime += -startT;
                            }
                            schedTime += START_TIME_CORRECTION;
                            schedTime -= startDelay;

                            schedTime -= devSpecificDelay;
                            // Waits over one second are not slept here. Play is requested by
                            // whoever handles SCHEDULE_PLAY, using the delay carried by the event.
                            if (schedTime > 1000) {
                                PlayerEvent event = new PlayerEvent(PlayerEvent.SCHEDULE_PLAY);
                                event.setPlayDelay(schedTime);
                                EventBus.getDefault().post(event);
                                Log.w("playFromUrl", "schedule after " + schedTime);
                            } else {
                                try {
                                    Thread.sleep(Math.max(schedTime, 0));
                                } catch (InterruptedException e) {
                                }
                                elapsedStart = SystemClock.elapsedRealtime();
                                // Play is requested only after the wait, once the stream is
                                // already open at the target position.
                                splayer.requestTogglePlay(true);
                                lastPlayDelay = SystemClock.elapsedRealtime() - elapsedStart;
                                EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.UPDATE_SONG_PROGRESS));
                            }
                            Log.i("playFromUrl", "open delay " + startDelay);
                        }
                    } else {
                        Log.e("playFromUrl", "offset unavailable for " + selectedPlaylist.getObjectId());
                    }

                } else {
                    Log.w("play", "song not downloaded " + songId);
                    // Same fallback as the other form: a file that is absent or still downloading
                    // triggers a download of the current song.
                    downloadCurrentSong();
                }
            }
            catch (Exception ex) {
                // Shown as in the other form, so a failed start is not silent.
                Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the same playlist as getPlaylist, and also logs its id when one is selected.
     */
    public Playlist getSelectedPlaylist() {
        if (selectedPlaylist != null) {
            Log.d("player", "sel playlist " + selectedPlaylist.getObjectId());
        }
        return selectedPlaylist;
    }

    /**
     * The playFromUrl song-start check reads the playlist through this override, so it always sees
     * the current selection.
     */
    @Override
    public Playlist getPlaylist() {
        return selectedPlaylist;
    }

}
