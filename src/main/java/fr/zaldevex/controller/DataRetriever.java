/*
 * Loads playlists, follow relations and per-device player delays from the Parse backend and
 * announces each result on the default EventBus. A single lazily created instance keeps the last
 * results in fields that the getters return. Every load except refreshPlaylist runs in the
 * background and replaces its field only on success. Playlist queries go through
 * runQueryWithServerTime, which saves the installation to get a server timestamp and then keeps
 * only active-status playlists updated within 30 seconds of it. Three volatile flags block a
 * second discoverable, nearby or followed load while one is pending, and onParseRequestError
 * clears them after network failures.
 */
package fr.zaldevex.controller;

import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import fr.zaldevex.event.DataRetrievedEvent;
import fr.zaldevex.event.FollowEvent;
import fr.zaldevex.event.UiEvent;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.PlaylistStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class DataRetriever {

	/**
	 * Each row in this table links one user to one followed playlist; follow, unfollow and both
	 * follower loads query it through the two column names below.
	 */
	public static final String TABLE_FOLLOWERS = "Follow";
	public static final String COL_USER = "user";
	public static final String COL_PLAYLIST = "playlist";

	/**
	 * Radius in kilometres passed to whereWithinKilometers, so nearby results lie within 10 km of
	 * the given point.
	 */
	public static final int NEARBY_PLAYLIST_MAX_DISTANCE = 10; // km
	private static final String COL_UPDATED_AT = "updatedAt";

	/**
	 * Rows keyed by Build.MODEL that hold DJ and listener playback corrections in milliseconds;
	 * loadDeviceSpecificPlayerDelays reads the newest row for this device.
	 */
	public static final String TABLE_DEVICE_TIME_ADJ = "TimeAdjustmentAndroid";
	public static final String COL_ADJ_DJ = "djAdjustmentMs";
	public static final String COL_ADJ_LISTENER = "listenerAdjustmentMs";
	public static final String COL_ADJ_DEVICE_MODEL = "deviceModel";

	/**
	 * Created on first getInstance call and then shared, so all callers see the same cached lists
	 * and loading flags.
	 */
	private static DataRetriever instance;
	/**
	 * Each list stays null until its first successful load and is then replaced as a whole, never
	 * merged, so getters may return null.
	 */
	private List<Playlist> playlists;
	private List<Playlist> nearbyPlaylists;
	private List<Playlist> favoritePlaylists;
	public List<Playlist> userPlaylists;
	/**
	 * Keyed by playlist objectId; filled by loadFollowers and kept in step by followPlaylist and
	 * unfollowPlaylist after their server writes succeed.
	 */
	private Map<String, Set<ParseUser>> playlistFollowers;

	/**
	 * In-flight guards, set before a query starts and cleared in its callback or by
	 * resetLoadingFlags; volatile because callbacks may run on another thread.
	 */
	private volatile boolean loadingDiscoverablePlaylists;
	private volatile boolean loadingFollowedPlaylists;
	private volatile boolean loadingNearbyPlaylists;


	// device-specific time delays
	private int listenerDeviceDelay = -1;
	/**
	 * -1 means no value was loaded for this device; the fields change only when the device-model
	 * row has the matching column.
	 */
	private int djDeviceDelay = -1;

	// Playlist with this diff to the current updated at would be considered active
	public static final int ACTIVE_PLAYLIST_LAST_PULSE_DIFF = -5;
	/**
	 * -30000 ms: a playlist counts as active only if its updatedAt is no more than 30 seconds
	 * older than the reference time.
	 */
	public static final int ACTIVE_PLAYLIST_UPDATED_DIFF = -30 * 1000;
	private List<Integer> activePlaylistStatuses;


	private DataRetriever() {
		// Arrays.asList gives a fixed-size list; these three status codes are the only ones every
		// playlist query accepts.
		activePlaylistStatuses = Arrays.asList(
				PlaylistStatus.PLAYING.getCode(),
				PlaylistStatus.BUFFERING.getCode(),
				PlaylistStatus.SWITCHING.getCode()
		);

		playlistFollowers = new HashMap<>();
	}

	public static synchronized DataRetriever getInstance() {
		if (instance == null) {
			instance = new DataRetriever();
		}
		return instance;
	}

	/**
	 * Computes the 30-second cutoff from the device clock, unlike runQueryWithServerTime, which
	 * uses the server's installation timestamp.
	 */
	public Date getUpdatedAtTime() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, ACTIVE_PLAYLIST_UPDATED_DIFF);
		return cal.getTime();
	}

	/**
	 * Uses parse installation updated at field as reference time
     */
	public <T extends ParseObject> void runQueryWithServerTime(final ParseQuery<T> query,
													   final FindCallback<T> callback) {
		// The save bumps a counter only so that the server stamps a fresh updatedAt. That stamp is
		// server time, so the 30 s activity window does not depend on the device clock. If the
		// save fails, the query never runs and the callback gets the error.
		final ParseInstallation pi = ParseInstallation.getCurrentInstallation();
		pi.increment("savedCount");
		pi.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(pi.getUpdatedAt());

					// Example: if the server stamps updatedAt 12:00:30, the cutoff is 12:00:00,
					// and a playlist last updated at 11:59:59 is excluded.
					cal.add(Calendar.MILLISECOND, ACTIVE_PLAYLIST_UPDATED_DIFF);
					Date d = cal.getTime();
					Log.w("run query", "server time " + d);
					query.whereGreaterThanOrEqualTo(COL_UPDATED_AT, d);
					query.findInBackground(callback);
				} else {
					callback.done(null, e);
				}
			}
		});
	}

	public void loadPlaylistOfParseUser(ParseUser owner) {
		// Only active playlists owned by the given user, newest current song first; songs and
		// owner are included so callers can read them without more requests.
		ParseQuery<Playlist> dpq = new ParseQuery<>(Playlist.class)
				.orderByDescending("currentSong_startAt")
				.include("songs")
				.include("owner")
				.whereEqualTo("owner", owner)
				.whereContainedIn("status", activePlaylistStatuses);
		FindCallback<Playlist> dpc = new FindCallback<Playlist>() {

			@Override
			public void done(final List<Playlist> list, final ParseException e) {
				if (e == null) {
					if (list != null) {
						for (Playlist p : list) {
							Log.i("data retrieve", p.getObjectId() + " / " + p.getNtpAddress()
									+ ", size " + p.getSongs().size());
						}
						// No in-flight flag guards this load, and it posts the same PLAYLISTS
						// event as the discoverable load, so listeners must check which list
						// changed.
						userPlaylists = list;
						EventBus.getDefault().post(new DataRetrievedEvent(DataRetrievedEvent.PLAYLISTS));
					}
				} else {
					Log.e("data retrieve", "playlist find error " + e.toString());
					onParseRequestError(e);
				}
			}
		};
		runQueryWithServerTime(dpq, dpc);
	}

	public boolean loadDiscoverablePlaylists() {

		boolean initiated = false;
		// A second call while a load is pending returns false and starts nothing.
		if (!loadingDiscoverablePlaylists) {
			loadingDiscoverablePlaylists = true;

			initiated = true;
			ParseQuery<Playlist> dpq = new ParseQuery<>(Playlist.class)
					.orderByDescending("currentSong_startAt")
					.include("songs")
					.include("owner")
					.whereExists("discoverKey")
					.whereContainedIn("status", activePlaylistStatuses);
			FindCallback<Playlist> dpc = new FindCallback<Playlist>() {

				@Override
				public void done(final List<Playlist> list, final ParseException e) {
					// Cleared before the error check so a failed load can be retried by the next
					// call.
					loadingDiscoverablePlaylists = false;
					if (e == null) {
						if (list != null) {
							for (Playlist p : list) {
								Log.i("data retrieve", p.getObjectId() + " / " + p.getNtpAddress()
										+ ", size " + p.getSongs().size());
							}
							 playlists = list;
							EventBus.getDefault().post(new DataRetrievedEvent(DataRetrievedEvent.PLAYLISTS));
						}
					} else {
						Log.e("data retrieve", "playlist find error " + e.toString());
						onParseRequestError(e);
					}
				}
			};
			runQueryWithServerTime(dpq, dpc);
		}
		return initiated;
	}


	public void loadPlaylistsAroundPoint(Location point) {
		// Returns silently, with no event, while a nearby load is pending.
		if (loadingNearbyPlaylists) {
			return;
		}
		loadingNearbyPlaylists = true;

		ParseGeoPoint geopt = new ParseGeoPoint(point.getLatitude(), point.getLongitude());

		Log.i("playlists", "getting pl around " + geopt.toString());
		ParseQuery<Playlist> paq = new ParseQuery<>(Playlist.class)
				.orderByDescending("currentSong_startAt")
				.include("songs")
				.include("owner")
				.whereContainedIn("status", activePlaylistStatuses)
				.whereWithinKilometers("location", geopt, NEARBY_PLAYLIST_MAX_DISTANCE);
		FindCallback<Playlist> pac = new FindCallback<Playlist>() {
			@Override
			public void done(final List<Playlist> list, final ParseException e) {
				// On error the flag is cleared but no event is posted and onParseRequestError is
				// not called, so nearbyPlaylists keeps its previous value.
				loadingNearbyPlaylists = false;
				if (e == null && list != null) {
					for (Playlist p : list) {
						Log.i("nearby playlists", p.getObjectId() + " / " + p.getNtpAddress()
								+ ", size " + p.getSongs().size());
					}
					nearbyPlaylists = list;
					EventBus.getDefault().post(new DataRetrievedEvent(DataRetrievedEvent.NEARBY_PLAYLISTS));
				}
			}
		};
		runQueryWithServerTime(paq, pac);
	}

	/**
	 * ParseQuery.get blocks the calling thread until the server answers; any ParseException is
	 * printed and null is returned.
	 */
	public Playlist refreshPlaylist(final String playlistId) {
		ParseQuery<Playlist> q = new ParseQuery<>(Playlist.class)
				.include("songs")
				.include("owner");
		Playlist result = null;

		try {
			result = q.get(playlistId);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Rebuilds the whole playlist-to-followers map from at most 1000 Follow rows. The map is
	 * cleared only on success, so a failed load keeps the old contents. HIDE_PROGRESS is posted
	 * after either outcome.
	 */
	public void loadFollowers() {
		EventBus.getDefault().post(new UiEvent(UiEvent.SHOW_PROGRESS));
		// call async
		ParseQuery<ParseObject> q = new ParseQuery<>(TABLE_FOLLOWERS)
				.whereExists(COL_USER)
				.include(COL_PLAYLIST)
				.include(COL_USER)
				.setLimit(1000);

		q.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(final List<ParseObject> list, final ParseException e) {
				if (e == null && list != null) {
					playlistFollowers.clear();
					for (ParseObject folObj : list) {
						String id = null;
						ParseObject p = folObj.getParseObject(COL_PLAYLIST);
						ParseObject u = folObj.getParseObject(COL_USER);

						// Rows whose playlist pointer is missing or not a Playlist leave id null
						// and are skipped entirely.
						if (p != null && p instanceof Playlist) {
							id = p.getObjectId();
						}
						// A playlist whose follow row has no valid user still gets an entry,
						// possibly an empty set, so getFollowers returns an empty list for it
						// rather than null.
						if (id != null) {
							Set<ParseUser> followers = playlistFollowers.get(id);
							if (followers == null) {
								followers = new HashSet<ParseUser>();
								playlistFollowers.put(id, followers);
							}
							if (u != null && u instanceof ParseUser) {
								followers.add((ParseUser) u);
							}
						}
					}
					EventBus.getDefault().post(new DataRetrievedEvent(DataRetrievedEvent.FOLLOWERS));
				} else {
					Log.e("listener", "error " + e);
					onParseRequestError(e);
				}
				EventBus.getDefault().post(new UiEvent(UiEvent.HIDE_PROGRESS));
			}
		});
	}

	/**
	 * Adds current user as a follower to this playlist
	 */
	public boolean followPlaylist(final String playlistId) {
		// Returns true once the lookup has been started, not once the follow is saved. A failed
		// lookup saves nothing, since the user may already follow the playlist.
		final ParseUser user = ParseUser.getCurrentUser();
		boolean started = false;

		if (user != null && user.isAuthenticated()) {
			EventBus.getDefault().post(new UiEvent(UiEvent.SHOW_PROGRESS));
			ParseQuery<ParseObject> userFollowQuery = new ParseQuery<>(TABLE_FOLLOWERS)
					.whereEqualTo(COL_USER, user)
					.whereEqualTo(COL_PLAYLIST, ParseObject.createWithoutData(Playlist.class, playlistId));


			userFollowQuery.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(final List<ParseObject> list, final ParseException e) {
					// nothing to do if the user already follows this playlist
					if (e == null && (list == null || list.isEmpty())) {
						Log.w("follow", "crt user is not following playlist " + playlistId);

						final ParseObject fo = new ParseObject(TABLE_FOLLOWERS);
						fo.put(COL_USER, user);
						fo.put(COL_PLAYLIST, ParseObject.createWithoutData(Playlist.class, playlistId));

						fo.saveInBackground(new SaveCallback() {
							@Override
							public void done(final ParseException e) {
								if (e == null) {
									Log.w("follow", "created object");
									// Mirrors the new server row locally so getFollowers reflects
									// the follow without calling loadFollowers again.
									Set<ParseUser> pfs = playlistFollowers.get(playlistId);
									if (pfs == null) {
										pfs = new HashSet<ParseUser>();
										playlistFollowers.put(playlistId, pfs);
									}
									pfs.add(user);

									EventBus.getDefault().post(new FollowEvent(FollowEvent.FOLLOWED_PLAYLIST));
								} else {
									Log.e("follow", "error updating parse " + e.toString());
									onParseRequestError(e);
								}
							}
						});
					}
				}
			});
			started = true;
		}
		return started;
	}

	/**
	 * Deletes current user id from that list of followers
     */
	public boolean unfollowPlaylist(final String playlistId) {
		final ParseUser user = ParseUser.getCurrentUser();
		boolean started = false;

		if (user != null && user.isAuthenticated()) {
			EventBus.getDefault().post(new UiEvent(UiEvent.SHOW_PROGRESS));
			ParseQuery<ParseObject> userFollowQuery = new ParseQuery<>(TABLE_FOLLOWERS)
					.whereEqualTo(COL_USER, user)
					.whereEqualTo(COL_PLAYLIST, ParseObject.createWithoutData(Playlist.class, playlistId));


			userFollowQuery.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(final List<ParseObject> list, final ParseException e) {
					// Only the first matching row is deleted; if duplicate follow rows exist, the
					// others remain.
					if (e == null && list != null && !list.isEmpty()) {
						ParseObject followObj = list.get(0);
						followObj.deleteInBackground(new DeleteCallback() {
							@Override
							public void done(final ParseException e) {
								if (e == null) {
									// remove locally
									Set<ParseUser> fs = playlistFollowers.get(playlistId);
									if (fs != null) {
										// Matches by objectId, so a ParseUser instance loaded by
										// loadFollowers is found even if it is not the same object
										// as the current user.
										String uid = user.getObjectId();
										ParseUser userToDelete = null;
										for (ParseUser u : fs) {
											if (u.getObjectId().equals(uid)) {
												userToDelete = u;
												break;
											}
										}
										if (userToDelete != null) {
											fs.remove(userToDelete);
										}
									}
									EventBus.getDefault().post(new FollowEvent(FollowEvent.UNFOLLOWED_PLAYLIST));
								}
							}
						});

					}
				}
			});
			started = true;
		}
		return started;
	}

	public boolean loadFollowedPlaylists() {
		boolean initiated = true;
		ParseUser user = ParseUser.getCurrentUser();
		if (user == null) {
			// Unlike the other loads, a missing user throws instead of returning false.
			throw new IllegalStateException("user not logged in!");
		} else {
			// When no user is missing, false is returned only here, when a followed load is
			// already pending; otherwise the method returns true.
			if (loadingFollowedPlaylists) {
				return false;
			}
			loadingFollowedPlaylists = true;

			EventBus.getDefault().post(new UiEvent(UiEvent.SHOW_PROGRESS));
			// call async
			ParseQuery<ParseObject> q = new ParseQuery<>(TABLE_FOLLOWERS) // registered followers relation
					.whereEqualTo(COL_USER, user) // current user follows
					.include(COL_PLAYLIST)
					.include(COL_PLAYLIST + "." + "owner")
					.include(COL_PLAYLIST + "." + "songs");

			q.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(final List<ParseObject> list, final ParseException e) {
					loadingFollowedPlaylists = false;
					if (e == null) {
						// An empty result, after the last unfollow, empties favoritePlaylists.
						if (list != null) {

							// A fresh list is built each time, so earlier results are dropped, and
							// an empty query result yields an empty list.
							favoritePlaylists = new ArrayList<>(list.size());
							for (ParseObject object : list) {
								// followed object
								Playlist p = (Playlist) object.getParseObject(COL_PLAYLIST);
								favoritePlaylists.add(p);
							}
							Log.d("dataret", "got favs # " + favoritePlaylists.size());
							EventBus.getDefault().post(new DataRetrievedEvent(DataRetrievedEvent.FAVORITE_PLAYLISTS));
						}
					} else {
						Log.e("load followed", "request caused " + e.toString());
						onParseRequestError(e);
					}
					EventBus.getDefault().post(new UiEvent(UiEvent.HIDE_PROGRESS));
				}
			});
		}
		return initiated;
	}


	public void loadDeviceSpecificPlayerDelays() {
		// Only the most recently updated row for this exact device model is read.
		ParseQuery<ParseObject> pq = new ParseQuery<>(TABLE_DEVICE_TIME_ADJ)
				.whereEqualTo(COL_ADJ_DEVICE_MODEL, Build.MODEL)
				.setLimit(1)
				.orderByDescending(COL_UPDATED_AT);

		pq.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(final List<ParseObject> list, final ParseException e) {
				if (e == null) {
					if (list != null && list.size() > 0) {
						ParseObject rec = list.get(0);
						// A missing column leaves the previous value in place, which is -1 if
						// nothing was loaded before.
						if (rec.has(COL_ADJ_DJ)) {
							djDeviceDelay = rec.getInt(COL_ADJ_DJ);
							Log.i("device delay", "loaded dj delay " + djDeviceDelay + " ms ");
						} else {
							Log.i("device delay", "no dj delay");
						}
						if (rec.has(COL_ADJ_LISTENER)) {
							listenerDeviceDelay = rec.getInt(COL_ADJ_LISTENER);
							Log.i("device delay", "loaded listener delay  " + listenerDeviceDelay + " ms ");
						} else {
							Log.i("device delay", "no listener delay");
						}
					}
				} else {
					Log.e("device delay", "load failed: " + e.toString());
				}
			}
		});
	}

	public List<Playlist> getDiscoveredPlaylists() {
		return playlists;
	}

	public List<Playlist> getNearbyPlaylists() {
		return nearbyPlaylists;
	}

	public List<Playlist> getFavoritePlaylists() {
		return favoritePlaylists;
	}

	public List<Playlist> getUserPlaylists() {
		return userPlaylists;
	}

	/**
	 * Returns a new list copied from the set, so callers can change it freely; the result is null
	 * for playlists with no map entry.
	 */
	public List<ParseUser> getFollowers(final String playlistId) {
		List<ParseUser> result = null;
		Set<ParseUser> c = playlistFollowers.get(playlistId);
		if (c != null) {
			result = new ArrayList<>(c);
		}
		return result;
	}

	/**
	 * Process parse exceptions
     */
	protected void onParseRequestError(final Throwable ex) {
		// Only failures whose cause is an IOException reset the loading flags, so other errors
		// leave a flag set until its own callback clears it.
		Throwable cause = ex.getCause();
		if (cause != null) {
			Log.e("parse req error", "cause " + cause.toString());

			if (cause instanceof IOException) {
				resetLoadingFlags();
				// any need to resend request?
			}
		}
	}

	/**
	 * Resets all state flags for pending request to Parse
	 */
	protected void resetLoadingFlags() {
		loadingFollowedPlaylists = false;
		loadingDiscoverablePlaylists = false;
		loadingNearbyPlaylists = false;

		// Posted so screens waiting on a playlist load receive an event and can re-query after the
		// flags were reset.
		EventBus.getDefault().post(new DataRetrievedEvent(DataRetrievedEvent.PLAYLISTS)); // dummy event
	}

	public int getDjDeviceDelay() {
		return djDeviceDelay;
	}

	public int getListenerDeviceDelay() {
		return listenerDeviceDelay;
	}
}
