/*
 * Small helpers: an emptiness check, an error log that accepts null text, and a flat JSON-to-map
 * reader.
 */
package com.draratia.android.common.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class StringUtils {
    public static boolean isEmpty(String str) {
        // Null and "" both count as empty; a string of spaces does not.
        return str == null || str.length() == 0;
    }

    public static void e(String tag, String msg) {
        // Concatenating with "" passes the text "null" to Log.e in place of a null message.
        Log.e(tag, "" + msg);
    }

    /**
     * The top-level fields of a JSON object as strings; bad JSON gives an empty map.
     */
    public static HashMap<String, String> parseResponse(String response) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(response);
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Values that are not strings are coerced to text; if a failure happens partway,
                // the entries read so far are kept.
                map.put(key, json.getString(key));
            }
        } catch (Exception e) {
        }
        return map;
    }
}
