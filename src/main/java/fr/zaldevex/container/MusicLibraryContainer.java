/*
 * Shows the music library as a vertical list of views inside a scroll view: one header per source,
 * album rows, and song or search-result rows. Each row carries its model object as its view tag,
 * and that tag decides both where the row sits and what a click on it does. addItems inserts songs
 * and swaps a source header for its collapsed form with an album row below it. initedSources
 * records which sources currently have that row, and clearSourceAlbums removes it again. Clicks
 * become SongLibraryEvents on the default EventBus, and submitting the search bar starts a search.
 */
package fr.zaldevex.container;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.zaldevex.R;
import fr.zaldevex.controller.YoutubeSearchController;
import fr.zaldevex.event.SongLibraryEvent;
import fr.zaldevex.event.UiEvent;
import fr.zaldevex.graphics.BitmapTools;
import fr.zaldevex.graphics.ImageLoader;
import fr.zaldevex.model.Album;
import fr.zaldevex.model.AlbumRowItem;
import fr.zaldevex.model.LibraryItem;
import fr.zaldevex.model.SongItem;
import fr.zaldevex.model.SourceItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class MusicLibraryContainer implements View.OnClickListener, TextView.OnEditorActionListener{

    /**
     * Every entry gets a header view, tagged with a SourceItem, when the constructor runs; only
     * the SoundCloud source is listed.
     */
    private static final int[] sourceTypes = {LibraryItem.TYPE_SOURCE_SOUNDCLOUD};

    /**
     * Per instance, so no view of an earlier screen is kept.
     */
    private Map<Integer, View> sourceViews;
    /**
     * Holds the source types whose album row is in the list: addItems adds to it,
     * clearSourceAlbums removes from it, and isSourceInited reads it.
     */
    private Set<Integer> initedSources;

    private LinearLayout selectionView;
    private Activity activity;
    private int albumImageSize, sourceMargin;
    private EditText searchBar;
    private View clearSearchButton;

    public MusicLibraryContainer(Activity a){
        activity = a;
        // The width of the album icon sets the album thumbnail size, the header margin (a third of
        // it) and the list's bottom padding (twice it); a width of 90 gives a margin of 30 and
        // padding of 180.
        albumImageSize = BitmapTools.getSize(activity.getResources(), R.drawable.icon_album).outWidth;
        searchBar = (EditText) activity.findViewById(R.id.youtube_search_edit);
        searchBar.setOnEditorActionListener(this);
        searchBar.setVisibility(View.GONE);
        clearSearchButton = activity.findViewById(R.id.clear_search_button);
        clearSearchButton.setOnClickListener(this);
        clearSearchButton.setVisibility(View.GONE);
        selectionView = (LinearLayout) activity.findViewById(R.id.selection_view);
        sourceViews = new HashMap<>();
        initedSources = new HashSet<>();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sourceMargin = albumImageSize / 3;
        lp.topMargin = lp.bottomMargin = sourceMargin;
        for(int srcType : sourceTypes) {
            SourceItem item = new SourceItem(srcType);
            final View srcView = createViewFor(srcType, false);
            srcView.setOnClickListener(this);
            srcView.setTag(item);
            sourceViews.put(srcType, srcView);

            selectionView.addView(srcView, lp);
        }
        selectionView.setPadding(0, 0, 0, albumImageSize * 2);
    }


    /**
     * Songs go in at their position in items, ahead of any headers; after showSearchResults hides
     * the headers, three songs fill children 0 to 2. The source of an album row comes from its
     * first album only.
     */
    public void addItems(LibraryItem... items) {
        for(int i = 0; i < items.length; i++) {
            LibraryItem item = items[i];
            switch (item.getType()) {
                case LibraryItem.TYPE_SONG:
                    View v = addItemView(item, i);

                    initSongViews((SongItem) item, v);
                    break;

                case LibraryItem.TYPE_ALBUM_ROW:
                    AlbumRowItem albumsItem = (AlbumRowItem) item;
                    List<Album> as = albumsItem.getAlbums();
                    // A null or empty album list adds nothing.
                    if((as != null && !as.isEmpty())){
                        int srcType = as.get(0).getSource();
                        v = sourceViews.remove(srcType);

                        // A second row for the same source puts the header back and is skipped;
                        // later items in this call are still added.
                        if(!initedSources.add(srcType)){
                            Log.i("musiclibrary", "album row of this type was already added " + srcType);
                            sourceViews.put(srcType, v);
                            continue;
                        }

                        // Reached with the source already added to initedSources, so it stays
                        // marked even though no row was inserted.
                        if(v == null) {
                            continue;
                        }

                        Object tag = v.getTag();
                        int index = selectionView.indexOfChild(v);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.topMargin = lp.bottomMargin = sourceMargin;
                        // A header that is not a child of the list gets no album row. Otherwise
                        // the full header is swapped for the collapsed layout at the same index.
                        // The SourceItem tag is copied to it and to its refresh button, so either
                        // one runs the source branch of onClick. The album row goes at index + 1,
                        // directly below the header, which is where clearSourceAlbums looks for
                        // it.
                        if (index >= 0) {
                            selectionView.removeView(v);
                            v = createViewFor(srcType, true);
                            View rb = v.findViewById(R.id.refresh_button);
                            v.setTag(tag);
                            rb.setTag(tag);
                            rb.setOnClickListener(this);

                            selectionView.addView(v, index, lp);
                            sourceViews.put(srcType, v);
                            v = addItemView(item, index + 1);

                            initAlbumViews(albumsItem, v);
                        }
                    }
            }
        }
    }

    /**
     * Walks backwards so that removing a child never shifts one not yet visited. It removes
     * SongItem-tagged rows and makes every other child visible again, which undoes the hiding done
     * by showSearchResults.
     */
    public void clearSongs(){
        // remove all song views
        for(int i = selectionView.getChildCount() - 1; i >= 0; i--){
            View v =  selectionView.getChildAt(i);
            Object tag = v.getTag();
            if(tag != null && tag instanceof SongItem) {
                selectionView.removeViewAt(i);
            }else{
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showSearchResults(LibraryItem... items){
        ((ScrollView) selectionView.getParent()).smoothScrollTo(0, 0);
        clearSongs();
        // hide all source views
        for(int i = selectionView.getChildCount() - 1; i >= 0; i--){
            selectionView.getChildAt(i).setVisibility(View.GONE);
        }
        addItems(items);
    }

    public boolean isSourceInited(int sourceType){
        return initedSources.contains(sourceType);
    }

    /**
     * Each row's tag is its item, which onClick reads to pick the event it posts.
     */
    private View addItemView(LibraryItem item, int index){
        View v = createViewFor(item.getType(), false);
        v.setTag(item);
        v.setOnClickListener(this);
        selectionView.addView(v, index);
        return v;
    }

    /**
     * Any type not listed, TYPE_SONG included, gets item_song. collapsed matters only for source
     * headers. Inflating with no parent leaves the layout params to the later addView.
     */
    private View createViewFor(int sourceItemType, boolean collapsed) {
        int layoutId = R.layout.item_song;
        View result;

        switch (sourceItemType) {
            case LibraryItem.TYPE_SOURCE_SOUNDCLOUD:
                layoutId = collapsed? R.layout.item_source_soundcloud_collapsed : R.layout.item_source_soundcloud;
                break;
            case LibraryItem.TYPE_SOURCE_SPOTIFY:
                layoutId = collapsed? R.layout.item_source_spotify_collapsed : R.layout.item_source_spotify;
                break;
            case LibraryItem.TYPE_SOURCE_LOCAL:
                layoutId = collapsed? R.layout.item_source_local_collapsed : R.layout.item_source_local;
                break;
            case LibraryItem.TYPE_ALBUM_ROW:
                layoutId = R.layout.item_album_row;
                break;
        }

        result = View.inflate(activity, layoutId, null);

        return result;
    }

    /**
     * Adds one item_album view per album. An album with no image URL keeps the layout's own image;
     * the others load a square thumbnail of albumImageSize with the album icon as placeholder. The
     * Album tag makes a click post ALBUM_SELECTED.
     */
    private void initAlbumViews(AlbumRowItem item, View itemView) {
        LinearLayout ll = (LinearLayout) itemView.findViewById(R.id.albums_group);
        // init album group
        for(Album a : item.getAlbums()){
            View va = View.inflate(activity, R.layout.item_album, null);
            ll.addView(va);
            TextView tt = (TextView) va.findViewById(R.id.album_text);
            tt.setText(a.getName());

            String imgUrl = a.getImageUrl();
            if(imgUrl != null) {
                ImageView iv = (ImageView) va.findViewById(R.id.album_image);
                ImageLoader.request().load(imgUrl)
                        .placeholder(R.drawable.icon_album)
                        .override(albumImageSize, albumImageSize)
                        .dontAnimate()
                        .into(iv);
            }
            va.setTag(a);
            va.setOnClickListener(this);
        }
    }

    private void initSongViews(LibraryItem item, View itemView) {
        TextView tt = (TextView) itemView.findViewById(R.id.title_text);

        // The font is created from the asset again for every song row.
        tt.setTypeface(Typeface.createFromAsset(activity.getAssets(), "francois_one.otf"));

        tt.setText(item.getTitle());
    }

    @Override
    public void onClick(View v) {
        // A SourceItem first drops that source's album row and then posts ITEM_SELECTED; a
        // SongItem posts ITEM_SELECTED; an Album posts ALBUM_SELECTED; any other tag posts
        // nothing.
        Object tag = v.getTag();
        if(tag != null){
            SongLibraryEvent e = null;
            if(tag instanceof SourceItem){
                clearSourceAlbums((SourceItem) tag);

                e = new SongLibraryEvent(SongLibraryEvent.ITEM_SELECTED);
                e.setSelectedItem((LibraryItem) tag);

            } else if (tag instanceof SongItem) {
                e = new SongLibraryEvent(SongLibraryEvent.ITEM_SELECTED);
                e.setSelectedItem((LibraryItem) tag);

            }else if (tag instanceof Album){
                e = new SongLibraryEvent(SongLibraryEvent.ALBUM_SELECTED);
                e.setAlbum((Album) tag);
            }

            if(e != null) {
                EventBus.getDefault().post(e);
            }
        }

        // Checked apart from the tag branch, since the clear button is given no tag here.
        if(v == clearSearchButton){
            searchBar.setText("");
            clearSongs();
        }
    }

    protected void clearSourceAlbums(SourceItem item){
        int srcType = item.getType();
        View sourceView = sourceViews.get(srcType);
        if(sourceView != null){
            int index = selectionView.indexOfChild(sourceView);
            // The header must have a child after it; the row is removed only while the source is
            // still marked, and unmarking it lets addItems insert a fresh row later.
            if(index >= 0 && index + 1 < selectionView.getChildCount()){
                // remove album row
                if(initedSources.remove(srcType)) {
                    selectionView.removeViewAt(index + 1);
                    Log.w("music library", "cleared albums for source " + srcType);
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Reads the search bar whatever view fired. "a" is ignored and returns false, which leaves
        // the action to the editor; "ab" starts a search, shows the progress UI and consumes the
        // action.
        Editable s = searchBar.getText();
        if(s != null && s.length() >= 2) {
            YoutubeSearchController.getInstance().search(s.toString());
            result = true;

            EventBus.getDefault().post(new UiEvent(UiEvent.SHOW_PROGRESS));
        }

        return result;
    }
}
