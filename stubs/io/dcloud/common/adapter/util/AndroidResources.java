// Stand-in for the outside framework's AndroidResources: package name and manifest meta-data.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AndroidResources {
	public static String packageName;

	public static void initAndroidResources(Context context) {
		packageName = context.getPackageName();
		if (DeviceInfo.sApplicationContext == null) {
			DeviceInfo.sApplicationContext = context.getApplicationContext();
		}
	}

	/** A meta-data value of the application, else of the first activity (or alias) declaring it; null when none. */
	public static String getMetaValue(String key) {
		Context context = DeviceInfo.context();
		if (context == null) {
			return null;
		}
		try {
			PackageManager pm = context.getPackageManager();
			Bundle meta = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (meta != null && meta.containsKey(key)) {
				return String.valueOf(meta.get(key));
			}
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
			if (info.activities != null) {
				for (ActivityInfo activity : info.activities) {
					if (activity.metaData != null && activity.metaData.containsKey(key)) {
						return String.valueOf(activity.metaData.get(key));
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
}
