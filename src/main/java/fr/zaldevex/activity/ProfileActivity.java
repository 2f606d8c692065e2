/*
 * Shows the current Parse user's name, email and avatar, and offers close, logout, password reset,
 * app sharing and social profile links. onCreate wires every button to this activity, and onClick
 * tells them apart by comparing view identity. Authentication outcomes arrive through onEvent and
 * profile changes through onProfileEvent, which redraws the data. The avatar is requested at a
 * third of the screen width, and ProfileImageTarget draws it centred on a gradient ring.
 */
package fr.zaldevex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.parse.ParseUser;

import fr.zaldevex.R;
import fr.zaldevex.controller.AuthenticationController;
import fr.zaldevex.controller.GenericPlayerController;
import fr.zaldevex.event.AuthenticationEvent;
import fr.zaldevex.event.ProfileEvent;
import fr.zaldevex.graphics.BitmapTools;
import fr.zaldevex.graphics.ImageLoader;
import fr.zaldevex.model.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProfileActivity extends BaseActivity {

    /**
     * The five social buttons registered in the loop in onCreate; handleLink maps each one to its
     * URL string resource.
     */
    private static final int[] snIds = {
            R.id.facebook_button,
            R.id.twitter_button,
            R.id.snapchat_button,
            R.id.soundcloud_button,
            R.id.instagram_button
    };

    private ImageView profileImage;
    private TextView nameEdit;
    private TextView emailEdit;
    private View closeButton;
    private View shareButton;
    private View logoutButton;
    private View resetButton;

    /**
     * Full-screen photo picker overlay, inflated and kept invisible; the camera and gallery
     * buttons are looked up only after it has been added, since they live inside it.
     */
    private View selectionGroup;
    private View cameraButton;
    private View galleryButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        profileImage = (ImageView) findViewById(R.id.profile_image);
        profileImage.setOnClickListener(this);

        nameEdit = (TextView) findViewById(R.id.user_edit);
        emailEdit = (TextView) findViewById(R.id.email_edit);

        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);

        logoutButton = findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(this);

        resetButton = findViewById(R.id.reset_pass_button);
        resetButton.setOnClickListener(this);

        for (int i = 0; i < snIds.length; ++i) {
            findViewById(snIds[i]).setOnClickListener(this);
        }

        // Fills the fields once at creation; later ProfileEvents refresh them through
        // onProfileEvent.
        displayUserData();

        EventBus.getDefault().register(this);

        selectionGroup = View.inflate(this, R.layout.view_photo_selection, null);
        addContentView(selectionGroup, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        selectionGroup.setVisibility(View.INVISIBLE);

        cameraButton = findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(this);
        galleryButton = findViewById(R.id.gallery_button);
        galleryButton.setOnClickListener(this);

        GenericPlayerController.getLastOpenDelay();
        GenericPlayerController.getLastPlayDelay();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onEvent(AuthenticationEvent e) {
        switch (e.getType()) {
            case AuthenticationEvent.LOGGED_OUT:
                finish();
                break;
            case AuthenticationEvent.PASSWORD_RESET:
                Toast.makeText(this, R.string.password_reset_notice, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onProfileEvent(ProfileEvent e) {
        displayUserData();
    }

    /**
     * With no logged-in user nothing changes. A null display name falls back to the name, and a
     * null value leaves the existing text as it is.
     */
    void displayUserData() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {

            User u = new User(user);

            String s = u.getDisplayName();
            if (s == null) {
                s = u.getName();
            }
            if (s != null) {
                nameEdit.setText(s);
            }

            s = user.getEmail();
            if (s != null) {
                emailEdit.setText(s);
            }

            // Both requests use a square a third of the screen wide, so a 1080-pixel-wide screen
            // gives 360 by 360 with a centre crop. Only a real URL goes through ProfileImageTarget
            // and gets the ring; the placeholder is loaded straight into the view.
            int w = getScreenSize().x;
            String au = u.getAvatarUrl(true);
            if (au != null && !au.isEmpty()) {

                ImageLoader.request()
                        .load(au)
                        .asBitmap()
                        .override(w / 3, w / 3)
                        .centerCrop()
                        .into(new ProfileImageTarget());
            }
            else {
                Log.w("profile", "loading placeholder");
                ImageLoader.request()
                        .load(R.drawable.placholder_profile_image)
                        .asBitmap()
                        .override(w / 3, w / 3)
                        .centerCrop()
                        .into(profileImage);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            finish();
        }
        else if (v == logoutButton) {
            AuthenticationController.getInstance().logoutUser();
        }
        else if (v == resetButton) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                String email = user.getEmail();
                if (email != null) {
                    AuthenticationController.getInstance().requestPasswordReset(email);
                }
            }
        }
        else if (v == shareButton) {
            shareApp();
        }
        else if (v == profileImage) {
            openGallery();
        }
        else if (v != cameraButton && v != galleryButton) {
            handleLink(v.getId());
        }
    }

    void handleLink(int id) {
        // urlId stays 0 for unmapped ids, and the check further down then skips starting any
        // activity.
        int urlId = 0;
        switch (id) {
            case R.id.facebook_button:
                urlId = R.string.url_facebook;
                break;
            case R.id.instagram_button:
                urlId = R.string.url_instagram;
                break;
            case R.id.snapchat_button:
                urlId = R.string.url_snapchat;
                break;
            case R.id.soundcloud_button:
                urlId = R.string.url_soundcloud;
                break;
            case R.id.twitter_button:
                urlId = R.string.url_twitter;
                break;
            default:
                break;
        }
        if (urlId > 0) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getString(urlId)));
            startActivity(i);
        }
    }

    void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        String shareUrl = getString(R.string.app_share_url);
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);

        // The share intent is started only if some app can handle plain-text sending, which avoids
        // a failure when none is installed.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Builds the ring avatar once the bitmap is ready; both ring colours are read when the target
     * is created.
     */
    class ProfileImageTarget extends SimpleTarget<Bitmap> {

        int color1 = getResources().getColor(R.color.light_blue);
        int color2 = getResources().getColor(R.color.pl_grad_blue_start);

        public ProfileImageTarget() {}

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            int w = resource.getWidth();
            Log.w("profile", "profile img width " + w);
            if (w > 0) {
                // The ring bitmap is wider than the avatar by w/16 on each side, and the avatar is
                // drawn at that offset so it sits centred. For example, w=360 gives diff 22
                // (integer division), a 404-pixel ring, and the avatar at (22,22). A width of 0
                // draws nothing.
                int diff = w / 16;
                Bitmap bmp = BitmapTools.getCircleGradient(w + (2 * diff), color1, color2);

                // draw the cropped avatar centered on the gradient ring
                Canvas c = new Canvas(bmp);
                c.drawBitmap(BitmapTools.getCroppedBitmapWithoutRing(resource, 1f), diff, diff, null);

                profileImage.setImageBitmap(bmp);
            }
        }
    }
}
