/*
 * Shared base for player controllers that drive a SuperpoweredPlayer and follow a playlist
 * supplied by getPlaylist. The current song is the entry at the playlist's song index, and its
 * start time comes from the playlist, so playback can join at the shared position. Audio-focus
 * changes become onAudioFocusGained or onAudioFocusLost calls. Download and cast requests go
 * through DownloadManager.getManager, and a finished download of the current song restarts
 * playback through playFromUrl.
 */
package fr.zaldevex.controller;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import fr.zaldevex.container.PlaylistContainer;
import fr.zaldevex.event.PlaylistViewEvent;
import fr.zaldevex.model.Playlist;
import fr.zaldevex.model.Song;
import fr.zaldevex.player.SuperpoweredPlayer;
import fr.zaldevex.util.Converter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered as the focus listener, so onAudioFocusChange routes every focus change through this
 * controller.
 */
public abstract class GenericPlayerController implements AudioManager.OnAudioFocusChangeListener {

	protected SuperpoweredPlayer splayer;
	public static int START_TIME_CORRECTION = 200;

	/**
	 * Static, so these delays are shared by all controllers and read through the static getters;
	 * subclasses assign them.
	 */
	protected static long lastOpenDelay, lastPlayDelay;
	protected String currentSongId;
	protected Song nextSong;

	private boolean bisPlaying = false;

	/**
	 * Called when audio focus is taken
	 */
	public abstract void onAudioFocusLost();
	public abstract void onAudioFocusGained();

	public abstract Playlist getPlaylist();

	@Override
	public void onAudioFocusChange(final int focusChange) {
		// Permanent, transient and duckable losses all get the same onAudioFocusLost call; any
		// other code is ignored.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				Log.i("broadcast", "audio focus gained");
				onAudioFocusGained();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				Log.i("broadcast", "audio focus lost! - " + focusChange);
				onAudioFocusLost();
				break;
			default:
				break;
		}
	}

	public void releasePlayer() {
		if (splayer != null) {
			try {
				// If release throws, the exception is printed and splayer stays non-null because
				// the null assignment is skipped.
				splayer.release();
				splayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public abstract void playFromUrl(Context ctx, final String songId, final long startAt);
	public abstract void playFromUrl(Context ctx, final String songId, final long startAt, final boolean playOnCast, PlaylistContainer activePlaylistContainer, boolean isPublicDiscoverable);

	public void stop() {
		Log.d("player", "stop");
		// Does nothing when not playing, so no progress event is posted then.
		if (isPlaying()) {
			if (splayer != null) {
				splayer.requestTogglePlay(false);
			}
			EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.UPDATE_SONG_PROGRESS));
		}
	}

	public boolean isPlaying() {
		boolean result = false;
		if (splayer != null) {
			result = splayer != null && splayer.isPlaying();
		} else if (splayer != null) {
			result = splayer != null && splayer.isPlaying();
		}
		return result;
	}

	public void playCurrent() {
		if (splayer != null) {
			splayer.requestTogglePlay(true);
		}
		// Posted even when no player exists, so the view refreshes its progress either way.
		EventBus.getDefault().post(new PlaylistViewEvent(PlaylistViewEvent.UPDATE_SONG_PROGRESS));
	}

	public int getSongProgress() {
		int result = 0;
		if (isPlaying()) {
			if (splayer != null) {
				result = splayer.getCurrentPosition();
			}
		}
		return result;
	}


	public float getSongProgressPercent() {
		float result = 0f;
		if (isPlaying()) {
			int p = 0, d = 0;
			if (splayer != null) {
				p = splayer.getCurrentPosition();
				d = splayer.getDuration();
				// Example: position 30000 ms and duration 120000 ms give 25.0; when not playing
				// the result stays 0.
				result = 100f * p / d;
			}
		}
		return result;
	}

	public void seekBy(final int ms) {
		if (splayer != null) {
			splayer.seekBy(ms);
		}
	}

	public void songDownloaded(Context ctx, final String songId, final String localPath) {
		Log.i("generic player ctrl", "downloaded " + songId);
		if (getPlaylist() != null) {
			Song s = getCurrentSong();
			// Only a download matching the current song restarts playback, and it starts at the
			// playlist's song start so it joins the shared position.
			if (s != null && s.getObjectId().equals(songId)) {
				Log.i("generic player ctrl", "playing " + songId);
				// resume playing immediately
				playFromUrl(ctx, songId, getCurrentSongStart());
			} else {
				Log.w("generic player ctrl", "downloaded other song " + songId);
			}
		}
	}

	public void songCasted(Context ctx, final String songId, final String localPath, PlaylistContainer activePlaylistContainer) {
		Log.i("generic player ctrl", "downloaded " + songId);
		if (getPlaylist() != null) {
			getCurrentSong();
			// Unlike songDownloaded, this does not check that songId is the current song, and it
			// always plays on the cast target.
			playFromUrl(ctx, songId, getCurrentSongStart(), true, activePlaylistContainer, false);
		}
	}

	/**
	 * @return Currently played song
     */
	public Song getCurrentSong() {
		Song song = null;
		Playlist playlist = getPlaylist();
		if (playlist != null) {
			List<Song> songs = playlist.getSongs();
			if (songs != null) {
				int index = playlist.getSongIndex();
				// Guards against an index of -1 or one past the end, which gives null instead of
				// an exception.
				if (index >= 0 && index < songs.size()) {
					song = songs.get(index);
				}
			}
		}
		return song;
	}

	/**
	 * Starts downloading the current song unless it is already downloading.
	 */
	public void downloadCurrentSong() {
		Song song = getCurrentSong();
		if (song != null) {
			DownloadManager mgr = DownloadManager.getManager(song);
			if (mgr != null) {
				// Skips songs already in the pending set so the same song is not downloaded twice.
				if (!DownloadManager.isSongDownloading(song.getObjectId())) {
					mgr.downloadSong(song);
				}
			} else {
				Log.e("download song", "couldn't start downloading song - no dw manager to do it " + song.toString());
			}
		} else {
			Log.e("download song", "couldn't get current song " + (getPlaylist() == null ? null : getPlaylist().getSongIndex()));
		}
	}

	/**
	 * Cast a song to a remote playlist
	 */
	public void downloadCurrentSong(PlaylistContainer activePlaylistContainer) {
		Song song = getCurrentSong();
		if (song != null) {
			DownloadManager mgr = DownloadManager.getManager(song);
			if (mgr != null) {
				if (!DownloadManager.isSongDownloading(song.getObjectId())) {
					// A null container falls back to a plain local download.
					if(null != activePlaylistContainer) {
						mgr.downloadSong(song, activePlaylistContainer);
					}
					else {
						mgr.downloadSong(song);
					}
				}
			} else {
				Log.e("cast song", "couldn't start casting song - no dw manager to do it " + song.toString());
			}
		} else {
			Log.e("cast song", "couldn't cast current song " + (getPlaylist() == null ? null : getPlaylist().getSongIndex()));
		}
	}

	/**
	 * Should still keep on playing current song?
     */
	public boolean shouldStillPlayCurrentSong() {
		boolean shouldPlay = false;
		Song song = getCurrentSong();
		if (song != null) {
			// Start and duration are compared in milliseconds against currentTimeMillis. Example:
			// a 180000 ms song started 120000 ms ago leaves 60000 ms, so the result is true.
			final long songStart = Converter.timeDToL(getPlaylist().getSongStart());
			final long dur = Converter.timeDToL(song.getDuration());
			final long elapsedSinceStart = System.currentTimeMillis() - songStart;
			shouldPlay = dur - elapsedSinceStart > 0;
		}
		return shouldPlay;
	}

	public long getCurrentSongStart() {
		// Returns 0 when there is no playlist.
		long result = 0l;
		if (getPlaylist() != null) {
			result = Converter.timeDToL(getPlaylist().getSongStart());
		}
		return result;
	}

	public String getCurrentSongId() {
		return currentSongId;
	}

	public static long getLastOpenDelay() {
		return lastOpenDelay;
	}

	public static long getLastPlayDelay() {
		return lastPlayDelay;
	}
}
