/*
 * Wraps a ParseUser and reads or writes its profile columns, which are named by the COL_
 * constants. The getters check has() first and return null for absent columns. The setters only
 * put values on the wrapped user and leave saving to the caller. The Facebook profile is stored as
 * a map copied from a JSON object.
 */
package fr.zaldevex.model;

import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class User {

    public static final String COL_SMALL_AVATAR = "avatar_small";
    public static final String COL_LARGE_AVATAR = "avatar_large";
    public static final String COL_DISPLAY_NAME = "displayName";
    public static final String COL_NAME = "name";
    public static final String COL_FB_PROFILE = "fb_profile";
    public static final String COL_FB_ID = "fbId";
    public static final String COL_FB_EMAIL = "fbEmail";
    public static final String COL_FIRST_NAME = "firstName";
    public static final String COL_LAST_NAME = "lastName";
    public static final String COL_PLAYLIST = "broadcast";

    /**
     * Exposed through getParseUser; every setter changes this object in place.
     */
    protected ParseUser parseUser;

    public User(ParseUser parseUser) {
        this.parseUser = parseUser;
    }

    /**
     * Picks the large or small avatar column and returns the file's URL, or null when the user,
     * the column or the file is missing.
     */
    public String getAvatarUrl(boolean large) {
        String avatarUrl = null;
        if (parseUser != null) {
            String column = large ? COL_LARGE_AVATAR : COL_SMALL_AVATAR;
            if (parseUser.has(column)) {
                ParseFile avatar = parseUser.getParseFile(column);
                if (avatar != null) {
                    avatarUrl = avatar.getUrl();
                }
            }
        }
        return avatarUrl;
    }

    public String getName() {
        String name = null;
        if (parseUser.has(COL_NAME)) {
            name = parseUser.getString(COL_NAME);
        }
        return name;
    }

    public String getDisplayName() {
        String display = null;
        if (parseUser.has(COL_DISPLAY_NAME)) {
            display = parseUser.getString(COL_DISPLAY_NAME);
        }
        return display;
    }

    public void setPlaylist(Playlist playlist){
        parseUser.put(COL_PLAYLIST, playlist);
    }

    public Playlist getPlaylist(){
        // The stored object must be a Playlist instance; otherwise the cast throws
        // ClassCastException.
        return ((Playlist)parseUser.getParseObject(COL_PLAYLIST));
    }

    public ParseUser getParseUser() {
        return parseUser;
    }

    public void setName(String name) {
        parseUser.put(COL_NAME, name);
    }

    public void setDisplayName(String displayName) {
        parseUser.put(COL_DISPLAY_NAME, displayName);
    }

    public void setFirstName(String firstName) {
        parseUser.put(COL_FIRST_NAME, firstName);
    }

    public void setLastName(String lastName) {
        parseUser.put(COL_LAST_NAME, lastName);
    }

    /**
     * Copies each top-level key of the JSON object into a HashMap through opt, so nested
     * JSONObject and JSONArray values are kept as they are. A null object leaves the column
     * untouched.
     */
    public void setFbProfile(JSONObject obj) {
        if (obj != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, obj.opt(key));
            }
            parseUser.put(COL_FB_PROFILE, map);
        }
    }

    public boolean hasFbProfile() {
        // True once setFbProfile has put a map, or when the fetched user already has the column.
        return parseUser.has(COL_FB_PROFILE);
    }

    public void setFbId(String id) {
        parseUser.put(COL_FB_ID, id);
    }

    public void setFbEmail(String email) {
        parseUser.put(COL_FB_EMAIL, email);
    }
}
