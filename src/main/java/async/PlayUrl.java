/*
 * Pairs a playback URL with its headers and never stores null for either. Two static helpers build
 * such values from JSON: one picks the first non-blank string among several keys, and one adds
 * only non-empty header entries.
 */
package async;

import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PlayUrl {
    public final String url;

    public final Map headers;


    /**
     * A null url becomes "" and a null map becomes the immutable empty map, so putting into
     * headers then throws.
     */
    public PlayUrl(String url, Map headers) {
        this.url = url == null ? "" : url;
        this.headers = headers == null ? Collections.emptyMap() : headers;
    }

    /**
     * Keys are tried in order and the first trimmed non-empty value wins. A missing key reads as
     * "" through optString, so all-missing or all-blank keys give "". Example: {"a":" ","b":"x"}
     * with ("a","b") returns "x".
     */
    public static String optFirstString(JSONObject object, String... names) {
        for (int i = 0; i < names.length; i++) {
            String value = object.optString(names[i], "").trim();
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * The put is skipped when the key or the value is null or empty, so an existing entry is never
     * overwritten with a blank.
     */
    public static void putIfNotEmpty(LinkedHashMap target, String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            target.put(key, value);
        }
    }
}
