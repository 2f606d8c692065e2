/*
 * Binds playlists to item_playlist rows, listing each row's current song plus the next two titles
 * and a count of the songs after them. The current song's art becomes the background of the
 * rlPreview layout rather than a thumbnail. The adapter holds its own items list: addAllNew,
 * clearFavorites and clear keep nearby playlists first and favourites directly after the last
 * nearby entry, while other playlists are appended, with lastAround and lastFavorite marking the
 * block ends. Avatars and art load asynchronously into targets that compare themselves with a
 * view's tag before applying a result. A row's refresh button reloads that playlist off the UI
 * thread and merges it back by object id.
 */
package fr.zaldevex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.parse.ParseUser;

import fr.zaldevex.R;
import fr.zaldevex.controller.DataRetriever;
import fr.zaldevex.event.DataRetrievedEvent;
import fr.zaldevex.graphics.BitmapTools;
import fr.zaldevex.graphics.ImageLoader;
import fr.zaldevex.graphics.PlaylistColors;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.Song;
import fr.zaldevex.model.User;
import fr.zaldevex.util.Converter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for each row's refresh button, reading the playlist from the button's
 * tag.
 */
public class PlaylistsAdapter extends ArrayAdapter<Playlist> implements View.OnClickListener {
    /**
     * Backing list for getCount, getItem and getView. The superclass gets no list, so its own
     * storage stays empty and only the methods here change the rows.
     */
    private List<Playlist> items = new ArrayList<>();
    private SimpleDateFormat dateFormat;
    private Bitmap userPlaceholder;
    /**
     * Avatar and art edge length in pixels, taken from the playlist_images_size dimension.
     */
    private int dia;
    /**
     * lastAround is the newest appended nearby playlist and anchors the favourites block, while
     * lastFavorite is that block's bottom entry. Each is null when its block is empty.
     */
    private Playlist lastAround, lastFavorite;
    /**
     * Reassigned on every getView, so it holds the join-live icon of the most recently bound row.
     */
    private ImageView ivJoinLive;

    /**
     * A null or empty list leaves the adapter empty. Otherwise the elements are copied into items,
     * so later changes to obj's list are not seen here.
     */
    public PlaylistsAdapter(Context c, List<Playlist> obj) {
        super(c, 0);
        if (obj != null && obj.size() != 0) {
            items.addAll(obj);
        }

        dateFormat = new SimpleDateFormat("MMM dd / HH:mm:ss.SSS");
        dia = c.getResources().getDimensionPixelSize(R.dimen.playlist_images_size);
        Log.d("playlist", "dj pic diameter=" + dia);
    }

    /**
     * Single-playlist form. The playlist is added as given, even when null, and getView then skips
     * it.
     */
    public PlaylistsAdapter(Context c, Playlist obj) {
        super(c, 0);
        items.add(obj);

        dateFormat = new SimpleDateFormat("MMM dd / HH:mm:ss.SSS");
        dia = c.getResources().getDimensionPixelSize(R.dimen.playlist_images_size);
        Log.d("playlist", "dj pic diameter=" + dia);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Playlist getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The playlist's hashCode serves as the row id, so ids stay stable only while that
        // hashCode stays the same for the row's object.
        return items.get(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public List<Playlist> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            view = vi.inflate(R.layout.item_playlist, null);
        }

        ImageView bkImage = (ImageView) view.findViewById(R.id.background_image);
        // Background and ring colour are picked by position, so they belong to the row slot rather
        // than to the playlist.
        bkImage.setBackgroundResource(PlaylistColors.getBackgroundResourceId(position));

        Playlist playlist = items.get(position);

        //DJ name
        TextView t = (TextView) view.findViewById(R.id.name_text);
        //DJ picture
        ImageView djImage = (ImageView) view.findViewById(R.id.dj_image);
        RelativeLayout rlPreview = (RelativeLayout) view.findViewById(R.id.rlPreview);
        ivJoinLive = (ImageView) view.findViewById(R.id.ivJoinLive);

        // A null entry binds nothing, and the view is returned unchanged.
        if (playlist != null) {
            // A recycled view may still wait for the previous row's avatar.
            djImage.setTag(null);
            ParseUser pu = playlist.getOwner();
            // Without an owner, the name is blank, the avatar is the generic user_background
            // drawable, and no load is started.
            if (pu != null) {
                User user = new User(pu);
                String s = user.getName();
                // The shown name falls back from name to display name to username, skipping null
                // or empty values.
                if (s == null || s.isEmpty()) {
                    s = user.getDisplayName();
                }
                if (s == null || s.isEmpty()) {
                    s = pu.getUsername();
                }
                t.setText(s);

                String url = user.getAvatarUrl(false);
                int ringColor = PlaylistColors.getRingColor(position);
                if (url != null) {
                    // Creating the holder tags djImage with it, so a load started by an earlier
                    // bind of this view is ignored when it arrives.
                    PlaylistHolder holder = new PlaylistHolder(djImage, ringColor);
                    ImageLoader.request().load(url).asBitmap()
                        .override(dia, dia)
                        .centerCrop().dontAnimate().into(holder);
                } else {
                    // With no avatar url, the cached placeholder shows immediately. The null tag
                    // set above makes any pending avatar load for this view drop its result.
                    djImage.setImageBitmap(getUserPlaceholder(ringColor));
                }
            } else {
                t.setText("");
                djImage.setImageResource(R.drawable.user_background);
            }

            //playlist start time
            TextView t1 = (TextView) view.findViewById(R.id.start_text);
            // The converted song start is read by Date as epoch milliseconds.
            Date date = new Date(Converter.timeDToL(playlist.getSongStart()));
            t1.setText(dateFormat.format(date));

            //refresh button
            View rb = view.findViewById(R.id.refresh_playlist_button);
            // The tag is rebound on each call, so a recycled button reloads the playlist currently
            // shown in this row.
            rb.setTag(playlist);
            rb.setOnClickListener(this);

            // current song title
            t1 = (TextView) view.findViewById(R.id.current_song_text);
            t1.setText("");
            TextView tvSecond = (TextView) view.findViewById(R.id.second_song_text);
            TextView tvThird = (TextView) view.findViewById(R.id.third_song_text);
            // The extra title lines and the remaining-count label are reset first, since a
            // recycled row may still show another playlist's values.
            tvSecond.setText("");
            tvThird.setText("");
            // For nb song left
            TextView tvNbLeft = (TextView) view.findViewById(R.id.nb_song_left);
            tvNbLeft.setVisibility(View.GONE);

            ImageView songImage = (ImageView) view.findViewById(R.id.song_image);
            // A recycled row shows no art and takes no late load of the previous one.
            songImage.setTag(null);
            // Clearing rlPreview's background together with the tag keeps a recycled row from
            // showing the previous playlist's art.
            rlPreview.setBackground(null);

            List<Song> songs = playlist.getSongs();

            if (songs != null) {
                int index = playlist.getSongIndex();
                // Titles and art are filled only when the song list exists and the song index lies
                // within it; otherwise every title stays blank and the count stays hidden.
                if (index >= 0 && index < songs.size()) {
                    Song s = songs.get(index);
                    t1.setText("" + s.getTitle());

                    String url = null;
                    int src = s.getSource();
                    // SoundCloud and YouTube songs give an art url; any other source keeps url
                    // null and loads icon_song at dia by dia instead.
                    if (src == Song.SRC_SOUNDCLOUD) {
                        url = s.getSoundCloudArt();
                    } else if (src == Song.SRC_YOUTUBE) {
                        url = s.getYoutubeThumbHiRes();
                    }

                    SongImageTarget target = new SongImageTarget(rlPreview);
                    // songImage gets no bitmap here; its tag only marks which SongImageTarget owns
                    // the row, and the target finds it again through rlPreview.
                    songImage.setTag(target);
                    if(url != null) {
                        ImageLoader.request().load(url).asBitmap()
                                .dontAnimate()
                                .into(target);
                    } else {
                        ImageLoader.request().load(R.drawable.icon_song).asBitmap()
                                .override(dia, dia).dontAnimate()
                                .into(target);
                    }

                    // The next two songs after the current index fill the second and third lines
                    // when they exist. For example, 5 songs at index 1 show songs 2 and 3.
                    index++;
                    if (index >= 0 && index < songs.size()) {
                        Song s1 = songs.get(index);
                        tvSecond.setText("" + s1.getTitle());
                    }
                    index++;
                    if (index >= 0 && index < songs.size()) {
                        Song s1 = songs.get(index);
                        tvThird.setText("" + s1.getTitle());
                    }

                    // After this step index is the current position plus three, so the count is
                    // the number of songs after the three shown. For example, 5 songs at index 1
                    // give 5 - 4 = 1 and "+ 1 more", while at index 3 the result is -1 and the
                    // label stays hidden.
                    index++;
                    int iNbLeft = songs.size() - index;
                    if (iNbLeft > 0) {
                        tvNbLeft.setText("+ " + String.valueOf(iNbLeft) + " more");
                        tvNbLeft.setVisibility(View.VISIBLE);
                    } else {
                        tvNbLeft.setVisibility(View.GONE);
                    }
                }
            }
        }

        return view;
    }

    /**
     * Built on the first call by decoding and cropping placeholder_user, then cached; later calls
     * return that bitmap. The scale is source width divided by dia, e.g. 300 px over 100 gives
     * 3.0.
     */
    private Bitmap getUserPlaceholder(int ringColor) {
        if(userPlaceholder == null) {
            Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.placeholder_user);
            float scale = (float) bmp.getWidth() / dia;
            userPlaceholder = BitmapTools.getCroppedBitmap(bmp, 15, ringColor, scale);
        }
        return userPlaceholder;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, so an AdapterView never swaps in its empty view.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Only a view tagged with a Playlist starts a reload, and the task receives that
        // playlist's object id.
        if(tag != null && tag instanceof Playlist) {
            String id = ((Playlist)tag).getObjectId();
            new RefreshPlaylistTask().execute(id);
        }
    }

    /**
     * Copies p into the first displayed playlist with the same object id, keeping the existing
     * instance, then redraws. If no id matches, nothing happens.
     */
    public void updatePlaylist(Playlist p) {
        for(int i = 0; i < getCount(); i++) {
            Playlist dispItem = items.get(i);
            if(dispItem.getObjectId().equals(p.getObjectId())) {
                dispItem.copyFrom(p);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Skips any playlist already in items, judged by Playlist's equals, and logs it. The others
     * are placed by category, and a single redraw follows if at least one was new.
     */
    public void addAllNew(List<Playlist> pl, int playlistsCategory) {
        boolean changed = false;
        for(Playlist p : pl) {
            if(!items.contains(p)) {
                changed = true;
               // An unmatched category adds nothing, yet still marks the list as changed.
               switch (playlistsCategory) {
                   case DataRetrievedEvent.PLAYLISTS:
                       items.add(items.size(), p);
                       break;
                   case DataRetrievedEvent.FAVORITE_PLAYLISTS:
                       // Favourites are inserted just after lastAround, or at index 0 with no
                       // nearby block. For example, [A, B] with lastAround B becomes [A, B, F1]
                       // and then [A, B, F2, F1].
                       int lfi = 0;
                       if(lastAround != null) {
                           lfi = items.indexOf(lastAround) +1;
                       }
                       Log.w("pladapter", "last fav index " + lfi);
                       items.add(lfi, p);
                       // The first favourite is pushed down by each later one, so it stays the
                       // last of the block.
                       if(lastFavorite == null) {
                           lastFavorite = p;
                       }
                       break;
                   case DataRetrievedEvent.NEARBY_PLAYLISTS:
                       // Nearby entries go to the end, and the newest becomes lastAround for later
                       // favourites.
                       items.add(p);
                       lastAround = p;
                       break;
               }
            } else {
                Log.w("pladapter", "playlist already displayed ! " + p.getObjectId());
            }
        }
        if(changed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes entries from just after lastAround up to and including lastFavorite. For example,
     * [A, B, F2, F1] with lastAround B and lastFavorite F1 gives start 2 and end 4, and two
     * removals leave [A, B].
     */
    public void clearFavorites() {
        int start = 0;
        int end = items.size();
        if(lastAround != null) {
            start = items.indexOf(lastAround) +1;
        }
        if(lastFavorite != null) {
            end = items.indexOf(lastFavorite) +1;
        }
        for(int i = start; i < end; i++) {
            // Each removal shifts the next entry down into start, so removing at the same index
            // end minus start times clears the block.
            items.remove(start);
        }
        lastFavorite = null;
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        Log.w("pladapter", "cleared playlists");
        items.clear();
        // Both markers are reset so that later additions rebuild the blocks from an empty list.
        lastAround = null;
        lastFavorite = null;
        notifyDataSetChanged();
    }

    class RefreshPlaylistTask extends AsyncTask<String, Void, Playlist> {
        @Override
        protected Playlist doInBackground(String... params) {
            // Fetches on a background thread. onPostExecute passes a non-null result to
            // updatePlaylist on the UI thread and ignores null.
            return DataRetriever.getInstance().refreshPlaylist(params[0]);
        }
        @Override
        protected void onPostExecute(Playlist playlist) {
            if(playlist != null) {
                updatePlaylist(playlist);
            }
        }
    }

    /**
     * Sets the song art as rlPreview's background. Unlike PlaylistHolder, getView tags it onto
     * song_image; the constructor does not.
     */
    class SongImageTarget extends SimpleTarget<Bitmap> {

        RelativeLayout playlistBackground;

        public SongImageTarget(RelativeLayout playlistBackground) {
            this.playlistBackground = playlistBackground;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // The full, unscaled bitmap becomes the preview layout's background, unless the row
            // was bound to another playlist meanwhile.
            Drawable dr = new BitmapDrawable(getContext().getResources(), resource);
            // The owner tag is read from song_image as found under rlPreview, so that view must
            // sit inside rlPreview for any result to be applied.
            if (playlistBackground != null && playlistBackground.findViewById(R.id.song_image).getTag() == this) {
                playlistBackground.setBackground(dr);
            }
        }
    }

    /**
     * Avatar target that tags djImage with itself when constructed, so only the newest request for
     * that view is applied.
     */
    class PlaylistHolder extends SimpleTarget<Bitmap> {

        ImageView djImage;
        int ringColor;

        public PlaylistHolder(ImageView view, int ringColor) {
            this.djImage = view;
            djImage.setTag(this);
            this.ringColor = ringColor;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            if(djImage.getTag() == this) {
                // Crops at scale 1, because the request already sized the bitmap to dia by dia
                // with centerCrop.
                djImage.setImageBitmap(BitmapTools.getCroppedBitmap(resource, 15, ringColor, 1));
            }
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // A failed load is only logged, and djImage keeps its previous content.
            Log.e("playlists", "glide image loading failed " + e);
            e.printStackTrace();
        }
    }
}
