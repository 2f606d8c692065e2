/*
 * Adds broadcaster controls to the shared playlist panel, with the current Parse user as the DJ. A
 * tap on the title group toggles the minimized state, the status image and next button post
 * playlist events, and the minimize button asks for confirmation before stopping the broadcast and
 * returning to MainActivity. It also answers YouTube player initialization: a recoverable failure
 * shows the library's error dialog with request code 2381, and onActivityResult, when called with
 * that code and RESULT_OK, starts initialization again.
 */
package fr.zaldevex.container;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerView;
import com.parse.ParseUser;

import fr.zaldevex.R;
import fr.zaldevex.activity.BaseActivity;
import fr.zaldevex.activity.MainActivity;
import fr.zaldevex.controller.BroadcastController;
import fr.zaldevex.event.PlaylistViewEvent;
import fr.zaldevex.model.User;

import org.greenrobot.eventbus.EventBus;

public class BroadcastContainer extends BasicPlaylistContainer implements YouTubePlayer.OnInitializedListener {

    protected YouTubePlayerFragment myYouTubePlayerFragment;
    /**
     * The field initializer runs after the superclass constructor, so rootView is already inflated
     * here; the minimize_button view serves as the title play button.
     */
    protected ImageView titlePlayButton = (ImageView) rootView.findViewById(R.id.minimize_button);
    protected ImageView titleNextButton;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2381 matches the request code given to the error dialog in onInitializationFailure.
        if (resultCode == Activity.RESULT_OK && requestCode == 2381) {
            YouTubePlayer.Provider provider = getYouTubePlayerProvider();
            provider.initialize("YOUR_YOUTUBE_API_KEY", this);
        }
    }

    public BroadcastContainer(BaseActivity activity) {
        super(activity, R.layout.view_broadcast, R.layout.view_broadcast_songs_header);

        titlePlayButton.setOnClickListener(this);

        titleNextButton = (ImageView) rootView.findViewById(R.id.title_next_button);
        titleNextButton.setOnClickListener(this);

    }

    /**
     * Returns null when no one is logged in, and initUserDetails then leaves the DJ fields
     * unchanged.
     */
    protected User getUser() {
        User user = null;
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            user = new User(parseUser);
        }
        return user;
    }

    @Override
    public void onClick(View v) {
        // Tapping the title strip toggles between minimized and expanded.
        if (v == titleGroup) {
            if (!isMinimized()) {
                minimize(0);
            } else {
                maximize();
            }
        } else if (v == statusImage) {
            EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.PLAY_PRESSED));

        } else if (v == titlePlayButton) {

            Typeface tf = Typeface.createFromAsset(activity.getAssets(), "francois_one.otf");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.quit_streaming_title);
            builder.setMessage(R.string.disconnect_warning);

            builder.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Stops the broadcast before finishing this activity and opening MainActivity
                    // in a new task.
                    BroadcastController.getInstance().stopBroadcast();
                    EventBus.getDefault().unregister(this);
                    activity.finish();
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    activity.startActivity(intent);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.keep_playing, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else if (v == titleNextButton) {
            EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.NEXT_PRESSED));
        }
    }

    /**
     * The status image shows stop while playing and a play icon otherwise.
     */
    public void setStateIcons(boolean playing) {
        if (playing) {
            statusImage.setImageResource(R.drawable.icon_stop);
            titlePlayButton.setImageResource(R.drawable.icon_circle_stop);
        } else {
            statusImage.setImageResource(R.drawable.icon_login_play);
            titlePlayButton.setImageResource(R.drawable.icon_circle_stop);
        }
    }

    /**
     * Recoverable errors show a dialog, whose result comes back through onActivityResult; the
     * others a message.
     */
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(activity, 2381).show();
        } else {
            String errorMessage = String.format(
                    "There was an error initializing the YouTubePlayer (%1$s)",
                    errorReason.toString());
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Cues without playing, and only for a fresh player, so a restored player keeps its state.
        if (!wasRestored) {
            player.cueVideo("video_id");
        }
    }

    /**
     * The provider is found among the activity's views and cast to YouTubePlayerView.
     */
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) activity.findViewById(R.id.youtubeplayerfragment);
    }
}
