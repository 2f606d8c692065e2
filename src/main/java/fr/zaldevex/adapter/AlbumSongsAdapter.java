/*
 * Shows an album's SongItems as rows with title, artist, duration, cover art and an add button,
 * keeping each row's views in an AlbumSongHolder stored as the row's tag. Tapping add, or calling
 * addNextRemainingItem, posts a SongLibraryEvent of type ITEM_SELECTED carrying the item on the
 * default EventBus. Items whose hashCode is in addedIds show the added label in white with no
 * click listener, and the set is exposed through getAddedIds.
 */
package fr.zaldevex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zaldevex.R;
import fr.zaldevex.event.SongLibraryEvent;
import fr.zaldevex.graphics.ImageLoader;
import fr.zaldevex.model.Song;
import fr.zaldevex.model.SongItem;
import fr.zaldevex.util.Converter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class AlbumSongsAdapter extends ArrayAdapter<SongItem> implements View.OnClickListener {

	private String addSongStr;
	private int addColor;

	private String addedStr;
	private int addedColor;

	private int songImageSize;

	private HashSet<Integer> addedIds;

	public AlbumSongsAdapter(Context context, List<SongItem> items, int songImageSize) {
		super(context, 0, items);

		addSongStr = context.getString(R.string.add_song);
		addedStr = context.getString(R.string.song_added);
		addColor = context.getResources().getColor(R.color.yellow_dandelion);
		addedColor = context.getResources().getColor(android.R.color.white);

		this.songImageSize = songImageSize;

		addedIds = new HashSet<>();

	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		if (result == null) {
			result = View.inflate(getContext(), R.layout.item_album_song_item, null);
		}

		// if holder can be reused do update
		Object tag = result.getTag();
		// A recycled row already has a holder, so only its content is refreshed; a freshly
		// inflated row gets a new holder.
		if (tag != null && tag instanceof AlbumSongHolder)
			((AlbumSongHolder) tag).updateViews(getItem(position));
		else
			result.setTag(new AlbumSongHolder(result, getItem(position)));

		return result;
	}

	/*click listeners*/

	@Override public void onClick(View v) {
		Object tag = v.getTag();
		// The add button's tag is the SongItem set in updateViews, which is how one listener
		// shared by all rows knows which item was tapped.
		if (tag != null && tag instanceof SongItem) {
			addItemToPlaylist((SongItem) tag);
		}
	}

	/*actions*/

	private void addItemToPlaylist(SongItem item) {
		SongLibraryEvent e = new SongLibraryEvent(SongLibraryEvent.ITEM_SELECTED);
		e.setSelectedItem(item);
		EventBus.getDefault().post(e);
	}

	/**
	 * Returns the live set itself, so changes made through it decide which rows show as added on
	 * their next bind.
	 */
	public Set<Integer> getAddedIds() {
		return addedIds;
	}

	/**
	 * Posts only the first item whose hash is not in addedIds and returns true; returns false for
	 * an empty list or when every hash is present. It does not add the hash itself, so repeated
	 * calls post the same item until the set changes.
	 */
	public boolean addNextRemainingItem() {
		boolean result =  false;

		for (int i = 0; i < getCount(); i++){
			SongItem item = getItem(i);
			if (!addedIds.contains(item.hashCode())) {
				Log.w("add next item ", i + " : " + item.hashCode());
				addItemToPlaylist(item);
				result = true;
				break;
			}
		}

		return result;
	}

	/* SongHolder ViewHolder */

	class AlbumSongHolder {
		public SongItem item;

		/*song line*/
		private ImageView songImage;
		private TextView titleText;
		private TextView artistText;
		private TextView addSongButton;
		private TextView durationText;

		public AlbumSongHolder(View root, SongItem item) {
			songImage = (ImageView) root.findViewById(R.id.song_image);
			titleText = (TextView) root.findViewById(R.id.song_name_text);
			artistText = (TextView) root.findViewById(R.id.artist_name_text);
			addSongButton = (TextView) root.findViewById(R.id.add_song_button);
			durationText = (TextView) root.findViewById(R.id.song_duration_text);

			updateViews(item);
		}

		public void updateViews(SongItem item) {
			this.item = item;

			addSongButton.setTag(item);

			durationText.setText(Converter.intToSongDuration(item.getDuration(), getContext()));

			Song song = item.getSong();
			if (song != null) {
				titleText.setText(song.getSongName());
				artistText.setText(song.getArtistName());

				// update image
				String url = item.getArtUrl();
				Log.w("album adapter", "src " + item.getSource() + " | " + "art: " + url);
				if (url == null || url.isEmpty()) {
					ImageLoader.request()
							.load(url)
							.placeholder(R.drawable.icon_song)
							.override(songImageSize, songImageSize)
							.dontAnimate()
							.into(songImage);
				} else {
					ImageLoader.request()
							.load(url)
							.placeholder(R.drawable.icon_song)
							.override(songImageSize, songImageSize)
							.dontAnimate()
							.into(songImage);
				}

				// Both states set text, color and listener explicitly because a recycled holder
				// keeps whatever the previous item left.
				if (addedIds.contains(item.hashCode())) {
					addSongButton.setText(addedStr);
					addSongButton.setTextColor(addedColor);
					addSongButton.setOnClickListener(null);
				} else {
					addSongButton.setText(addSongStr);
					addSongButton.setTextColor(addColor);
					addSongButton.setOnClickListener(AlbumSongsAdapter.this);
				}
			}
		}
	}

}
