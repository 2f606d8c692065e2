/*
 * Shows songs from ArrayAdapter's own backing list as item_song rows with art, title, artist and
 * duration, highlighting the row at selectedIndex. Art loads asynchronously into a new SongHolder
 * on each bind, and the holder applies its bitmap only while it is still the thumbnail's tag.
 */
package fr.zaldevex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import fr.zaldevex.R;
import fr.zaldevex.graphics.ImageLoader;
import fr.zaldevex.model.Song;

import java.util.List;

public class SongsAdapter extends ArrayAdapter<Song> {
    /**
     * imageSize is the art edge length in pixels. Zero or less skips the remote art and loads
     * icon_song at its original size.
     */
    protected int imageSize, selColor, defaultColor;
    /**
     * selectedIndex starts at 0, so the first row is highlighted until setSelectedIndex is called.
     */
    protected int selectedIndex;

    protected TextView selSongText, selArtistText;

    public SongsAdapter(Context context, List<Song> obj, int imageWidth) {
        super(context, 0, obj);
        imageSize = imageWidth;
        selColor = context.getResources().getColor(R.color.yellow_dandelion);
        defaultColor = context.getResources().getColor(android.R.color.white);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View songView = convertView;
        if (songView == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            songView = vi.inflate(R.layout.item_song, null);
        }

        Song song = getItem(position);

        String url = song.getArtUrl();

        ImageView songImage = (ImageView) songView.findViewById(R.id.song_thumbnail);
        // The holder tags songImage when constructed, so only this bind's load can set the image.
        SongHolder holder = new SongHolder(songImage);

        // Remote art is used only with a url and a positive imageSize; otherwise icon_song is
        // loaded.
        if(url != null && imageSize > 0) {
            ImageLoader.request().load(url).asBitmap()
                    .dontAnimate()
                    .override(imageSize, imageSize).centerCrop()
                    .into(holder);
        } else {
            // Without a positive size the icon keeps its own size.
            int size = imageSize > 0 ? imageSize : Target.SIZE_ORIGINAL;
            ImageLoader.request().load(R.drawable.icon_song).asBitmap()
                    .dontAnimate()
                    .override(size, size).centerCrop()
                    .into(holder);
        }

        TextView t = (TextView) songView.findViewById(R.id.title_text);
        // The typeface is created from assets again on every bind.
        t.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "francois_one.otf"));
        t.setText(song.getSongName());

        TextView a = (TextView) songView.findViewById(R.id.artist_text);
        a.setText(song.getArtistName());

        // Both branches set the colours explicitly, because a recycled view keeps the colours of
        // the row it showed before.
        if(position == selectedIndex) {
            setTextColor(selSongText, selArtistText, defaultColor);
            setTextColor(t, a, selColor);
        } else {
            setTextColor(t, a, defaultColor);
        }

        t = (TextView) songView.findViewById(R.id.duration_text);
        t.setText(song.getDurationString());

        return songView;
    }

    /**
     * Resets the remembered highlighted texts, which setTextColor skips when null, then redraws so
     * that getView colours the new row.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        setTextColor(selSongText, selArtistText, defaultColor);
        notifyDataSetChanged();
    }

    void setTextColor(TextView tt, TextView at, int color) {
        if(tt != null) {
            tt.setTextColor(color);
        }
        if(at != null) {
            at.setTextColor(color);
        }
    }

    class SongHolder extends SimpleTarget<Bitmap> {

        ImageView songImage;

        public SongHolder(ImageView view) {
            this.songImage = view;
            songImage.setTag(this);
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            if(songImage.getTag() == this)
                songImage.setImageBitmap(resource);
        }
    }
}
