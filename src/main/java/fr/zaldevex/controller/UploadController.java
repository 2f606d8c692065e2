/*
 * Chains two background saves. The ParseFile is uploaded first, and only on success is it put into
 * both avatar columns of the current ParseUser, which is then saved. Each step logs and stops on
 * error, so ProfileEvent is posted only after both saves succeed. With no logged-in user, nothing
 * is uploaded.
 */
package fr.zaldevex.controller;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import fr.zaldevex.event.ProfileEvent;
import fr.zaldevex.model.User;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Uploads the current user's profile photo. It becomes both avatars, and ProfileEvent is posted
 * once the user is saved with it.
 */
public class UploadController {

    public static void uploadFile(File photo) {
        final ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            Log.e("upload", "no user for photo " + photo);
            return;
        }
        final ParseFile file = new ParseFile(photo);
        file.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.e("upload", "photo upload failed " + e.toString());
                    return;
                }
                // The same file object fills both columns; no resizing happens here.
                user.put(User.COL_SMALL_AVATAR, file);
                user.put(User.COL_LARGE_AVATAR, file);
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            EventBus.getDefault().post(new ProfileEvent());
                        } else {
                            Log.e("upload", "saving avatar failed " + e.toString());
                        }
                    }
                });
            }
        });
    }
}
