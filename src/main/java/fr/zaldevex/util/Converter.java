package fr.zaldevex.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.zaldevex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Converter {

    protected static Gson gson;

    static {
        gson = new Gson();
    }

    ////////////////////////////////////////////////////////////
    // time conversion section
    ////////////////////////////////////////////////////////////

    public static long timeDToL(double dtime) {
        // Converts seconds to milliseconds, rounding down: 1.2345 gives 1234, and -0.0005 gives
        // -1.
        return (long) Math.floor(1000 * dtime);
    }

    public static double timeLToD(long ltime) {
        return ltime / 1000.0;
    }

    protected static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * ISO 8601 duration of the form PTnMnS.
     */
    protected static Pattern t8601Pattern = Pattern.compile("PT(\\d+)M(\\d+)S");

    /**
     * Formats in the default time zone, so 0 prints the local clock time at the epoch.
     */
    public static String formatTimeStr(long ms) {
        return timeFormat.format(new Date(ms));
    }

    /**
     * For example, 3725 gives "1" hour, "2" minutes, "5" seconds, each followed by its resource
     * suffix. Zero gives "N/A", and negative input gives an empty string.
     */
    public static String intToSongDuration(int seconds, Context c) {
        StringBuilder bld = new StringBuilder();
        if (seconds == 0) {
            bld.append("N/A");
        }
        int tuc = seconds / 3600;
        if (tuc > 0) {
            bld.append(tuc).append(c.getString(R.string.hour)).append(' ');
        }
        // Reuses tuc as the seconds left after whole hours are removed.
        tuc = (seconds - tuc * 3600);
        int h = tuc / 60;
        if (h > 0) {
            bld.append(h).append(c.getString(R.string.minute)).append(' ');
        }
        h = tuc - (h * 60);
        if (h > 0) {
            bld.append(h).append(c.getString(R.string.second));
        }
        return bld.toString();
    }

    /**
     * Strict "time" (PT) conversion from ISO 8601 lexic to sec.
     *
     * @param iso time ISO 8601
     * @return -1 if iso is null or invalid, 0 if format right but zero
     *         duration or seconds otherwise
     */
    public static double timeIsoToD(String iso) {
        double result = -1d;
        // The shortest string that can match, "PT0M0S", has 6 characters. Anything shorter returns
        // -1 without matching.
        if (iso != null && iso.length() > 5) {
            Log.w("time conv", "-------------" + iso);
            Matcher m = t8601Pattern.matcher(iso);
            // Minutes and seconds are both required. "PT5S" or any form with hours stays -1.
            if (m.matches()) {
                result = 0d;
                String min = m.group(1);
                String sec = m.group(2);
                Log.w("time conv", min + " : " + sec);
                // The groups hold digits only, so parsing fails only past the int range. That part
                // then adds 0.
                try {
                    result += Integer.parseInt(min) * 60;
                } catch (NumberFormatException e) {
                    Log.e("", e.toString());
                }
                try {
                    result += Integer.parseInt(sec);
                } catch (NumberFormatException e) {
                    Log.e("", e.toString());
                }
            }
        }
        return result;
    }

    ////////////////////////////////////////////////////////////
    // json to object conversion
    ////////////////////////////////////////////////////////////

    public static <T> T parse(String jss, Class<T> clazz) {
        return gson.fromJson(jss, clazz);
    }

    public static <T> T parse(JsonElement jse, Class<T> clazz) {
        return gson.fromJson(jse, clazz);
    }

    /**
     * Convert a JSON structure from an array to a list of T instances.
     *
     * The json structure "hierarchy" is that:
     *   {
     *    ...
     *    <key>: [
     *       {desc for T}, ...
     *     ],
     *    ...
     *   }
     * The json line is supposed to be a top-level member of a bigger json structure.
     *
     * @param jse json object holding the array
     * @param key is the attribute key to be retrieved
     * @param elementClass JSON members element class
     * @return a list of T instances
     */
    public static <T> List<T> jsonToObjectList(JsonElement jse, String key, Class<T> elementClass) {
        List<T> result = new ArrayList<T>();
        try {
            // A null or non-object element, or a missing key, gives an empty list. An element that
            // fails to parse stops the loop and keeps the earlier elements.
            if (jse.isJsonObject() && ((JsonObject) jse).has(key)) {
                JsonArray array = ((JsonObject) jse).getAsJsonArray(key);
                for (int i = 0; i < array.size(); i++) {
                    JsonElement e = array.get(i);
                    result.add(parse(e, elementClass));
                }
            }
        } catch (Exception e) {
            Log.e("json to ObjList", "json array does not contain " + elementClass + " : " + e.toString());
        }
        return result;
    }

    /**
     * Same as json array version, but considers jse is actually a json array.
     *
     * @param jse JSON structure, supposed to be the array
     * @param elementClass JSON array members class
     * @return a list
     */
    public static <T> List<T> jsonToObjectList(JsonElement jse, Class<T> elementClass) {
        List<T> result = new ArrayList<T>();
        try {
            // A null or non-array element gives an empty list. A parse failure keeps the elements
            // converted so far.
            if (jse.isJsonArray()) {
                JsonArray array = (JsonArray) jse;
                for (int i = 0; i < array.size(); i++) {
                    JsonElement e = array.get(i);
                    result.add(parse(e, elementClass));
                }
            }
        } catch (Exception e) {
            Log.e("json to ObjList", "json array does not contain " + elementClass + " : " + e.toString());
        }
        return result;
    }

    public static JsonElement parse(String jss) {
        return gson.fromJson(jss, JsonElement.class);
    }
}
