/*
 * Runs account flows against Parse and Facebook: password login, signup, logout, password reset,
 * and copying the Facebook Graph profile onto a Parse user. Each call starts background SDK work
 * and returns at once. Results reach the UI through the default EventBus: an AuthenticationEvent
 * on success, or a UiEvent DISPLAY_TOAST carrying the error text on login, signup and reset
 * failures. Signup is a chain: create the user, save a playlist, link and save the user, then call
 * parseLogin. That is why a finished signup is reported as LOGGED_WITH_PARSE. The only field
 * shared across calls is the lazily built singleton.
 */
package fr.zaldevex.controller;

import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import fr.zaldevex.event.AuthenticationEvent;
import fr.zaldevex.event.UiEvent;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.User;
import fr.zaldevex.util.Validator;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AuthenticationController {

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static AuthenticationController instance;
    public final static String FB_KEY_ID = "id";
    public final static String FB_KEY_EMAIL = "email";
    public final static String FB_KEY_NAME = "name";
    public final static String FB_KEY_FIRST_NAME = "first_name";
    public final static String FB_KEY_LAST_NAME = "last_name";
    /**
     * Sent as the Graph "fields" parameter. The FB_KEY_* lookups below can only find keys that are
     * listed here.
     */
    public static String REQ_FB_FIELDS = "id,email,name,first_name,last_name";

    private AuthenticationController() {
    }

    /**
     * Synchronized so that two threads calling at the same time cannot both see null and build two
     * instances.
     */
    public static synchronized AuthenticationController getInstance() {
        if (instance == null) {
            instance = new AuthenticationController();
        }
        return instance;
    }

    /*
    * Parse related
    * */

    public void parseLogin(String un, String pass) {
        // On failure the toast shows e.toString(), which includes the exception class name. The
        // other flows show only e.getMessage().
        ParseUser.logInInBackground(un, pass, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // Declared as Object because either an AuthenticationEvent or a UiEvent is posted
                // from this one variable.
                Object event;
                if (e == null) {
                    Log.i("auth", "successfully logged in as " + user.getUsername());
                    event = new AuthenticationEvent(AuthenticationEvent.LOGGED_WITH_PARSE);
                } else {
                    event = new UiEvent(UiEvent.DISPLAY_TOAST);
                    ((UiEvent) event).setErrorToastMessage(e.toString());
                }
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * The email serves as both username and email, and id is stored under "displayName".
     * parseLogin later uses that same username, so the login is done with the email.
     */
    public void parseSignup(String id, String email, String password, File profilePhoto) {
        final ParseUser newUser = new ParseUser();
        newUser.setUsername(email);
        newUser.setEmail(email);
        newUser.put("displayName", id);
        newUser.setPassword(password);

        newUser.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("signup", "created parse user " + newUser.getUsername());
                    // Runs only after the account exists. The password is passed along because the
                    // chain ends by logging in with it.
                    createPlaylist(newUser, password, profilePhoto);
                } else {
                    Log.e("signup", "error signing up user " + e.toString());
                    UiEvent event = new UiEvent(UiEvent.DISPLAY_TOAST);
                    event.setErrorToastMessage(e.getMessage());
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    /**
     * The steps run in a fixed chain: save the playlist, link it to the user, save the user, then
     * log in and upload the photo. A failure at either save reaches the screen as an error.
     */
    private void createPlaylist(final ParseUser newUser, final String password, final File profilePhoto) {
        // The playlist is set through this wrapper, and then user.getParseUser() is saved, so the
        // link is written in the second save.
        final User user = new User(newUser);
        final Playlist p = new Playlist();
        p.setOwner(newUser);
        // The same "discoverKey" value is set in setFacebookDetails, so both places must change
        // together.
        p.put("discoverKey", "Discover");

        p.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("signup", "created playlist " + String.valueOf(p));
                    user.setPlaylist(p);
                    user.getParseUser().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // The login's own callback posts the success event or the error
                                // toast. No separate signup-success event exists.
                                parseLogin(user.getParseUser().getUsername(), password);
                                // upload profile photo
                                if (profilePhoto != null) {
                                    // The upload starts right after the login request, without
                                    // waiting for it to finish. A null photo skips the upload.
                                    UploadController.uploadFile(profilePhoto);
                                }
                            } else {
                                Log.e("signup", "error updating user's playlist " + e.toString());
                                UiEvent event = new UiEvent(UiEvent.DISPLAY_TOAST);
                                event.setErrorToastMessage(e.getMessage());
                                EventBus.getDefault().post(event);
                            }
                        }
                    });
                } else {
                    Log.e("signup", "error creating playlist " + e.toString());
                    UiEvent event = new UiEvent(UiEvent.DISPLAY_TOAST);
                    event.setErrorToastMessage(e.getMessage());
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    /**
     * Does nothing when there is no current user or it is not authenticated. A failed logout posts
     * no event, so listeners hear only about success.
     */
    public void logoutUser() {
        ParseUser pu = ParseUser.getCurrentUser();

        if (pu != null && pu.isAuthenticated()) {
            ParseUser.logOutInBackground(new LogOutCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        EventBus.getDefault().post(new AuthenticationEvent(AuthenticationEvent.LOGGED_OUT));
                    }
                }
            });
        }
    }

    /*
    * Password reset
    * */

    public void requestPasswordReset(String email) {
        // A null or invalid email returns silently with no event. Callers therefore get no
        // feedback for bad input.
        if (null != email && Validator.isEmailValid(email)) {
            ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        EventBus.getDefault().post(new AuthenticationEvent(AuthenticationEvent.PASSWORD_RESET));
                    } else {
                        Log.e("reset pass", "error " + e.toString());
                        UiEvent e1 = new UiEvent(UiEvent.DISPLAY_TOAST);
                        e1.setErrorToastMessage(e.getMessage());
                        EventBus.getDefault().post(e1);
                    }
                }
            });
        }
    }

    /*
    * Facebook login stuff
    * */

    public void setFacebookDetails(ParseUser pu) {
        // Wraps the passed user so the Facebook fields can be set on it. The callback below reads
        // the ParseUser back from this wrapper.
        final User u = new User(pu);
        AccessToken at = AccessToken.getCurrentAccessToken();
        // Without a current Facebook token the method does nothing and posts nothing.
        if (at != null) {
            Log.d("fck details", "crt at: " + at.toString());
            // newMeRequest asks for the profile of the token's owner. The callback runs later,
            // after executeAsync below.
            GraphRequest greq = GraphRequest.newMeRequest(at, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    if (object != null) {
                        Log.d("fck details", object + "");

                        // This local shadows the method parameter but refers to the user taken
                        // from the wrapper.
                        ParseUser pu = u.getParseUser();
                        u.setFbProfile(object);
                        // optString returns an empty string when a key is absent, so a missing id
                        // or name field is stored as "".
                        u.setFbId(object.optString(FB_KEY_ID));
                        // optString yields an empty string for a missing key; the Parse email
                        // then keeps its value.
                        String em = object.optString(FB_KEY_EMAIL);
                        u.setFbEmail(em);
                        if (!em.isEmpty()) {
                            pu.setEmail(em);
                        }
                        u.setName(object.optString(FB_KEY_NAME));
                        u.setDisplayName(object.optString(FB_KEY_NAME));
                        u.setFirstName(object.optString(FB_KEY_FIRST_NAME));
                        u.setLastName(object.optString(FB_KEY_LAST_NAME));

                        // A "broadcast" key on the user marks an account that was set up before,
                        // so only the new fields are saved. Otherwise a playlist is created and
                        // linked first, as in createPlaylist, but failures here are only logged
                        // and no toast is posted.
                        if (pu.has("broadcast")) {
                            pu.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // e is null on success, so the log then reads "finished saving
                                    // user null".
                                    Log.i("fck details", "finished saving user " + e);
                                }
                            });
                        } else {
                            final Playlist p = new Playlist();
                            p.setOwner(pu);
                            p.put("discoverKey", "Discover");

                            p.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // If the playlist save fails, the user is not saved and
                                    // the error is logged.
                                    if (e == null) {
                                        Log.d("fck details", "created playlist " + String.valueOf(p));
                                        u.setPlaylist(p);
                                        u.getParseUser().saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                Log.i("fck details", "finished saving user " + e);
                                            }
                                        });
                                    } else {
                                        Log.e("fck details", "error creating playlist " + e);
                                    }
                                }
                            });
                        }
                    } else {
                        // A null object means the Graph call failed. The response holds the error,
                        // and the user is left unchanged.
                        Log.e("fck details", "graph said:  " + response.toString());
                    }
                }
            });

            // The fields must be set before executeAsync. Without them the Graph API returns only
            // its default fields, so email and the first and last names would come back empty.
            Bundle b = new Bundle();
            b.putString("fields", REQ_FB_FIELDS);
            greq.setParameters(b);
            greq.executeAsync();
        }
    }
}
