/*
 * Extends the base playlist view with minimize and maximize controls, a retry that resyncs the
 * playlist, a leave button, a play/stop toggle and a colour display driven by the NTP offset. It
 * plays through MediaPlayerController and reports user actions as EventBus events
 * (PlaylistViewEvent, StopWatchEvent, HomeEvent). A YouTubePlayer is kept in a static field shared
 * by all instances; leaving the playlist clears it, and retry rewinds it when set.
 */
package fr.zaldevex.container;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.parse.ParseUser;

import fr.zaldevex.R;
import fr.zaldevex.activity.BaseActivity;
import fr.zaldevex.activity.MainActivity;
import fr.zaldevex.controller.DataRetriever;
import fr.zaldevex.controller.MediaPlayerController;
import fr.zaldevex.event.HomeEvent;
import fr.zaldevex.event.PlaylistViewEvent;
import fr.zaldevex.event.StopWatchEvent;
import fr.zaldevex.graphics.ImageLoader;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.Song;
import fr.zaldevex.model.User;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PlaylistContainer extends BasicPlaylistContainer implements View.OnLongClickListener{
    protected View minimizeButton;
    private final ImageView leavePlaylist;
    protected ImageView titlePlayButton;
    protected View retryButton, seekButton;
    protected TextView ntpTimeText, progMsText;

    /**
     * Four colours that displayNtpTime cycles through, one per quarter second of server time.
     */
    protected static int[] tColors = {0xefff0000, 0xefffff00, 0xef0000ff, 0xef00ff00};

    /**
     * The owner id of the playlist shown last, so the DJ avatar is reloaded only when the owner
     * changes.
     */
    protected String lastPlaylistOwnerId;

    //youtube player
    private YouTubePlayerFragment myYouTubePlayerFragment;
    /**
     * Static and shared by every instance; null until set elsewhere and again after leaving the
     * playlist, so each use checks it first.
     */
    public static YouTubePlayer YTPlayer = null;
    private YouTubePlayer.PlayerStateChangeListener listener;
    private YouTubePlayer.OnInitializedListener ytListener;
    /**
     * Reset to 0 whenever retry rewinds the player.
     */
    public static int lExtraOffset;

    public PlaylistContainer(BaseActivity a) {
        super(a, R.layout.view_current_playlist, R.layout.view_playlist_songs_header);

        // The NTP time text, seek button and millisecond text start hidden; a long press on the
        // NTP text posts OFFSET_COLORS.
        minimizeButton = rootView.findViewById(R.id.minimize_button);
        minimizeButton.setOnClickListener(this);
        titlePlayButton = (ImageView) rootView.findViewById(R.id.title_play_button);
        titlePlayButton.setOnClickListener(this);
        leavePlaylist = (ImageView) rootView.findViewById(R.id.leave_playlist);
        leavePlaylist.setOnClickListener(this);
        retryButton = rootView.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(this);
        ntpTimeText = (TextView) rootView.findViewById(R.id.ntp_time_text);
        ntpTimeText.setOnLongClickListener(this);
        ntpTimeText.setVisibility(View.GONE);
        seekButton = rootView.findViewById(R.id.seek_button);
        seekButton.setVisibility(View.GONE);
        progMsText = (TextView) rootView.findViewById(R.id.prog_ms_text);
        progMsText.setVisibility(View.GONE);
    }

    @Override
    protected User getUser() {
        // Uses the owner of the playlist held by MediaPlayerController, not the one passed to
        // updateViews; returns null when there is no playlist or no owner.
        User user = null;
        Playlist p = MediaPlayerController.getInstance().getPlaylist();
        if(p != null) {
            ParseUser pu = p.getOwner();
            if (pu != null) {
                user = new User(pu);
            }
        }
        return user;
    }

    @Override
    public void updateViews(Playlist p) {
        super.updateViews(p);

        Log.i("playlist", "display " + p.getObjectId());

        // look for the current user among the playlist followers
        List<ParseUser> fl = DataRetriever.getInstance().getFollowers(p.getObjectId());
        if(fl != null){
            ParseUser user = ParseUser.getCurrentUser();
            if(user != null){
                String id = user.getObjectId();
                for(ParseUser u : fl){
                    if(u.getObjectId().equals(id)){
                        break;
                    }
                }
            }
        }

        // Needs the playlist to have an owner. On the first call lastPlaylistOwnerId is null, so
        // nothing loads here; the avatar reloads only when a later playlist has a different owner
        // and djAvatarUrl and a positive largeImageSize are set.
        String crtPlOwnerId = p.getOwner().getObjectId();
        if(lastPlaylistOwnerId != null && !lastPlaylistOwnerId.equals(crtPlOwnerId)) {
            if (djAvatarUrl != null && largeImageSize > 0) {
                ImageLoader.request().load(djAvatarUrl).asBitmap().dontAnimate()
                        .override(largeImageSize, largeImageSize).centerCrop().into(djTarget);
            }
        }
        lastPlaylistOwnerId = crtPlOwnerId;

    }

    public YouTubePlayer getYtPlayer(){
        return YTPlayer;
    }

    @Override
    protected boolean playlistSongsChanged(List<Song> newSongs) {
        // Counts as changed when either list is null, the sizes differ, or any position differs by
        // equals, so a reordering counts: [a, b] against [b, a] differs at i = 0.
        boolean result = playlist == null || newSongs == null;

        if (!result) {
            List<Song> sl = playlist.getSongs();
            if(sl == null || sl.size() != newSongs.size()) {
                result = true;
            }else {
                for (int i = 0; i < sl.size(); i++) {
                    if (!sl.get(i).equals(newSongs.get(i))) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // The minimize button only minimizes, while the title play button and the title group
        // toggle between the two states.
        if(v == minimizeButton){
            if(!isMinimized()) {
                minimize(0);
            }
        }else if(v == titlePlayButton){
            if(!isMinimized()) {
                minimize(0);
            }else{
                maximize();
            }
        }else if(v == titleGroup){
            if(!isMinimized()) {
                minimize(0);
            }else{
                maximize();
            }
        }else if(v == retryButton){
            // Retry rewinds the player to 0 and clears its offset, stops playback, then shows sync
            // progress and asks for a resync.
            if(YTPlayer != null){
                YTPlayer.pause();
                YTPlayer.seekToMillis(0);
                lExtraOffset = 0;
            }
            stopPlaying();
            showSyncProgress();
            EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.RESYNC_PL));
        }else if(v == leavePlaylist) {
            // Leaving cues an empty video, drops the static player and stops playback. It then
            // unregisters from the bus before finishing the activity and opening MainActivity in a
            // new task.
            if(YTPlayer != null){
                YTPlayer.cueVideo("");
                YTPlayer.pause();
                YTPlayer = null;
            }
            EventBus.getDefault().post(new StopWatchEvent());
            MediaPlayerController.getInstance().stop();
            stopPlaying();
            EventBus.getDefault().unregister(this);
            activity.finish();
            Intent i = new Intent(activity, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            activity.startActivity(i);
        }else if(v == statusImage){
            togglePlayerState();
        }
    }

    void togglePlayerState(){
        // Decided by MediaPlayerController.isPlaying. When nothing plays, the stop icon is set as
        // soon as PLAY_PRESSED is posted, before playback has begun.
        MediaPlayerController mpCtrl = MediaPlayerController.getInstance();

        if(mpCtrl.isPlaying()) {
            stopPlaying();
            setStateIcons(false);
        }
        else {
            EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.PLAY_PRESSED));
            setStateIcons(true);
        }
    }

    public void setStateIcons(boolean playing){
        if(playing) {
            statusImage.setImageResource(R.drawable.icon_stop);
        }else {
            statusImage.setImageResource(R.drawable.icon_login_play);
        }
    }

    //stops music and countdown
    void stopPlaying(){
        // Posts StopWatchEvent before stopping the controller.
        EventBus.getDefault().post(new StopWatchEvent());

        MediaPlayerController.getInstance().stop();
    }

    @Override
    public void updatePlayingProgress(int progress){
        progressBar.setProgress(progress);
        // Shows the controller's raw song progress as text next to the progress bar.
        progMsText.setText("" + MediaPlayerController.getInstance().getSongProgress());
    }

    @Override
    public void setProgressTextVisibility(int visibility){
        progressText.setVisibility(visibility);
    }

    @Override
    public void minimize(int minimizationKeyboardOffset) {
        // The minimize button is shown only while maximized and the title play button only while
        // minimized.
        super.minimize(minimizationKeyboardOffset);
        minimizeButton.setVisibility(View.GONE);
        titlePlayButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void maximize() {
        super.maximize();
        minimizeButton.setVisibility(View.VISIBLE);
        titlePlayButton.setVisibility(View.GONE);
    }

    public void displayNtpTime(long offset){
        // Server time is the local clock plus offset. The millisecond within the second, divided
        // by 250 and taken modulo the colour count, picks the colour: 1234567 gives 567, then 2,
        // so tColors[2].
        long serverT = System.currentTimeMillis() + offset;
        Log.d("ntp debug", "t=" + serverT);

        int index = (int)(serverT % 1000) / 250 % tColors.length;

        infoGroup.setBackgroundColor(tColors[index]);
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the NTP text consumes a long press; other views return false.
        boolean r = false;
        if(v == ntpTimeText){
            EventBus.getDefault().post(new HomeEvent(HomeEvent.OFFSET_COLORS));
            r = true;
        }
        return r;
    }
}
