/*
 * Builds and drives a panel that shows an album's cover, name, total duration, song count, source
 * and song list. displayAlbum fills the panel each time it is shown, and after the first album
 * with songs it reuses a single AlbumSongsAdapter. The cover's measured height is captured in
 * onLayoutChange and sizes the cover request; half of it goes to the adapter, and it stays zero
 * until the image has been laid out. The add-all button starts a chain: onClick adds the first
 * remaining song, and each markSongItemAsAdded call asks for the next one until none remains.
 */
package fr.zaldevex.container;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.zaldevex.R;
import fr.zaldevex.activity.BaseActivity;
import fr.zaldevex.adapter.AlbumSongsAdapter;
import fr.zaldevex.graphics.ImageLoader;
import fr.zaldevex.model.Album;
import fr.zaldevex.model.SongItem;
import fr.zaldevex.util.Converter;

import java.util.ArrayList;
import java.util.List;

public class AlbumContainer implements View.OnClickListener, View.OnLayoutChangeListener {
    private BaseActivity activity;
    private View rootView;
    private ImageView thumbImage;
    private TextView nameText;
    private TextView songCountText;
    private TextView durationText;
    private ListView songsList;
    private TextView sourceText;
    private TextView addAllButton;
    private AlbumSongsAdapter adapter;
    /**
     * True once add-all has been clicked for the album now shown; displayAlbum resets it.
     */
    private boolean addedAllClicked;
    private int albumImageHeight;

    public AlbumContainer(BaseActivity activity) {
        this.activity = activity;
        rootView = View.inflate(activity, R.layout.view_album_details, null);
        rootView.setOnClickListener(this);

        thumbImage = (ImageView) rootView.findViewById(R.id.album_image);
        thumbImage.addOnLayoutChangeListener(this);

        nameText = (TextView) rootView.findViewById(R.id.title_text);
        nameText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "francois_one.otf"));
        songCountText = (TextView) rootView.findViewById(R.id.song_count_text);
        sourceText = (TextView) rootView.findViewById(R.id.source_text);
        addAllButton = (TextView) rootView.findViewById(R.id.add_all_button);
        addAllButton.setOnClickListener(this);
        durationText = (TextView) rootView.findViewById(R.id.duration_text);
        songsList = (ListView) rootView.findViewById(R.id.songs_list);
    }

    public void displayAlbum(Album album) {
        // A new album starts with the chain off, so songs later marked as added for it do not
        // continue an earlier add-all.
        addedAllClicked = false;
        addAllButton.setText(R.string.add_all_songs);

        String url = album.getImageUrl();
        if(url == null || url.isEmpty())
            thumbImage.setImageResource(R.drawable.icon_album);
        else {
            ImageLoader.request().load(url).asBitmap()
                    .override(albumImageHeight, albumImageHeight)
                    .placeholder(R.drawable.icon_album).dontAnimate()
                    .into(thumbImage);
        }

        nameText.setText(album.getName());
        // The duration must be computed before getDuration is read.
        album.computeDuration();
        durationText.setText(Converter.intToSongDuration(album.getDuration(), activity));

        List<SongItem> songs = album.getSongItems();
        // A null or empty song list empties the list, the count and the source.
        if(songs != null && !songs.isEmpty()) {
            if(adapter == null) {
                // The footer is added only together with the first adapter, so later calls do not
                // stack footers; it is a blank view with bottom padding.
                songsList.addFooterView(getListFooter());
                // The adapter holds its own copy of the list, so later albums refill it through
                // clear and addAll rather than replacing it.
                adapter = new AlbumSongsAdapter(activity, new ArrayList<SongItem>(songs), albumImageHeight / 2);
                songsList.setAdapter(adapter);
            } else {
                adapter.clear();
                adapter.addAll(songs);
            }
            songCountText.setText(String.format(activity.getString(R.string.song_count), songs.size()));
            // The source shown comes from the first song only; getSource maps any unknown id to
            // the local library.
            String s = getSource(songs.get(0).getSource());
            Log.w("album", "source "+s);
            sourceText.setText(s);
        } else {
            if(adapter != null) {
                adapter.clear();
            }
            songCountText.setText(String.format(activity.getString(R.string.song_count), 0));
            sourceText.setText("");
        }
        rootView.setVisibility(View.VISIBLE);
        rootView.requestLayout();
    }

    public void hide() {
        rootView.setVisibility(View.INVISIBLE);
    }

    public boolean isVisible() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        // Only the first click starts the chain. Each later item is requested from
        // markSongItemAsAdded. Before any album with songs there is nothing to add.
        if(v == addAllButton){
            if(!addedAllClicked && adapter != null) {
                adapter.addNextRemainingItem();
            }
            addedAllClicked = true;
        }
    }

    /**
     * Requires an adapter, which exists only after an album with songs has been displayed. While
     * the chain is active and addNextRemainingItem reports nothing left, the button text changes
     * to say all songs were added.
     */
    public void markSongItemAsAdded(int id) {
        adapter.getAddedIds().add(id);
        adapter.notifyDataSetInvalidated();
        if(addedAllClicked && !adapter.addNextRemainingItem())
            addAllButton.setText(R.string.all_songs_added);
    }

    // Anything but SoundCloud and Spotify is the local library
    private String getSource(int srcId) {
        int sid = R.string.local_library;
        if(srcId == SongItem.SRC_SOUNDCLOUD)
            sid = R.string.soundcloud;
        else if(srcId == SongItem.SRC_SPOTIFY)
            sid = R.string.spotify;
        return activity.getString(sid);
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(v == thumbImage) {
            // This value is updated on every layout of the cover; displayAlbum uses whatever value
            // was captured last.
            albumImageHeight = v.getHeight();
            Log.i("album", "image height " + albumImageHeight);
        }
    }

    protected View getListFooter() {
        View v = new TextView(activity);
        // The bottom padding is one and a half image sizes in integer math, evaluated left to
        // right: 41 px gives 41*3 = 123, and 123/2 = 61 px.
        v.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.playlist_images_size) * 3/2);
        return v;
    }
}
