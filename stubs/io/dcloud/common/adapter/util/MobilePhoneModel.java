// Stand-in for the outside framework's MobilePhoneModel: device capability checks.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class MobilePhoneModel {
	/** Whether the device can serve the web page's own geolocation (it has location hardware). */
	public static boolean checkDeviceHtml5Geo() {
		Context context = DeviceInfo.context();
		return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
	}
}
