// Stand-in for the outside framework's ShortCutUtil: desktop shortcuts through ShortcutManager (API 26+) or the launcher broadcasts.
package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.ui.PermissionGuideWindow;

public class ShortCutUtil {
	/** The activity a hosting SDK wants shortcuts to open; none here. */
	public static String activityNameSDK = null;
	/** Names of the shortcuts made and not removed (before API 26 the launcher cannot be asked; a disabled pinned one counts as removed). */
	private static final String BUNDLE = "shortcuts";

	/** The shortcut's launch intent: className with the appid extras the start reads, plus the JSON's keys. */
	private static Intent launchIntent(Context context, String appid, String className, JSONObject extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(context.getPackageName(), className);
		intent.putExtra("appid", appid).putExtra("from_short_cut_start", true).putExtra("short_cut_appid", appid);
		if (extras != null) {
			for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
				String key = keys.next();
				intent.putExtra(key, extras.optString(key));
			}
		}
		return intent;
	}

	public static boolean hasShortcut(Context context, String name) {
		if (name == null || SP.getBundleData(BUNDLE, name) == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= 26) {
			for (ShortcutInfo info : context.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
				if (info.isEnabled() && name.contentEquals(info.getShortLabel())) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/** Asks the launcher for a shortcut named name opening className for appid; toast: tell the user. */
	public static boolean createShortcutToDeskTop(Context context, String appid, String name, Bitmap icon, String className, JSONObject extras, boolean toast) {
		Intent intent = launchIntent(context, appid, className, extras);
		boolean done;
		if (Build.VERSION.SDK_INT >= 26) {
			ShortcutManager sm = context.getSystemService(ShortcutManager.class);
			ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, appid).setShortLabel(name).setIntent(intent);
			if (icon != null) {
				builder.setIcon(Icon.createWithBitmap(icon));
			}
			ShortcutInfo info = builder.build();
			// a shortcut disabled by removeShortcutFromDeskTop comes back
			sm.enableShortcuts(Collections.singletonList(appid));
			done = sm.isRequestPinShortcutSupported() && sm.requestPinShortcut(info, null);
		} else {
			Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name).putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent).putExtra("duplicate", false);
			if (icon != null) {
				install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
			}
			context.sendBroadcast(install);
			done = true;
		}
		if (done) {
			SP.setBundleData(BUNDLE, name, appid);
			if (toast) {
				runShortCutToast(context);
			}
		}
		return done;
	}

	/** Gives an existing shortcut of the app a new name and icon. */
	public static boolean updateShortcutFromDeskTop(Activity activity, String appid, String name, Bitmap icon, String className) {
		if (Build.VERSION.SDK_INT >= 26) {
			ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, appid).setShortLabel(name)
					.setIntent(launchIntent(activity, appid, className, null));
			if (icon != null) {
				builder.setIcon(Icon.createWithBitmap(icon));
			}
			boolean done = activity.getSystemService(ShortcutManager.class).updateShortcuts(Collections.singletonList(builder.build()));
			if (done) {
				SP.setBundleData(BUNDLE, name, appid);
			}
			return done;
		}
		removeShortcutFromDeskTop(activity, appid, name, className, null);
		return createShortcutToDeskTop(activity, appid, name, icon, className, null, false);
	}

	/** API 26+: the pinned shortcut is disabled (only the user can remove it); before: the launcher is asked to remove it. */
	public static void removeShortcutFromDeskTop(Context context, String appid, String name, String className, JSONObject extras) {
		if (name != null) {
			SP.removeBundleData(BUNDLE, name);
		}
		if (Build.VERSION.SDK_INT >= 26) {
			context.getSystemService(ShortcutManager.class).disableShortcuts(Collections.singletonList(appid));
			return;
		}
		Intent uninstall = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		uninstall.putExtra(Intent.EXTRA_SHORTCUT_NAME, name).putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent(context, appid, className, extras));
		context.sendBroadcast(uninstall);
	}

	public static void runShortCutToast(Context context) {
		Toast.makeText(context.getApplicationContext(), "已创建桌面快捷方式", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Makes the shortcut of a running app (icon from iconPath, else icon), opening the base program's launcher activity.
	 * When the launcher allows none and showGuide is set, the permission guide is shown instead.
	 * @return 1 guide shown, 0 shortcut made, -1 neither
	 */
	public static int createShortcutGuide(IApp app, String iconPath, Bitmap icon, boolean toast, boolean showGuide, boolean force) {
		Activity activity = app.getActivity();
		if (!ShortcutCreateUtil.canCreateShortcut(activity)) {
			if (showGuide) {
				PermissionGuideWindow.getInstance(activity).showWindow();
				return 1;
			}
			return -1;
		}
		Bitmap bitmap = iconPath == null ? null : BitmapFactory.decodeFile(iconPath);
		String className = activityNameSDK;
		if (className == null) {
			Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
			className = launch == null ? activity.getClass().getName() : launch.getComponent().getClassName();
		}
		return createShortcutToDeskTop(activity, app.obtainAppId(), app.obtainAppName(), bitmap != null ? bitmap : icon, className, null, toast) ? 0 : -1;
	}
}
