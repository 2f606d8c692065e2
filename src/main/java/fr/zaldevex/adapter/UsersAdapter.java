/*
 * Binds a list of JSON user objects to list rows, showing each user's first name and email.
 * getView inflates a row only when no recycled view is given, then fills it from the item at that
 * position. setSelectedIndex stores an index, resets two remembered text views to the default
 * color through setTextColor and asks the list to redraw. SongHolder is a Glide bitmap target that
 * writes into its image view only while that view still carries it as its tag.
 */
package fr.zaldevex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import fr.zaldevex.R;

public class UsersAdapter extends ArrayAdapter<JSONObject> {
    protected int selectedIndex;
    protected int imageSize;
    protected TextView selSongText;
    protected TextView selArtistText;
    protected int selColor;
    protected int defaultColor;

    public UsersAdapter(Context context, List<JSONObject> items) {
        super(context, 0, items);
        // Both colors are resolved once here; setSelectedIndex applies defaultColor through
        // setTextColor.
        selColor = context.getResources().getColor(R.color.yellow_dandelion);
        defaultColor = context.getResources().getColor(android.R.color.white);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means there is no row to recycle; otherwise the old row is reused and
        // its texts are overwritten below.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_user, null);
        }
        JSONObject user = getItem(position);

        TextView tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
        TextView tvMail = (TextView) convertView.findViewById(R.id.tvMail);

        tvUsername.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "francois_one.otf"));

        // Cleared first: a missing "firstname" or "email" throws and skips the setters after it,
        // and a recycled row must not keep the previous user's texts.
        tvUsername.setText("");
        tvMail.setText("");
        try {
                tvUsername.setText(user.getString("firstname"));
                tvMail.setText(user.getString("email"));
            }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        setTextColor(selSongText, selArtistText, defaultColor);
        notifyDataSetChanged();
    }

    /**
     * Either view may be null, and a null one is skipped, so callers need not check before passing
     * them.
     */
    void setTextColor(TextView tt, TextView at, int color) {
            if (tt != null)
                tt.setTextColor(color);
            if (at != null)
                at.setTextColor(color);
    }

    class SongHolder extends SimpleTarget<Bitmap> {
        ImageView songImage;

        public SongHolder(ImageView view) {
            songImage = view;
            // The tag marks the newest target for this view; a later SongHolder on the same view
            // replaces it, so a load that finishes late for this older holder is dropped in
            // onResourceReady.
            songImage.setTag(this);
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            if (songImage.getTag() == this)
                songImage.setImageBitmap(resource);
        }
    }
}
