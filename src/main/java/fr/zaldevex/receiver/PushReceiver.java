/*
 * Handles a push broadcast by pulling the Playlist object out of its JSON data extra, converting
 * it to PushData and posting it on the default EventBus as a PushEvent. Other actions are only
 * logged, and any parsing failure is caught and logged.
 */
package fr.zaldevex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.zaldevex.event.PushEvent;
import fr.zaldevex.model.PushData;
import fr.zaldevex.util.Converter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

// parses the playlist info of a Parse push and posts it on the event bus
public class PushReceiver extends BroadcastReceiver {
    public static final String KEY_PUSH_DATA = "com.parse.Data", KEY_PUSH_CHANNEL = "com.parse.Channel", ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        Log.w("push receiver", "action " + action);
        try {
            if (ACTION_PUSH_RECEIVE.equals(action)) {
                String xtra = intent.getStringExtra(KEY_PUSH_DATA);
                // A broadcast with no data extra ends here without posting anything.
                if (xtra == null)
                    return;
                JSONObject elem = new JSONObject(xtra);
                if (elem != null) {
                    Log.w("push receiver", elem.toString());
                    // If the controlInfos or Playlist object is absent, the chained call throws,
                    // the catch below logs it, and no event is posted.
                    String str = elem.optJSONObject("controlInfos").optJSONObject("Playlist").toString();
                    PushData pd = Converter.parse(str, PushData.class);
                    if (pd != null) {
                        Log.i("push", "[playlist?] id" + pd.getId());
                        Log.i("push", "pulse " + pd.getPulse());
                        Log.i("push", "action " + pd.getAction());
                        Log.i("push", "status " + pd.getStatus());
                        Log.i("push", "ci " + pd.getCurrentIndex());
                        Log.i("push", "start " + pd.getStart());
                    }
                    // This post happens even when the converter returned null.
                    EventBus.getDefault().post(new PushEvent(pd));
                }
            }
        } catch (Exception e) {
            Log.e("push receiver", "Unexpected JSONException when receiving push data: ", e);
        }
    }
}
