/*
 * Wraps one server-side Playlist record as a ParseObject, reading and writing each column through
 * the COL_ keys. Status is stored as a PlaylistStatus code and the song start as a double produced
 * by Converter. copyFrom and merge change only local values and never save; PushData reads the
 * same fields to build a push message, and merge applies a received one.
 */
package fr.zaldevex.model;

import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import fr.zaldevex.util.Converter;

import java.util.Date;
import java.util.List;

/**
 * Playlist data object, provides utility methods for consistent data management
 */
@ParseClassName("Playlist")
public class Playlist extends ParseObject {

	public static final String COL_NAME = "name";
	public static final String COL_PULSE = "pulse";
	public static final String COL_OWNER = "owner";
	public static final String COL_STATUS = "status";
	public static final String COL_SONGS = "songs";
	public static final String COL_UPDATED = "updatedAt";
	public static final String COL_SONG_START = "currentSong_startAt";
	public static final String COL_SONG_INDEX = "currentSongIndex";
	public static final String COL_LAST_PULSE_TIME = "lastPulseAt";
	public static final String COL_NTP_SERVER = "timingServerNTPAddress";
	public static final String COL_LOCATION = "location";
	public static final String COL_DISCOVER_KEY = "discoverKey";
	public static final String COL_NEXT_SONG_START = "nextSong_startAt";
	public static final String COL_NEXT_SONG_INDEX = "nextSongIndex";
	public static final String CLASS_NAME = "Playlist";
	/**
	 * Prefixed to the object id by getChannelName, so object id abc gives channel pl_abc.
	 */
	private static final String CHANNEL_PREFIX = "pl_";

	public String getNtpAddress() {
		return getString(Playlist.COL_NTP_SERVER);
	}

	public void setNtpAddress(String ntpAddr) {
		put(Playlist.COL_NTP_SERVER, ntpAddr);
	}

	/**
	 * Returns -1 when the column has never been set, so callers can tell no current song apart
	 * from index 0.
	 */
	public int getSongIndex() {
		int idx = -1;
		if(has(Playlist.COL_SONG_INDEX)) {
			idx = getInt(Playlist.COL_SONG_INDEX);
		}
		return idx;
	}

	public void setSongIndex(int idx) {
		put(Playlist.COL_SONG_INDEX, idx);
	}

	public double getSongStart() {
		return getDouble(Playlist.COL_SONG_START);
	}

	/**
	 * The value goes through Converter.timeLToD, so getSongStart returns the converted double, not
	 * the long given here; isValid converts it back with timeDToL.
	 */
	public void setSongStart(long songStart) {
		put(Playlist.COL_SONG_START, Converter.timeLToD(songStart));
		Log.w("playlist", "song start"+songStart+" ->"+getDouble(COL_SONG_START));
	}

	public int getStatus() {
		return getInt(Playlist.COL_STATUS);
	}

	public void setStatus(PlaylistStatus status) {
		put(Playlist.COL_STATUS, status.getCode());
	}

	/**
	 * True when the last pulse is more than 300000 ms (five minutes) older than the device clock;
	 * a pulse 4 minutes ago keeps the playlist alive.
	 */
	public boolean hasExpired() {
		long lp = getLastPulse().getTime();
		return System.currentTimeMillis() - lp > 300000;
	}

	public ParseUser getOwner() {
		return getParseUser(Playlist.COL_OWNER);
	}

	public void setOwner(ParseUser owner) {
		put(Playlist.COL_OWNER, owner);
	}

	public List<Song> getSongs() {
		return getList(Playlist.COL_SONGS);
	}

	public void setSongs(List<Song> songs) {
		put(Playlist.COL_SONGS, songs);
	}

	public int getPulse() {
		return getInt(Playlist.COL_PULSE);
	}

	/**
	 * Uses the ParseObject counter increment rather than put, so the column grows by one instead
	 * of being set from a value read earlier.
	 */
	public void incrementPulse() {
		increment(Playlist.COL_PULSE);
	}

	public ParseGeoPoint getLocation() {
		return getParseGeoPoint(Playlist.COL_LOCATION);
	}

	public void setLocation(ParseGeoPoint location) {
		put(Playlist.COL_LOCATION, location);
	}

	public Date getLastPulse() {
		return getDate(Playlist.COL_LAST_PULSE_TIME);
	}

	public void setLastPulse(Date lastPulse) {
		put(Playlist.COL_LAST_PULSE_TIME, lastPulse);
	}

	public String getName() {
		return getString(Playlist.COL_NAME);
	}

	public void setName(String name) {
		put(Playlist.COL_NAME, name);
	}

	/**
	 * Merge data from a given playlist into this one. No sync with server. All
	 * data as a direct impact on the model and play behavior.
	 */
	public void copyFrom(Playlist otherPlaylist) {
		Log.d("playlist", "copy data from "+otherPlaylist.getObjectId()+" to "+this.getObjectId());
		// Song index, status, pulse and song start are always overwritten; songs, owner, last
		// pulse, NTP address and location are taken only when the other playlist has them,
		// otherwise this one keeps its own. An exception is logged and ends the copy, leaving the
		// values already put in place.
		try {
			put(Playlist.COL_SONG_INDEX, otherPlaylist.getSongIndex());
			put(Playlist.COL_STATUS, otherPlaylist.getStatus());
			put(Playlist.COL_PULSE, otherPlaylist.getPulse());
			List<Song> otherSongs = otherPlaylist.getSongs();
			if(otherSongs != null) {
				put(Playlist.COL_SONGS, otherSongs);
			}
			ParseUser owner = otherPlaylist.getOwner();
			if(owner != null) {
				put(Playlist.COL_OWNER, owner);
			}
			put(Playlist.COL_SONG_START, otherPlaylist.getSongStart());
			Date lastPulse = otherPlaylist.getLastPulse();
			if(lastPulse != null) {
				put(Playlist.COL_LAST_PULSE_TIME, lastPulse);
			}
			String ntpAddress = otherPlaylist.getNtpAddress();
			if(ntpAddress != null) {
				put(Playlist.COL_NTP_SERVER, ntpAddress);
			}
			ParseGeoPoint location = otherPlaylist.getLocation();
			if(location != null) {
				put(Playlist.COL_LOCATION, location);
			}
		} catch(Exception e) {
			Log.e("playlist", "update "+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Merge push data into this playlist.
	 */
	public void merge(PushData uplink) {
		put(Playlist.COL_SONG_INDEX, uplink.getCurrentIndex());
		//a NONE status with an action set takes the action as status
		if(uplink.getStatus() == PlaylistStatus.NONE.getCode()
				&& uplink.getAction() != PlaylistStatus.NONE.getCode()) {
			// The action number is stored unchanged as the status code: status 0 with action 4
			// (ACTION_STOP) stores 4, which is STOPPED's code.
			put(COL_STATUS, uplink.getAction());
		} else {
			put(COL_STATUS, uplink.getStatus());
		}
		put(COL_SONG_START, uplink.getStart());
		put(COL_PULSE, uplink.getPulse());
	}

	public String getChannelName() {
		return CHANNEL_PREFIX+getObjectId();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o != null
				&& o instanceof Playlist) {
			// Two playlists are equal when their object ids match, whatever their other fields;
			// hashCode uses the same id, so the two stay consistent in hash sets and maps.
			result = getObjectId().equals(((Playlist)o).getObjectId());
		} else {
			result = super.equals(o);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return getObjectId().hashCode();
	}

	/**
	 * Check if this playlist is playable.
	 * Rules are :
	 * - playlist starts in less than 500 seconds
	 * - there's at least one song in the list
	 * 
	 * @return whether this is playable
	 */
	public boolean isValid() {
		boolean valid = false;
		List<Song> songs = getSongs();
		// The stored start is converted back and compared with the clock in milliseconds: a start
		// 100 s ahead gives 100000 < 500000 and passes, and a start already past gives a negative
		// difference and passes too.
		if((Converter.timeDToL(getSongStart()) - System.currentTimeMillis()) < 500000
				&& songs != null
				&& !songs.isEmpty()) {
			valid = true;
		}
		return valid;
	}
}
