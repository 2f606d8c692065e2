/*
 * Calls the Parse cloud function sendControlPushWithInfo in the background with the channel id and
 * the map from PushData.toMap, and the result or error goes to the given callback.
 */
package fr.zaldevex.net;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;

import fr.zaldevex.model.PushData;

import java.util.HashMap;
import java.util.Map;

public class ParseClient {

    public static final String F_SEND_PUSH = "sendControlPushWithInfo";
    public static final String K_CHANNEL_ID = "channelId";
    public static final String K_INFO = "userInfos";

    public static void callSendPush(String channelId, PushData info, FunctionCallback cb) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(K_CHANNEL_ID, channelId);
        // info must be non-null, because toMap is called on it before the request is sent.
        params.put(K_INFO, info.toMap());
        ParseCloud.callFunctionInBackground(F_SEND_PUSH, params, cb);
    }
}
