/*
 * Builds and drives one playlist panel: it inflates a layout, finds its views, and fills a song
 * list, a title strip and a large cover image from a Playlist. updateViews refreshes the adapter
 * and the current-song text, then has the image loader deliver the cover into this object, whose
 * onResourceReady fills the large and title images. The DJ avatar arrives through djTarget once a
 * layout pass has measured the image sizes. onGlobalLayout derives largeImageSize and
 * titleImageSize from the root width, so covers requested before the first layout fall back to the
 * launcher icon at original size. The panel slides down to its title strip with minimize and back
 * with maximize, either from a vertical fling on the title group or from clicks handled by
 * subclasses, since onClick is not defined here.
 */
package fr.zaldevex.container;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.parse.ParseUser;

import fr.zaldevex.R;
import fr.zaldevex.activity.BaseActivity;
import fr.zaldevex.adapter.SongsAdapter;
import fr.zaldevex.controller.DataRetriever;
import fr.zaldevex.controller.MediaPlayerController;
import fr.zaldevex.event.PlaylistViewEvent;
import fr.zaldevex.graphics.BitmapTools;
import fr.zaldevex.graphics.ImageLoader;
import fr.zaldevex.graphics.PlaylistColors;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.Song;
import fr.zaldevex.model.User;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as its own image-load target for the song cover, and listens for clicks, layout passes
 * and touches on its views.
 */
public abstract class BasicPlaylistContainer extends SimpleTarget<Bitmap>
        implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener {
    /**
     * Duration in milliseconds of the minimize and maximize translations.
     */
    public static final int ANIM_DELAY = 150;
    protected View rootView;
    protected ListView songsList;
    public View titleGroup;
    protected ImageView titleImage;
    protected ViewGroup infoGroup;
    protected CircularProgressBar progressBar;
    protected ImageView largeImage;
    protected ImageView statusImage;
    protected TextView progressText;
    protected View syncProgressView;
    protected TextView songText, artistText;
    /**
     * Left margin in pixels before each listener avatar, read once in the constructor.
     */
    protected int listenerViewMargin;
    protected BaseActivity activity;
    /**
     * The three sizes stay 0 until the first onGlobalLayout; image requests check for a value
     * above 0 to know whether layout has happened.
     */
    protected int playlistIndex, minimizationTranslationY, titleImageSize, largeImageSize;
    protected GestureDetector gestureDetector;
    private String djUserName;
    protected String djName, djAvatarUrl, djFollowersStr;
    protected Bitmap djBmp, trackBmp;
    protected SongsAdapter adapter;
    protected Playlist playlist;
    protected Song currentSong;
    private final ParseUser user;
    /**
     * Used by displayTitleInfo to alternate the title image between the DJ avatar and the track
     * cover.
     */
    protected long lastTitleInfoSwitchTime;
    protected boolean displayingDjInfo;
    // Sync if necessary
    private long startBufferingTime = 0;
    private boolean bSyncNeeded = false, bRestartNeeded = false, bAlreadySynced = true;
    private boolean bPingLaunched = false;
    private boolean mbIsYTPlayer = false;
    private MediaPlayerController mMediaPlayerController;
    private String mSongId;
    private long mSongStart;
    private Context mContext;
    private PlaylistContainer mActivePlaylistContainer;
    private boolean mbPlayAfterBuffering;

    /**
     * containerResId is inflated with no parent, so rootView only gets layout params from whatever
     * view it is later added to.
     */
    public BasicPlaylistContainer(BaseActivity activity, int containerResId, int songsHeaderResId) {
        this.activity = activity;
        user = ParseUser.getCurrentUser();
        rootView = View.inflate(activity, containerResId, null);
        rootView.setOnClickListener(this);
        // The listener is never removed, so onGlobalLayout runs on every layout pass and
        // recomputes the sizes each time.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        songsList = (ListView) rootView.findViewById(R.id.songs_list);
        gestureDetector = new GestureDetector(activity, new GestureListener());
        View header = View.inflate(activity, songsHeaderResId, null);
        // The header goes in before initAdapter sets any adapter, which older ListView versions
        // require.
        songsList.addHeaderView(header);

        titleGroup = rootView.findViewById(R.id.title_group);
        // The title group gets both a touch and a click listener; onTouch returns false, so a tap
        // still reaches onClick after the gesture detector sees it.
        titleGroup.setOnTouchListener(this);
        titleGroup.setOnClickListener(this);
        titleImage = (ImageView) rootView.findViewById(R.id.song_image);
        infoGroup = (ViewGroup) rootView.findViewById(R.id.info_group);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progress_bar);
        largeImage = (ImageView) rootView.findViewById(R.id.song_large_image);
        statusImage = (ImageView) rootView.findViewById(R.id.status_image);
        statusImage.setOnClickListener(this);
        progressText = (TextView) rootView.findViewById(R.id.progress_text);
        syncProgressView = rootView.findViewById(R.id.sync_progress_group);
        syncProgressView.setOnClickListener(this);
        songText = (TextView) rootView.findViewById(R.id.current_song_text);
        artistText = (TextView) rootView.findViewById(R.id.artist_text);

        Resources res = activity.getResources();
        listenerViewMargin = res.getDimensionPixelSize(R.dimen.padding_small);
    }

    public void setPlaylistIndex(final int index) {
        playlistIndex = index;
    }

    /**
     * getUser may return null, in which case the DJ fields keep their previous values.
     */
    void initUserDetails() {
        Log.i("playlist cont", "init user details start");
        User user = getUser();
        if (user != null) {
            // user.getParseUser() must not be null here.
            djUserName = user.getParseUser().getUsername();
            djName = user.getName();
            // Falls back to the display name when the name is null or empty.
            if (djName == null || djName.isEmpty()) {
                djName = user.getDisplayName();
            }
            djAvatarUrl = user.getAvatarUrl(false);
            // Cleared so that the next layout pass loads this DJ's avatar.
            djBmp = null;
            displayingDjInfo = false;
            Log.i("playlist cont", "inited user details " + djName + " - " + djAvatarUrl);
        }
    }

    /**
     * updatedPlaylist must not be null, because its id is read first. playlist is assigned only at
     * the end, so both change checks compare against the previous playlist. The very same object
     * counts as changed songs, since its song list may have grown in place.
     */
    public void updateViews(final Playlist updatedPlaylist) {
        Log.i("playlist", "display " + updatedPlaylist.getObjectId());
        final List<Song> songs = updatedPlaylist.getSongs();
        int index = updatedPlaylist.getSongIndex();
        // True when there was no previous playlist or Playlist.equals reports a different one.
        boolean playlistChanged = playlist == null || (updatedPlaylist != null && !playlist.equals(updatedPlaylist));
        if (playlistChanged) {
            Log.i("playlist cont", "playlist changed");
            initUserDetails();
        }
        if (songs != null) {
            // The adapter is refilled on a new playlist, on the same object passed again, or when
            // the songs differ position by position.
            if (playlistChanged || playlist == updatedPlaylist || playlistSongsChanged(songs)) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.addAll(songs);
                } else {
                    // Gives the adapter its own copy of the list, so clearing the adapter later
                    // leaves the playlist's list untouched.
                    initAdapter(new ArrayList<Song>(songs));
                }
            }
            // An index outside the list, such as -1 or songs.size(), skips the selection, text and
            // cover update, and the previous currentSong stays in place.
            if (index >= 0 && index < songs.size() && adapter != null) {
                adapter.setSelectedIndex(index);
                currentSong = songs.get(index);
                String songName = currentSong.getSongName(), artistName = currentSong.getArtistName();
                songText.setText(songName);
                artistText.setText(artistName);
                String url = null;
                // Only SoundCloud and YouTube songs give a cover url; any other source gets the
                // launcher icon.
                switch (currentSong.getSource()) {
                    case Song.SRC_SOUNDCLOUD:
                        url = currentSong.getSoundCloudArt();
                        break;
                    case Song.SRC_YOUTUBE:
                        url = currentSong.getYoutubeThumbMedRes();
                        break;
                    default:
                        break;
                }
                // The real cover loads only once layout has measured largeImageSize; the square
                // override with centerCrop fills it, and the result arrives in onResourceReady
                // below.
                if (url != null && largeImageSize > 0) {
                    ImageLoader.request().load(url).asBitmap().
                            dontAnimate().override(largeImageSize, largeImageSize).centerCrop().into(BasicPlaylistContainer.this);
                } else {
                    // Before the first layout the launcher icon loads at its original size.
                    int size = largeImageSize > 0 ? largeImageSize : Target.SIZE_ORIGINAL;
                    ImageLoader.request().load(R.mipmap.ic_launcher).asBitmap().
                            dontAnimate().override(size, size).centerCrop().into(BasicPlaylistContainer.this);
                }
            }
        } else {
            // A null song list empties the adapter but keeps currentSong and the song texts.
            if (adapter != null) {
                adapter.clear();
            }
        }
        // Assigned only after the checks above, so they compare the new playlist against the old
        // one.
        playlist = updatedPlaylist;
        displayTitleInfo();
    }

    /**
     * After the DJ avatar has been shown for more than 5000 ms, the next call picks trackBmp and
     * clears the flag; any other call sets the flag and keeps djBmp. The timestamp resets on every
     * call, so 5000 ms counts from the last call. For example, DJ at t=0 and a call at t=6000
     * gives the track; a call at t=6100 gives the DJ again. A null bitmap leaves the image as it
     * was.
     */
    public void displayTitleInfo() {
        String djName = this.djName, djFollowersStr = this.djFollowersStr;
        Bitmap bmp = djBmp;
        if (displayingDjInfo && System.currentTimeMillis() > lastTitleInfoSwitchTime + 5000) {
            displayingDjInfo = false;
            String songName = null, artistName = null;
            if (currentSong != null) {
                songName = currentSong.getSongName();
                artistName = currentSong.getArtistName();
            }
            bmp = trackBmp;
        } else {
            displayingDjInfo = true;
        }
        titleImage.requestLayout();
        if (bmp != null) {
            titleImage.setImageBitmap(bmp);
            titleImage.invalidate();
            titleImage.requestLayout();
        }
        lastTitleInfoSwitchTime = System.currentTimeMillis();
    }

    /**
     * Compares the lists in order with Song.equals; a missing playlist or a null list on either
     * side counts as changed. For example, [a, b] against [b, a] returns true at i=0.
     */
    protected boolean playlistSongsChanged(List<Song> newSongs) {
        if (playlist == null || newSongs == null) {
            return true;
        }
        List<Song> currentSongs = playlist.getSongs();
        if (currentSongs == null || currentSongs.size() != newSongs.size()) {
            return true;
        }
        for (int i = 0; i < currentSongs.size(); ++i) {
            Song cSong = currentSongs.get(i), nSong = newSongs.get(i);
            if (!cSong.equals(nSong)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing without a playlist or when the retriever returns null. The text holds the
     * follower count, and the listeners row shows one avatar per follower.
     */
    public void displayFollowers() {
        if (playlist != null) {
            // Followers are looked up by the playlist's object id.
            List<ParseUser> followers = DataRetriever.getInstance().getFollowers(playlist.getObjectId());
            if (followers != null) {
                // The formatted follower count is stored in djFollowersStr.
                djFollowersStr = String.format(activity.getString(R.string.followers), followers.size());
                ((ViewGroup) rootView.findViewById(R.id.listeners_group)).removeAllViews();
                for (ParseUser parseUser : followers) {
                    String url = new User(parseUser).getAvatarUrl(true);
                    addListenerView(url);
                }
            }
        }
    }

    /**
     * A null url loads the launcher icon. Both paths crop to a circle without a ring at
     * titleImageSize, or at the image's own size before the first layout. The view joins the
     * listeners row.
     */
    public void addListenerView(String url) {
        final ImageView listenerView = new ImageView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each avatar gets the same left margin, spacing them along the row.
        layoutParams.leftMargin = listenerViewMargin;
        listenerView.setLayoutParams(layoutParams);
        ((ViewGroup) rootView.findViewById(R.id.listeners_group)).addView(listenerView);
        int size = titleImageSize > 0 ? titleImageSize : Target.SIZE_ORIGINAL;
        if (url != null) {
            ImageLoader.request().load(url).asBitmap().
                    dontAnimate().override(size, size).centerCrop().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    listenerView.setImageBitmap(BitmapTools.getCroppedBitmapWithoutRing(resource, 1.f));
                }
            });
        } else {
            ImageLoader.request().load(R.mipmap.ic_launcher).asBitmap().
                    dontAnimate().override(size, size).centerCrop().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    listenerView.setImageBitmap(BitmapTools.getCroppedBitmapWithoutRing(resource, 1.f));
                }
            });
        }
    }

    /**
     * titleImageSize is still 0 if this runs before the first layout pass.
     */
    protected void initAdapter(List<Song> songs) {
        adapter = new SongsAdapter(activity, songs, titleImageSize);
        songsList.setAdapter(adapter);
    }

    @Override
    public void onGlobalLayout() {
        // The event is posted only while largeImageSize is still 0, which is normally the first
        // pass only; a root narrower than 3 pixels keeps it at 0 and posts again.
        boolean needsToNotify = largeImageSize == 0;
        // Translation that leaves only the title group showing: a 1200 px root with a 150 px title
        // gives 1050.
        minimizationTranslationY = rootView.getHeight() - titleGroup.getHeight();
        // Integer math: a 1080 px width gives a large image of 360 and a title image of 360 * 2 /
        // 5 = 144.
        largeImageSize = rootView.getWidth() * 1 / 3;
        titleImageSize = largeImageSize * 2 / 5;
        Resources res = activity.getResources();
        int ringThickness = res.getDimensionPixelSize(R.dimen.line_width_medium);
        int width = titleImageSize, height = titleImageSize;
        Bitmap bmp = BitmapTools.getCircle(width, res.getColor(R.color.colorAccent), ringThickness);
        if (needsToNotify) {
            EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.PLAYLIST_VIEW_LAID_OUT));
        }
        // The avatar loads only while no DJ bitmap is held; initUserDetails clears djBmp, so a new
        // DJ's avatar loads on the next pass.
        if (djBmp == null && djAvatarUrl != null) {
            ImageLoader.request().load(djAvatarUrl).asBitmap().
                    dontAnimate().override(largeImageSize, largeImageSize).centerCrop().into(djTarget);
        }
    }

    /**
     * Crops the avatar with a ring colored for playlistIndex, keeps it as djBmp and shows it in
     * the title image at once, whatever displayingDjInfo says.
     */
    SimpleTarget<Bitmap> djTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            djBmp = BitmapTools.getCroppedBitmap(resource,
                    15, PlaylistColors.getRingColor(playlistIndex), 2.5f);
            titleImage.setImageBitmap(djBmp);
        }
    };

    /**
     * The large view gets a ringless circle, and the title image gets the ringed version, kept as
     * trackBmp for displayTitleInfo.
     */
    @Override// Song big image
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        largeImage.setImageBitmap(BitmapTools.getCroppedBitmapWithoutRing(resource, 1.f));
        trackBmp = BitmapTools.getCroppedBitmap(resource, 15, PlaylistColors.getRingColor(playlistIndex), 2.5f);
        titleImage.setImageBitmap(trackBmp);
        // The progress bar is placed over the large image using its current size and position, so
        // it depends on largeImage already being laid out.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(largeImage.getWidth(), largeImage.getHeight());
        lp.leftMargin = Math.round(largeImage.getX());
        lp.topMargin = Math.round(largeImage.getY());
        progressBar.setLayoutParams(lp);
        progressBar.requestLayout();
        Log.w("progress bar", "rect " + progressBar.getX() + " " + progressBar.getY() + " | " +
                progressBar.getWidth() + " " + progressBar.getHeight());
        titleGroup.setBackgroundColor(activity.getResources().getColor(R.color.yellow_dandelion));
    }

    /**
     * The offset is added to the layout-derived translation; before the first layout
     * minimizationTranslationY is 0, so only the offset applies.
     */
    public void minimize(int minimizationKeyboardOffset) {
        rootView.animate().translationY(minimizationTranslationY + minimizationKeyboardOffset).setDuration(ANIM_DELAY).start();
    }

    public void maximize() {
        rootView.animate().translationY(0).setDuration(ANIM_DELAY).start();
    }

    /**
     * Any non-zero translation counts, so the panel reports minimized as soon as a minimize
     * animation starts moving it.
     */
    public boolean isMinimized() {
        return rootView.getTranslationY() != 0;
    }

    public void updatePlayingProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void updateDownloadProgress(int progress) {
        progressText.setVisibility(View.VISIBLE);
        // Pads to three digits: 7 shows as "  7 %".
        progressText.setText(String.format("%3d %%", progress));
    }

    public void hideSyncProgress() {
        // INVISIBLE keeps the view's space in the layout, and isSyncInProgress then reports false.
        syncProgressView.setVisibility(View.INVISIBLE);
    }

    public void showSyncProgress() {
        syncProgressView.setVisibility(View.VISIBLE);
        ImageView progressImage = (ImageView) rootView.findViewById(R.id.progress_image);
        progressImage.setImageResource(R.drawable.icon_syncing);
        // Spins the image about its center once every 1000 ms, indefinitely; each call starts a
        // new animation on the same image.
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        progressImage.startAnimation(anim);
    }

    public boolean isSyncInProgress() {
        return syncProgressView.getVisibility() == View.VISIBLE;
    }

    public void setProgressTextVisibility(int visibility) {
        progressText.setVisibility(visibility);
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // INVISIBLE keeps the panel's space in the layout, and isVisible then reports false.
        rootView.setVisibility(View.INVISIBLE);
    }

    public boolean isVisible() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            Log.w("fling", "vy = " + vy);
            if (isMinimized()) {
                if (vy < 0) {
                    maximize();
                    return true;
                }
            } else {
                if (vy > 0) {
                    minimize(0);
                    return true;
                }
            }
            return false;
        }
    }

    public void registerPlayAfterBuffering(MediaPlayerController playerController, Context context,
                                           String songId, long seekTime, boolean bIsYTPlayer, PlaylistContainer playlistContainer, boolean playAfterBuffering) {
        mMediaPlayerController = playerController;
        mContext = context;
        mSongId = songId;
        mSongStart = seekTime;
        mbIsYTPlayer = bIsYTPlayer;
        mActivePlaylistContainer = playlistContainer;
        mbPlayAfterBuffering = playAfterBuffering;
    }

    public View getRootView() {
        return rootView;
    }

    public View getTitleGroup() {
        return titleGroup;
    }

    protected abstract User getUser();
}
