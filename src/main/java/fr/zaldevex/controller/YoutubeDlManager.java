package fr.zaldevex.controller;

import android.os.AsyncTask;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import fr.zaldevex.container.PlaylistContainer;
import fr.zaldevex.event.DownloadEvent;
import fr.zaldevex.io.Downloader;
import fr.zaldevex.io.FileUtils;
import fr.zaldevex.model.Song;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Requests the Youtube Video download url in MP3 format. <br>
 * Used to fill the download queue and requests a download URL for each Song element.<br>
 * The process requires async http GET request, so it is performed on another thread.<br>
 *
 */
public class YoutubeDlManager extends DownloadManager {

    public static final int MAX_PENDING_DOWNLOADS = 2;
    public static final int MAX_RETRIES = 3;
    public static final int HTTP_TIMEOUT = 16000;

    public static final String DW_URL = System.getProperty("zaldevex.mp3", "http://www.youtubeinmp3.com") + "/fetch/?format=text&video=http://www.youtube.com/watch?v=";
    public static final String DW_BUTTON_URL = "http://www.youtubeinmp3.com/download/";

    public static final String LINK_PREFIX = "Link:";
    public static final int MIN_URL_LEN = LINK_PREFIX.length() + 10;
    public static final long SLEEP_BETWEEN_RETRIES = 10 * 1000;
    private static Map<String, Integer> songRetriesLeft = new ConcurrentHashMap<>();

    @Override
    public void downloadSong(Song song) {
        String id = song.getYoutubeId();

        if (id != null && id.length() > 1) {
            String sid = song.getObjectId();

            /** test if the song is downloaded */
            if (isSongDownloaded(song)) {
                Log.w("ytdw", "song already downloaded " + sid);
                EventBus.getDefault().post(new DownloadEvent(DownloadEvent.SONG_DOWNLOADED, sid, FileUtils.getSongFile(sid).getPath()));
            } else {
                /** check if queue still has some capacity */
                if (pendingDownloads() > MAX_PENDING_DOWNLOADS || !markedSongAsDownloading(sid)) {
                    Log.w("ytdw", "rejecting download of " + sid + " - too many concurrent downloads.");

                } else {
                    if (!songRetriesLeft.containsKey(sid)) {
                        songRetriesLeft.put(sid, MAX_RETRIES);
                    }
                    new DownloadTask(song).execute();
                }
            }
        } else {
            Log.e("ytdw", "bad yt id " + id + " for " + song.getObjectId());
        }
    }

    @Override
    public void downloadSong(Song song, PlaylistContainer activePlaylistContainer) {
    }

    @Override
    public String requestDownloadUrl(Song song) {
        String downloadUrl = null;

        try {
            Integer remainingRetries = songRetriesLeft.get(song.getObjectId());

            // If not the first attempt, wait before making the request
            if (remainingRetries != null && remainingRetries != MAX_RETRIES) {
                Thread.sleep(SLEEP_BETWEEN_RETRIES);
            }

            final URL url = new URL(DW_URL + song.getYoutubeId());
            final HttpRequest req = new HttpRequest(url, "GET");
            req.readTimeout(HTTP_TIMEOUT);

            if (req.ok()) {
                String respStr = req.body();
                Log.d("ytdw", "youtubeinmp3 responded: " + respStr);

                if (respStr != null && !respStr.isEmpty()) {
                    // try recognizing the file link prefix
                    int linkStart = respStr.indexOf(LINK_PREFIX);
                    if (linkStart >= 0 && linkStart < respStr.length() - MIN_URL_LEN) {
                        downloadUrl = respStr.substring(linkStart + LINK_PREFIX.length());
                        downloadUrl = downloadUrl.trim();
                    } else
                        // try looking for the download button
                        if (linkStart < 0) {
                            linkStart = respStr.indexOf(DW_BUTTON_URL);
                            if (linkStart >= 0) {
                                int linkEnd = respStr.indexOf('"', linkStart);
                                if (linkEnd > 0 && linkStart < linkEnd && linkEnd < respStr.length()) {
                                    downloadUrl = respStr.substring(linkStart, linkEnd);
                                }
                            }
                        }
                }
            }

        } catch (MalformedURLException e) {
            Log.e("ytdw", "bad url " + e.toString());
        } catch (InterruptedException ex) {
            Log.e("ytdw", "sleeping problems  " + ex.toString());
        } catch (HttpRequest.HttpRequestException hre) {
            Log.e("ytdw", "network error " + hre.toString());
        }

        return downloadUrl;
    }

    /**
     * Performs the HTTP GET request on a separate thread.<br>
     * After successful download of the file, a broadcast event is sent with the filePath
     */
    class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        private Song song;

        public DownloadTask(Song song) {
            this.song = song;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            String sid = song.getObjectId();

            File f = FileUtils.getSongFile(sid);
            if (f == null) {
                Log.e("ytdw", "no file for " + sid);
                songRetriesLeft.put(sid, 0);
                return false;
            }

            String path = f.getAbsolutePath();

            String downloadUrl = requestDownloadUrl(song);
            if (downloadUrl != null) {
                result = Downloader.downloadFromUrl(downloadUrl, path);

                // emit the event
                if (result) {
                    EventBus.getDefault().post(new DownloadEvent(DownloadEvent.SONG_DOWNLOADED, song.getObjectId(), path));
                    songRetriesLeft.remove(sid);
                }
            }

            // free up a spot from the pending jobs list
            clearedSongAsDownloading(song.getObjectId());

            return result;
        }

        @Override
        protected void onPostExecute(Boolean wasDownloaded) {
            // if the song could not be downloaded, manage the retries
            if (!wasDownloaded) {
                String sid = song.getObjectId();
                clearedSongAsDownloading(sid);
                Integer remainingRetries = songRetriesLeft.get(sid);
                if (remainingRetries != null && remainingRetries > 1) {
                    // decrease number of retries and queue song again
                    songRetriesLeft.put(sid, remainingRetries - 1);
                    Log.i("ytdw", sid + " left " + (remainingRetries - 1) + " download retries");
                    new DownloadTask(song).execute();
                } else {
                    Log.w("ytdw", "no more retries for " + sid);
                    // A later request starts again with all its retries.
                    songRetriesLeft.remove(sid);
                    EventBus.getDefault().post(new DownloadEvent(DownloadEvent.SONG_DOWNLOAD_FAILED, sid, sid, null));
                }
            }
        }
    }
}
