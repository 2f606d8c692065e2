/*
 * Reads the device's audio library through MediaStore. The four loader factories build
 * CursorLoaders over the albums or media tables on internal or external storage. A cursor read
 * from the media table can be turned by getMusicAlbums into Album objects, grouping songs by album
 * name. getAlbums only logs album rows. The methods keep nothing between calls, so one lazily
 * built shared instance serves every caller.
 */
package fr.zaldevex.controller;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import fr.zaldevex.model.Album;
import fr.zaldevex.model.LibraryItem;
import fr.zaldevex.model.SongItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LocalMusicLoader {

    /**
     * Distinct constant ids, one per loader kind and storage; no method in this class reads them.
     */
    public static final int INTERNAL_SONGS_LOADER_ID = 4801;
    public static final int INTERNAL_ALBUM_LOADER_ID = 1001;
    public static final int EXTERNAL_SONGS_LOADER_ID = 5147;
    public static final int EXTERNAL_ALBUM_LOADER_ID = 2995;

    private static LocalMusicLoader instance;
    private static Context appContext;

    private LocalMusicLoader(){};

    /**
     * Built on the first call. The method is synchronized so two threads calling at once cannot
     * each create an instance.
     */
    public static synchronized LocalMusicLoader getInstance() {
        if (instance == null) {
            instance = new LocalMusicLoader();
        }
        return instance;
    }

    /**
     * Null projection, selection, arguments and sort order ask for every column of every row, in
     * the provider's default order; the other three factories differ only in the table URI.
     */
    public CursorLoader getInternalPlaylistsLoader(Context context) {
        return new CursorLoader(context, MediaStore.Audio.Albums.INTERNAL_CONTENT_URI, null, null, null, null);
    }

    public CursorLoader getExternalPlaylistsLoader(Context context) {
        return new CursorLoader(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);
    }

    public CursorLoader getInternalSongs(Context context) {
        return new CursorLoader(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
    }

    public CursorLoader getExternalSongs(Context context) {
        return new CursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    }


    /**
     * Walks every row and only logs the album name and art path; nothing is returned or kept. A
     * null or empty cursor fails the moveToFirst check and is skipped.
     */
    public void
    getAlbums(final Cursor data)
    {
        if(data != null && data.moveToFirst()) {

            int albumColumn = data.getColumnIndex(
                    MediaStore.Audio.Media.ALBUM);
            int artColumn = data.getColumnIndex(
                    MediaStore.Audio.Albums.ALBUM_ART);

            do {

                String name = data.getString(albumColumn);
                String art = data.getString(artColumn);
                Log.w("local music", "loaded album " + name + " :  / " + art);
            }
            while (data.moveToNext());

        }
    }

    /**
     * Rows with a null title or artist are skipped. Songs on the "ZaldevexApp" album are logged but
     * left out of every album. A null or empty cursor gives an empty list; otherwise the map's
     * values come back in no set order.
     */
    public Collection<Album> getMusicAlbums(final Cursor data) {
        Collection<Album> result = new ArrayList<>();
        Map<String, Album> loadedAlbums = new HashMap<>();
        if(data != null && data.moveToFirst()){
            // retrieve the indices of the columns where the title, artist, etc. of the song are
            int titleColumn = data.getColumnIndex(
                    MediaStore.Audio.Media.TITLE);
            int artistColumn = data.getColumnIndex(
                    MediaStore.Audio.Media.ARTIST);
            int albumColumn = data.getColumnIndex(
                    MediaStore.Audio.Media.ALBUM);
            int durationColumn = data.getColumnIndex(
                    MediaStore.Audio.Media.DURATION);

            do {
                // get the info for each song
                String name = data.getString(titleColumn);
                String artist = data.getString(artistColumn);
                long duration = data.getLong(durationColumn);
                if(name != null && artist != null){
                    SongItem item = new SongItem(name, artist, SongItem.SRC_DEVICE);
                    // MediaStore durations are in milliseconds, and integer division keeps whole
                    // seconds, so 215900 ms becomes 215.
                    item.setDuration((int) (duration / 1000));
                    String albumName = data.getString(albumColumn);
                    if (!"ZaldevexApp".equals(albumName)) {
                        // A null album name passes the check above, because equals on a string
                        // constant is false for null, and HashMap accepts a null key. Such songs
                        // therefore share one album whose name is null. A repeated name reuses the
                        // Album already in the map, so each name yields one album.
                        Album album = loadedAlbums.get(albumName);
                        if (album == null) {
                            album = new Album(albumName, LibraryItem.TYPE_SOURCE_LOCAL);
                            loadedAlbums.put(albumName, album);
                        }
                        album.getSongItems().add(item);
                    }
                    Log.i("local music", "song " + name + " - " + artist + " > " + albumName +  " l " + item.getDuration());
                }
            }
            while (data.moveToNext());
            // The map's value view itself is returned and replaces the empty list, so the result
            // holds one entry per distinct album name.
            result = loadedAlbums.values();
        }
        return result;
    }
}
