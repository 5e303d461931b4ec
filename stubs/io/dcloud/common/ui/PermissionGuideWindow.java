// Stand-in for the outside framework's PermissionGuideWindow: asks the user to allow desktop shortcuts in the settings.
package io.dcloud.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import io.dcloud.common.util.DialogUtil;

public class PermissionGuideWindow {
	private static PermissionGuideWindow sInstance;
	private final Activity activity;
	private AlertDialog dialog;

	private PermissionGuideWindow(Activity activity) {
		this.activity = activity;
	}

	public static synchronized PermissionGuideWindow getInstance(Activity activity) {
		if (sInstance == null || sInstance.activity != activity) {
			sInstance = new PermissionGuideWindow(activity);
		}
		return sInstance;
	}

	public void showWindow() {
		if (dialog == null) {
			dialog = DialogUtil.initDialogTheme(activity).setTitle("提示").setMessage("请在设置中允许创建桌面快捷方式")
					.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", activity.getPackageName(), null)));
						}
					}).setNegativeButton(android.R.string.cancel, null).create();
		}
		dialog.show();
	}

	public void dismissWindow() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
