/*
 * Keeps the Spotify login state in static fields and starts the Web API tasks that load the user's
 * playlists and their tracks. startLogin opens the authorization activity, or skips ahead once a
 * token exists. receivedAuthResponse stores the token and fetches the user id, and setUserId then
 * requests the first playlist page. Results arrive later as EventBus events from the tasks.
 * convert and convertTrackToSongItem map the returned Spotify models into the app's Album and
 * SongItem models.
 */
package fr.zaldevex.spotify;

import android.app.Activity;
import android.content.Intent;

import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import fr.zaldevex.model.Album;
import fr.zaldevex.model.LibraryItem;
import fr.zaldevex.model.Song;
import fr.zaldevex.model.SongItem;
import fr.zaldevex.spotify.model.SpotifyArtist;
import fr.zaldevex.spotify.model.SpotifyImage;
import fr.zaldevex.spotify.model.SpotifyPlaylist;
import fr.zaldevex.spotify.model.SpotifyTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SpotifyClient {
    /**
     * The zaldevex.spotify.api system property can replace the API root; each task appends its
     * service path to it.
     */
    public static final String WEB_API_ROOT = System.getProperty("zaldevex.spotify.api", "https://api.spotify.com/v1"), SERVICE_CRT_USER = "/me", SERVICE_CU_PLAYLISTS = "/me/playlists";
    public static final int RC_AUTH = 23541;
    private static final String[] AUTH_SCOPES = new String[]{"user-read-private", "playlist-read-private"};
    /**
     * Static, so every caller in the process shares them; tasks read token for the Authorization
     * header and userId for the tracks path.
     */
    private static String token, userId;
    public static final String SERVICE_PLAYLISTS_TRACKS_TEMPLATE = "/users/%s/playlists/%s/tracks",
            QUERY_PARAM_OFFSET = "offset", QUERY_PARAM_LIMIT = "limit",
            HEADER_FIELD_KEY_AUTH = "Authorization", HEADER_FIELD_VALUE_PREFIX_AUTH = "Bearer ";

    public static void startLogin(Activity act) {
        if (token != null) {
            // With a token but no user id, the id is fetched first, and its response calls
            // setUserId, which then loads the playlists.
            if (userId != null) {
                getPlaylists(0);
            } else {
                new SpotifyUserIdRequest().execute();
            }
        } else {
            AuthorizationRequest ar = new AuthorizationRequest.Builder("YOUR_SPOTIFY_CLIENT_ID", AuthorizationResponse.Type.TOKEN,
                    "com.zaldevex.spotify://auth").setScopes(AUTH_SCOPES).build();
            // The SDK returns the login result to act under request code RC_AUTH, and that is what
            // receivedAuthResponse reads.
            AuthorizationClient.openLoginActivity(act, RC_AUTH, ar);
        }
    }

    public static void receivedAuthResponse(int rc, Intent i) {
        AuthorizationResponse ar = AuthorizationClient.getResponse(rc, i);
        // Only a token response is kept; a cancelled or failed login requests nothing.
        if (ar.getType() != AuthorizationResponse.Type.TOKEN) {
            return;
        }
        token = ar.getAccessToken();
        // Runs asynchronously; only its success path reaches setUserId and the playlist load.
        new SpotifyUserIdRequest().execute();
    }

    public static void getPlaylists(int offset) {
        new SpotifyPlaylistsRequest(offset).execute();
    }

    public static void getTracks(Album album, String plId, int offset) {
        new SpotifyTracksRequest(album, plId, offset).execute();
    }

    public static String getToken() {
        return token;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String id) {
        userId = id;
        // Each id that is set restarts playlist loading from offset 0.
        getPlaylists(0);
    }

    public static List<Album> convert(List<SpotifyPlaylist> playlists) {
        List<Album> albums = new ArrayList<>();
        for (SpotifyPlaylist p : playlists) {
            Album album = new Album(p.getName(), LibraryItem.TYPE_SOURCE_SPOTIFY);
            albums.add(album);
            album.setSourceId(p.getId());
            List<SpotifyImage> images = p.getImages();
            if (images != null && !images.isEmpty()) {
                // With several images, the second-to-last is taken: for 3 images, x goes from 2 to
                // 1. With one image, x stays 0.
                int x = images.size() - 1;
                if (x > 0) --x; //get medium image
                album.setImageUrl(images.get(x).getUrl());
            }
        }
        return albums;
    }

    /**
     * Builds the song from the track name and first artist, which is empty when there are no
     * artists. Every artist name is kept as a JSON array on the inner Song.
     */
    public static SongItem convertTrackToSongItem(SpotifyTrack t) {
        String song = t.getName(), mainArtist = "";
        JSONArray jsArt = null;
        List<SpotifyArtist> sas = t.getArtists();
        if (sas != null && !sas.isEmpty()) {
            jsArt = new JSONArray();
            for (int i = 0; i < sas.size(); ++i) {
                jsArt.put(sas.get(i).getName());
            }
            mainArtist = sas.get(0).getName();
        }
        SongItem s = new SongItem(song, mainArtist, SongItem.SRC_SPOTIFY);

        try {
            // Whole seconds come from integer division: 215999 ms gives 215.
            s.setDuration(t.getDurationMs().intValue() / 1000);
            Song son = s.getSong(); // set spotify-related stuff

            son.setSpotifyId(t.getId());
            son.setSpotifyTitle(t.getName());
            if (jsArt != null) son.setSpotifyArtists(jsArt);
            // Copies the seconds value set above, not the raw milliseconds.
            son.setSpotifyDuration(s.getDuration());

            List<SpotifyImage> alImg = t.getAlbum().getImages();
            // Takes the first album image, unlike the pick in convert.
            if (alImg != null && !alImg.isEmpty())
                s.setArtUrl(alImg.get(0).getUrl());
        } catch (NumberFormatException nfe) {
            // Only NumberFormatException is caught; the SongItem is still returned with the fields
            // set before the failure.
            nfe.printStackTrace();
        }
        return s;
    }
}
