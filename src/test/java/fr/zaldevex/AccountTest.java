/*
 * Robolectric tests that drive the login, signup and profile screens against a Parse server. Parse
 * calls finish on background threads, so the tests wait with polling awaits. Each test types into
 * fields by view id and clicks, then checks toasts, started intents and the Parse user's state.
 * The signup test goes through each validation error before signing up with a photo from the
 * gallery result path. The profile test chains the photo upload, the share and link buttons,
 * password reset and logout on one screen.
 */
package fr.zaldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;

import fr.zaldevex.activity.LoginActivity;
import fr.zaldevex.activity.MainActivity;
import fr.zaldevex.activity.ProfileActivity;
import fr.zaldevex.activity.SignupActivity;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.User;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Setting the text directly skips the keyboard; the screens read the fields only on click.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void loginOpensTheMainScreenAndAWrongPasswordIsShown() throws Exception {
        // The new user is logged out so the login screen starts without a session.
        String email = signUp("Lola").getEmail();
        ParseUser.logOut();
        LoginActivity login = launch(LoginActivity.class).get();
        type(login, R.id.email_edit, email);
        type(login, R.id.password_edit, "wrong");
        click(login, R.id.login_button);
        // A failed login shows a toast, so the wait ends on any toast and the text is checked
        // afterwards.
        await("login error", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid username/password"));

        type(login, R.id.password_edit, PASSWORD);
        click(login, R.id.login_button);
        // Finishing shows that LoginActivity received LOGGED_WITH_PARSE and replaced itself with
        // MainActivity.
        await("logged in", 10000, login::isFinishing);
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        startNext(login, MainActivity.class);
    }

    @Test
    public void signupChecksEachFieldThenCreatesTheUserWithPlaylistAndPhoto() throws Exception {
        LoginActivity login = launch(LoginActivity.class).get();
        // nanoTime gives a new address on each run, so the signup is not rejected as a duplicate.
        String email = "newdj-" + System.nanoTime() + "@example.org";
        type(login, R.id.email_edit, email);
        type(login, R.id.password_edit, "pw1");
        click(login, R.id.signup_button);
        SignupActivity signup = startNext(login, SignupActivity.class);
        assertEquals(email, ((EditText) signup.findViewById(R.id.email_edit)).getText().toString());

        // Each row holds the id, email, password, confirmation and expected toast, and each row
        // breaks exactly one rule (a two-letter id, a bad email, an empty password, mismatched
        // passwords), so one check fails at a time.
        String[][] cases = {{"ab", email, "pw1", "pw1", signup.getString(R.string.error_id_invalid)},
                {"Nova", "not-an-email", "pw1", "pw1", signup.getString(R.string.error_no_email_entered)},
                {"Nova", email, "", "", signup.getString(R.string.error_password_required)},
                {"Nova", email, "pw1", "pw2", signup.getString(R.string.error_confirm_password)}};
        for (String[] c : cases) {
            type(signup, R.id.id_edit, c[0]);
            type(signup, R.id.email_edit, c[1]);
            type(signup, R.id.password_edit, c[2]);
            type(signup, R.id.confirm_edit, c[3]);
            click(signup, R.id.signup_button);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }

        // The gallery reply carries a file URI, which getGalleryImageFromIntent turns straight
        // into its path.
        File photo = photo(signup);
        Intent picked = new Intent().setData(Uri.fromFile(photo));
        // the picture offers the camera and the gallery
        click(signup, R.id.profile_picture);
        assertTrue(signup.findViewById(R.id.camera_button).isShown());
        click(signup, R.id.camera_button);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(signup).getNextStartedActivity().getAction());
        click(signup, R.id.profile_picture);
        click(signup, R.id.gallery_button);
        // Picking the gallery hides the chooser buttons again.
        assertFalse(signup.findViewById(R.id.gallery_button).isShown());
        // receiveResult sends RESULT_OK back as if the gallery had returned, which drives
        // onActivityResult.
        shadowOf(signup).receiveResult(shadowOf(signup).getNextStartedActivity(), Activity.RESULT_OK, picked);

        // The last validation row left the passwords mismatched, so they are made equal again
        // before the real signup.
        type(signup, R.id.password_edit, "pw1");
        type(signup, R.id.confirm_edit, "pw1");
        click(signup, R.id.signup_button);
        // The login screen under the signup screen finishes only once the login that ends a signup
        // arrives there.
        await("signed up and logged in", 20000, login::isFinishing);
        startNext(login, MainActivity.class);

        ParseUser u = ParseUser.getCurrentUser();
        assertEquals(email, u.getUsername());
        assertEquals("Nova", new User(u).getDisplayName());
        Playlist p = (Playlist) u.getParseObject("broadcast");
        assertNotNull(p.getObjectId());
        // The avatar upload ends after signup, in the background, so the user is fetched from the
        // server again until the column is set.
        await("avatar uploaded", 20000, () -> refreshed(u).getParseFile(User.COL_LARGE_AVATAR) != null);
    }

    /**
     * Fetches from the server instead of reading the cached current user, so background saves are
     * seen; any failure becomes an AssertionError.
     */
    static ParseUser refreshed(ParseUser u) {
        try {
            return ParseUser.getQuery().get(u.getObjectId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static File photo(Activity a) throws Exception {
        File f = new File(a.getCacheDir(), "photo.png");
        // A solid 40x40 PNG is enough to give a valid image file to upload and decode.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void profileShowsTheUserAndRunsItsActions() throws Exception {
        ParseUser u = signUp("Mira");
        ProfileActivity profile = launch(ProfileActivity.class).get();
        assertEquals("Mira", ((TextView) profile.findViewById(R.id.user_edit)).getText().toString());
        assertEquals(u.getEmail(), ((TextView) profile.findViewById(R.id.email_edit)).getText().toString());

        installSharingApp();
        click(profile, R.id.share_button);
        assertEquals(profile.getString(R.string.app_share_url), shadowOf(profile).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(profile, R.id.twitter_button);
        assertEquals(Uri.parse(profile.getString(R.string.url_twitter)), shadowOf(profile).getNextStartedActivity().getData());

        // change photo: gallery -> upload -> shown again
        click(profile, R.id.profile_image);
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(profile))));
        // getAvatarUrl(true) stays null until both the file upload and the user save have
        // finished.
        await("avatar saved", 20000, () -> new User(ParseUser.getCurrentUser()).getAvatarUrl(true) != null);
        String url = new User(ParseUser.getCurrentUser()).getAvatarUrl(true);
        assertTrue(AppTest.get(url.substring(STANDIN.length())).length() > 0);
        ImageView avatar = profile.findViewById(R.id.profile_image);
        // The wait passes only once the image view holds a bitmap wider than a third of the screen
        // width.
        int side = profile.getScreenSize().x / 3;
        await("new avatar shown in its ring", 15000, () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() > side);

        click(profile, R.id.reset_pass_button);
        await("reset notice", 10000, () -> profile.getString(R.string.password_reset_notice).equals(ShadowToast.getTextOfLatestToast()));
        // The reset mail is found in the server's mail list by the user's address.
        assertTrue(get("/_test/mails").contains(u.getEmail()));

        click(profile, R.id.logout_button);
        await("logged out", 10000, profile::isFinishing);
        // Logout both finishes the profile screen and clears the Parse session.
        assertNull(ParseUser.getCurrentUser());
    }
}
