/*
 * Tracks which song ids are pending and hands out one shared downloader per source. The static set
 * is concurrent, and every access also locks on it. The download and cast variants read and write
 * that same set, so a song marked for one also counts as pending for the other. isSongDownloaded
 * and isSongCasted both just check for the song's file on disk.
 */
package fr.zaldevex.controller;

import android.util.Log;

import fr.zaldevex.container.PlaylistContainer;
import fr.zaldevex.io.FileUtils;
import fr.zaldevex.model.Song;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public abstract class CastManager {
    private static YoutubeDlManager youtubeDownloader;
    private static SoundcloudDlManager soundcloudDownloader;

    private static YoutubeCastManager youtubeCaster;

    /**
     * ConcurrentSkipListSet rejects null ids with NullPointerException, in contains, add and
     * remove alike.
     */
    private static final Set<String> pendingDownloads = new ConcurrentSkipListSet<>();

    public static boolean isSongDownloading(String id){
        synchronized(CastManager.pendingDownloads){
            return CastManager.pendingDownloads.contains(id);
        }
    }

    /**
     * True only when the id was present.
     */
    protected static boolean clearedSongAsDownloading(String id){
        synchronized (CastManager.pendingDownloads) {
            return CastManager.pendingDownloads.remove(id);
        }
    }

    /**
     * False when the id is already marked, which lets a caller detect a duplicate start.
     */
    public boolean markedSongAsDownloading(String id){
        synchronized(CastManager.pendingDownloads ){
            return pendingDownloads.add(id);
        }
    }

    public static boolean isSongCasting(String id){
        synchronized(CastManager.pendingDownloads){
            return CastManager.pendingDownloads.contains(id);
        }
    }

    protected static boolean clearedSongAsCasting(String id){
        synchronized (CastManager.pendingDownloads) {
            return CastManager.pendingDownloads.remove(id);
        }
    }

    public boolean markedSongAsCasting(String id){
        synchronized(CastManager.pendingDownloads ){
            return pendingDownloads.add(id);
        }
    }

    public boolean isSongDownloaded(Song song){
        return FileUtils.isSongOnDisk(FileUtils.getSongFile(song.getObjectId()));
    }

    public boolean isSongCasted(Song song){
        return FileUtils.isSongOnDisk(FileUtils.getSongFile(song.getObjectId()));
    }

    /**
     * Counts every id in the shared set, casts included, and logs the count.
     */
    public int pendingDownloads(){
        int pdw = CastManager.pendingDownloads.size();
        Log.i("dwm", "#pending downloads=" + pdw);
        return pdw;
    }

    public int pendingCasts(){
        int pdw = CastManager.pendingDownloads.size();
        Log.i("dwm", "#pending downloads=" + pdw);
        return pdw;
    }

    /**
     * SoundCloud and YouTube songs get their manager; any other source returns null.
     */
    public static DownloadManager getManager(Song song){
        DownloadManager result = null;

        switch(song.getSource()){
            case Song.SRC_SOUNDCLOUD:
                result = initSoundcloud();
                break;
            case Song.SRC_YOUTUBE:
                result = initYoutube();
                break;
        }
        return result;
    }

    public abstract void castSong(Song song, PlaylistContainer plContainer);

    public abstract void downloadSong(Song song);

    public abstract void downloadSong(Song song, PlaylistContainer plContainer);

    public abstract String requestDownloadUrl(Song song);

    public abstract String requestCastUrl(Song song);

    /**
     * Synchronized so concurrent first calls create at most one instance. SoundCloud reuses
     * SoundcloudDlManager.getInstance, while YouTube builds a YoutubeDlManager once.
     */
    protected static synchronized DownloadManager initSoundcloud(){
        if(CastManager.soundcloudDownloader == null){
            CastManager.soundcloudDownloader =
                    SoundcloudDlManager.getInstance();
        }
        return CastManager.soundcloudDownloader;
    }

    protected static synchronized DownloadManager initYoutube(){
        if(CastManager.youtubeDownloader == null){
            CastManager.youtubeDownloader =
                    new YoutubeDlManager();
        }
        return CastManager.youtubeDownloader;
    }


}
