/*
 * Carries one playlist control message: the playlist id, the requested action, status, song start,
 * pulse, current song index and a flag for changed songs. It is filled from a Playlist or field by
 * field, then serialized either as a nested Map with an aps block or as a JSONObject without it;
 * Playlist.merge applies a received one.
 */
package fr.zaldevex.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On/off playlist commands
 */
public class PushData {

	//actions
	public static final int ACTION_NONE = 0;
	public static final int ACTION_PLAY = 1;
	public static final int ACTION_PAUSE = 2;
	public static final int ACTION_RESUME = 3;
	public static final int ACTION_STOP = 4;
	public static final int ACTION_NEXT = 5;
	public static final int ACTION_PREV = 6;
	public static final int ACTION_JUMP = 9;

	//keys
	public static final String KEY_ID = "id";
	public static final String KEY_MODIFIED = "songs_modified";
	public static final String KEY_STATUS = "status";
	public static final String KEY_START = "startAt";
	public static final String KEY_ACTION = "action";
	public static final String KEY_PULSE = "pulse";
	public static final String KEY_INDEX = "songIndex";
	/**
	 * Gson maps these fields to their KEY_ names; id, action, status and pulse need no annotation
	 * because their field names already equal their keys.
	 */
	protected String id;
	@SerializedName(KEY_MODIFIED)
	protected boolean modified;
	protected int action;
	protected int status;
	@SerializedName(KEY_START)
	protected double start;
	protected int pulse;
	@SerializedName(KEY_INDEX)
	protected int currentIndex;

	//JSON keys
	public static final String L1_KEY = "controlInfos";
	public static final String L2_KEY = "Playlist";

	public PushData() {}

	/**
	 * Copies the playlist's current state; action stays ACTION_NONE (0) and modified is always set
	 * to true.
	 */
	public PushData(Playlist playlist) {
		id = playlist.getObjectId();
		status = playlist.getStatus();
		start = playlist.getSongStart();
		pulse = playlist.getPulse();
		currentIndex = playlist.getSongIndex();
		modified = true;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public double getStart() {
		return start;
	}

	public void setStart(double start) {
		this.start = start;
	}

	public int getPulse() {
		return pulse;
	}

	public void setPulse(int pulse) {
		this.pulse = pulse;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	/**
	 * Builds {aps: {content-available: 1, sound}, controlInfos: {Playlist: {fields}}}; the two
	 * outer keys are literals equal to L1_KEY and L2_KEY.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> uplinkData = new HashMap<String, Object>();
		Map<String, Object> sub0 = new HashMap<String, Object>();
		sub0.put("content-available", 1);
		sub0.put("sound", "");
		uplinkData.put("aps", sub0);
		Map<String, Object> sub1 = new HashMap<String, Object>();
		Map<String, Object> sub2 = new HashMap<String, Object>();
		sub1.put("Playlist", sub2);
		uplinkData.put("controlInfos", sub1);
		sub2.put(KEY_ID, id);
		sub2.put(KEY_MODIFIED, modified);
		sub2.put(KEY_ACTION,  action);
		sub2.put(KEY_STATUS,  status);
		sub2.put(KEY_START,  start);
		sub2.put(KEY_PULSE,  pulse);
		sub2.put(KEY_INDEX,  currentIndex);
		return uplinkData;
	}

	public JSONObject toJson() {
		// Builds the same controlInfos.Playlist nesting as toMap but without aps: sub0 first wraps
		// the fields under Playlist, is swapped into sub1, then a new sub0 wraps it under
		// controlInfos. If a put throws, the object returned is whatever sub0 held at that moment.
		JSONObject sub0 = new JSONObject();
		JSONObject sub1 = new JSONObject();
		try {
			sub1.put(KEY_ID, id);
			sub1.put(KEY_MODIFIED, modified);
			sub1.put(KEY_ACTION,  action);
			sub1.put(KEY_STATUS,  status);
			sub1.put(KEY_START,  start);
			sub1.put(KEY_PULSE,  pulse);
			sub1.put(KEY_INDEX,  currentIndex);
			sub0.put(L2_KEY, sub1);
			sub1 = sub0;
			sub0 = new JSONObject();
			sub0.put(L1_KEY, sub1);
			Log.w("push", sub0.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sub0;
	}
}
