// Stand-in for the outside framework's SP: named bundles are SharedPreferences files.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SP {
	public static SharedPreferences getOrCreateBundle(String bundle) {
		return DeviceInfo.context().getSharedPreferences(bundle, Context.MODE_PRIVATE);
	}

	public static String getBundleData(String bundle, String key) {
		return getOrCreateBundle(bundle).getString(key, null);
	}

	public static void setBundleData(String bundle, String key, String value) {
		setBundleData(getOrCreateBundle(bundle), key, value);
	}

	public static void setBundleData(SharedPreferences bundle, String key, String value) {
		bundle.edit().putString(key, value).commit();
	}

	public static void removeBundleData(String bundle, String key) {
		getOrCreateBundle(bundle).edit().remove(key).commit();
	}
}
