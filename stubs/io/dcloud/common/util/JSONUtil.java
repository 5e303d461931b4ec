// Stand-in for the outside framework's JSONUtil: lenient JSON getters.
package io.dcloud.common.util;

import org.json.JSONObject;

public class JSONUtil {
	/** The object under key; null when missing or not an object. */
	public static JSONObject getJSONObject(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONObject(key);
	}

	/** The value under key as text; "" when missing. */
	public static String getString(JSONObject obj, String key) {
		return obj == null ? "" : obj.optString(key);
	}
}
