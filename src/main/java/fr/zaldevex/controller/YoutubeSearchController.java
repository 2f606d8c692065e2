/*
 * Searches YouTube through the Data API client and turns the results into SongItem objects that
 * reach the UI through EventBus. search and searchMatchingSong only build a request on the
 * caller's thread and hand it to an AsyncTask, which executes it in the background and posts a
 * SongLibraryEvent. requestVideoDetails instead executes synchronously and writes the duration
 * into the given Song. One shared instance, created lazily by getInstance, holds the YouTube
 * client, whose root URL comes from the zaldevex.youtube.api system property or the library
 * default.
 */
package fr.zaldevex.controller;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import fr.zaldevex.event.SongLibraryEvent;
import fr.zaldevex.model.LibraryItem;
import fr.zaldevex.model.Song;
import fr.zaldevex.model.SongItem;
import fr.zaldevex.util.Converter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class YoutubeSearchController {

    /**
     * Maximum results for a free-text search; matching asks for only 1.
     */
    static final long MAX_RESULTS = 50;
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    static final JsonFactory JSON_FACTORY = new JacksonFactory();

    private static YoutubeSearchController instance;

    /**
     * Adds nothing to each request; the API key is set on every request object instead.
     */
    HttpRequestInitializer reqInitializer = new HttpRequestInitializer() {
        @Override
        public void initialize(HttpRequest httpRequest) throws IOException {
        }
    };

    /**
     * Built when the single instance is created, so the system property takes effect only if it is
     * set before the first getInstance call.
     */
    private YouTube yt = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, reqInitializer)
            .setRootUrl(System.getProperty("zaldevex.youtube.api", YouTube.DEFAULT_ROOT_URL)).build();

    private YoutubeSearchController() {
    }

    /**
     * synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized YoutubeSearchController getInstance() {
        if (instance == null) {
            instance = new YoutubeSearchController();
        }

        return instance;
    }

    /**
     * Requests the id and snippet parts, restricted to videos, because createItemFromResult reads
     * the video id, title and thumbnails from them. An IOException while building the request is
     * logged and no event is posted.
     */
    public void search(String query) {
        YouTube.Search.List ysl;
        try {
            ysl =
                    yt.search().
                            list("id,snippet");
            ysl.setKey("YOUR_YOUTUBE_API_KEY")
                    .setType("video")
                    .setQ(query)
                    .setMaxResults(MAX_RESULTS);
            new YtSearchTask().execute(ysl);

        } catch (IOException ie) {
            Log.e("YoutubeSearch", "search creation error " + ie);
        }
    }

    /**
     * The query is the artist name, a space, then the song name, and only the top result is
     * requested.
     */
    public void searchMatchingSong(SongItem source) {
        StringBuilder searchQuery = new StringBuilder();
        Song song = source.getSong();
        searchQuery.append(song.getArtistName());
        searchQuery.append(' ');
        searchQuery.append(song.getSongName());

        YouTube.Search.List ysl;
        try {
            ysl = yt.search().list("id,snippet");
            ysl.setKey("YOUR_YOUTUBE_API_KEY")
                    .setType("video")
                    .setQ(searchQuery.toString())
                    .setMaxResults(1L);

            // The source item's hashCode travels with the task and is stored on the match, so the
            // receiver can pair the two; this relies on that hashCode staying the same until the
            // event arrives.
            new YtMatchTask(source.hashCode()).execute(ysl);

        } catch (IOException ie) {
            Log.e("YoutubeSearch", "search creation error " + ie);
        }
    }

    /**
     * Executes on the calling thread and blocks until the response arrives, so it has to be called
     * off the Android main thread, where network access is not allowed.
     */
    public void requestVideoDetails(Song song) {
        YouTube.Videos.List yvl;
        try {
            yvl = yt.videos().list("contentDetails");
            yvl.setKey("YOUR_YOUTUBE_API_KEY").setId(song.getYoutubeId());

            VideoListResponse response = yvl.execute();
            if (response != null && !response.isEmpty()) {
                for (Video v : response.getItems()) {
                    // The duration is an ISO 8601 string such as PT4M13S. The first video that has
                    // one sets the song's duration and ends the loop; videos without one are
                    // skipped.
                    String dStr = v.getContentDetails().getDuration();
                    if (dStr == null) {
                        continue;
                    }
                    song.setYoutubeDuration(Converter.timeIsoToD(dStr));
                    Log.i("youtube", "song length " + dStr + " -> " + song.getYoutubeDuration());
                    break;
                }
            }
        } catch (IOException ie) {
            Log.e("Youtube VD", "error getting details " + ie);
        }
    }

    /**
     * Copies the video id, the title and whichever of the high, medium and default thumbnail URLs
     * exist into a new Song, then wraps it in a SongItem marked as coming from YouTube.
     */
    private SongItem createItemFromResult(SearchResult res) {
        Song song = new Song();
        song.setYoutubeId(res.getId().getVideoId());
        song.setYoutubeTitle(res.getSnippet().getTitle());
        ThumbnailDetails td = res.getSnippet().getThumbnails();
        if (td != null) {
            Thumbnail tmb = td.getHigh();
            if (tmb != null) {
                song.setYoutubeThumbHiRes(tmb.getUrl());
            }
            tmb = td.getMedium();
            if (tmb != null) {
                song.setYoutubeThumbMedRes(tmb.getUrl());
            }
            tmb = td.getDefault();
            if (tmb != null) {
                song.setYoutubeThumbDefRes(tmb.getUrl());
            }
        }

        Log.i("YoutubeSearch", song.getYoutubeId() + " | " + song.getYoutubeTitle());

        SongItem item = new SongItem(SongItem.SRC_YOUTUBE);
        item.setTitle(song.getYoutubeTitle());
        item.setSong(song);
        return item;
    }

    class YtSearchTask extends AsyncTask<YouTube.Search.List, Void, SearchListResponse> {

        /**
         * On success, posts YOUTUBE_RESULTS with one item per result, in response order; an empty
         * response posts nothing.
         */
        @Override
        protected SearchListResponse doInBackground(YouTube.Search.List... params) {
            SearchListResponse result = null;
            try {
                result = params[0].execute();

                if (result != null && !result.isEmpty()) {
                    SongLibraryEvent event = new SongLibraryEvent(SongLibraryEvent.YOUTUBE_RESULTS);
                    List<LibraryItem> itemList = new ArrayList<LibraryItem>();

                    for (SearchResult res : result.getItems()) {
                        itemList.add(createItemFromResult(res));
                    }

                    event.setItems(itemList);
                    EventBus.getDefault().post(event);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An event without items ends the search on screen.
                EventBus.getDefault().post(new SongLibraryEvent(SongLibraryEvent.YOUTUBE_RESULTS));
            }
            return result;
        }
    }

    class YtMatchTask extends AsyncTask<YouTube.Search.List, Void, Void> {

        /**
         * The hashCode of the SongItem being matched, copied onto the found item.
         */
        private int sourceId;

        public YtMatchTask(int sourceId) {
            this.sourceId = sourceId;
        }

        /**
         * Posts SONG_MATCHED holding the first result, or an empty item list when the response has
         * no items. An IOException only prints the stack trace, so no event is posted in that
         * case.
         */
        @Override
        protected Void doInBackground(YouTube.Search.List... params) {
            try {
                SearchListResponse result = params[0].execute();

                if (result != null && !result.isEmpty()) {
                    SongLibraryEvent event = new SongLibraryEvent(SongLibraryEvent.SONG_MATCHED);
                    List<LibraryItem> itemList = new ArrayList<>();
                    List<SearchResult> srl = result.getItems();
                    if (srl != null && !srl.isEmpty()) {
                        SearchResult res = srl.get(0);
                        Log.w("yt ctrl", "found match " + res.getId().toString());
                        SongItem item = createItemFromResult(res);
                        item.setMatchedSongItemId(sourceId);
                        itemList.add(item);
                    }

                    event.setItems(itemList);
                    EventBus.getDefault().post(event);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
