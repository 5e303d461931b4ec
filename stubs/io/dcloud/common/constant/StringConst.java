// Stand-in for the framework's constants: the stream-app service root comes from the system property
// "streamapp.baseurl" (the local server stand-in sets it); the storage root is set by DeviceInfo.initPath.
package io.dcloud.common.constant;

public class StringConst {
	/** The program's storage root, ending in "/". */
	public static String STREAMAPP_KEY_ROOTPATH;

	/** The stream-app service root, ending in "/". */
	public static String STREAMAPP_KEY_BASESERVICEURL() {
		return System.getProperty("streamapp.baseurl");
	}

	/** Whether url may be tried again on an alternate host: the local server has none. */
	public static boolean canChangeHost(String url) {
		return false;
	}

	public static String changeHost(String url) {
		return url;
	}
}
