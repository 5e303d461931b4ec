// Stand-in for the outside framework's DeviceInfo: the app's own folders and context.
package io.dcloud.common.adapter.util;

import android.content.Context;

import java.io.File;

import io.dcloud.common.util.BaseInfo;

public class DeviceInfo {
	public static Context sApplicationContext;
	public static String sPackageName;
	/** Root of the app's files, ending in "/". */
	public static String sBaseFsRootPath;

	/** Sets the roots under the app's own files dir: <files>/apps/ holds the stream apps (and the wap2app template). */
	public static void initPath(Context context) {
		sApplicationContext = context.getApplicationContext();
		sPackageName = context.getPackageName();
		sBaseFsRootPath = context.getFilesDir().getAbsolutePath() + "/";
		io.dcloud.common.constant.StringConst.STREAMAPP_KEY_ROOTPATH = sBaseFsRootPath;
		io.dcloud.streamdownload.utils.StorageUtils.FILE_ROOT = context.getFilesDir().getAbsolutePath();
		BaseInfo.sBaseFsAppsPath = sBaseFsRootPath + "apps/";
		// the apps run from the folder they are downloaded to
		BaseInfo.sCacheFsAppsPath = BaseInfo.sBaseFsAppsPath;
		BaseInfo.sBaseWap2AppTemplatePath = BaseInfo.sBaseFsAppsPath;
		new File(BaseInfo.sBaseFsAppsPath).mkdirs();
	}

	/** The application context: the one initPath/initAndroidResources saw, else the running application's. */
	static Context context() {
		if (sApplicationContext == null) {
			try {
				sApplicationContext = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			} catch (Exception e) {
				return null;
			}
		}
		return sApplicationContext;
	}
}
