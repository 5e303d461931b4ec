// Stand-in for the outside framework's AppPermissionUtil: checks again after the shortcut permission guide.
package io.dcloud.common.util;

import android.content.Context;
import android.graphics.Bitmap;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.ui.PermissionGuideWindow;

public class AppPermissionUtil {
	/** 1 when shortcuts are still not allowed (the guide is shown again, if showGuide), else 0. */
	public static int checkNoShortcutPermionGuide(Context context, String name, boolean showGuide, IApp app, String appid, Bitmap icon, boolean force) {
		if (ShortcutCreateUtil.canCreateShortcut(context)) {
			return 0;
		}
		if (showGuide && app != null) {
			PermissionGuideWindow.getInstance(app.getActivity()).showWindow();
		}
		return 1;
	}
}
