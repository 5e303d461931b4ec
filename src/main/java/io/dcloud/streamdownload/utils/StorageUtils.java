package io.dcloud.streamdownload.utils;

import android.content.Context;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;

import java.io.File;
import java.io.IOException;

/**
 * The app's storage (the roots DeviceInfo.initPath sets): completeness marker, manifest, splash
 * and icon files.
 */
public class StorageUtils {
	/** The storage root without a trailing "/" (sitemaps live below it); set by DeviceInfo.initPath. */
	public static String FILE_ROOT;
	/** Written into an app's folder once all its files are there (BaseInfo.isWap2AppCompleted reads it too). */
	private static final String COMPLETE_FILE = "flag_complete.flag";
	private static final long MIN_STORAGE = 10 * 1024 * 1024;

	public static boolean checkDirResourceComplete(String appDir, String appid) {
		return new File(appDir, COMPLETE_FILE).exists();
	}

	public static void putDirResourceCompleteFile(String appDir) {
		File dir = new File(appDir);
		dir.mkdirs();
		try {
			new File(dir, COMPLETE_FILE).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static String getAppManifestPath(String appid) {
		return AppidUtils.getWWWFilePathByAppid(appid) + "/manifest.json";
	}

	private static File appsRoot() {
		return new File(BaseInfo.sBaseFsAppsPath);
	}

	public static boolean isSDCardPresent() {
		File root = appsRoot();
		return root.isDirectory() || root.mkdirs();
	}

	public static boolean isSdCardWrittenable() {
		return appsRoot().canWrite();
	}

	public static boolean checkAvailableStorage() {
		return appsRoot().getUsableSpace() >= MIN_STORAGE;
	}

	public static boolean checkFileExist(String path) {
		return new File(path).exists();
	}

	public static String getAppSplashByAppid(String appid) {
		return StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + appid + ".png";
	}

	public static void removeAppSplash(String appid) {
		new File(getAppSplashByAppid(appid)).delete();
	}

	/** The icon's url, which is also its key in the image loader's caches. */
	public static String getAppIconUri(Context context, String appid) {
		return DataInterface.getIconImageUrl(appid, context.getResources().getDisplayMetrics().widthPixels + "");
	}

	/** The image loader's disc cache file of the app's icon. */
	public static String getAppIconPath(Context context, String appid) {
		ImageLoaderUtil.initImageLoader(context);
		return ImageLoader.getInstance().getDiscCache().get(getAppIconUri(context, appid)).getPath();
	}

	public static void removeIconFile(Context context, String appid) {
		new File(getAppIconPath(context, appid)).delete();
		ImageLoader.getInstance().getMemoryCache().remove(getAppIconUri(context, appid));
	}
}
