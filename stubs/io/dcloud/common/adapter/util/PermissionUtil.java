// Stand-in for the outside framework's PermissionUtil: Android runtime permissions by feature name.
package io.dcloud.common.adapter.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import java.util.ArrayList;

import io.dcloud.common.DHInterface.IApp;

public class PermissionUtil {
	public static abstract class Request {
		public abstract void onGranted(String type);

		public abstract void onDenied(String type);
	}

	/** A request made for a stream app: its answers are kept per app until clearPermission. */
	public static abstract class StreamPermissionRequest extends Request {
		protected IApp app;

		public StreamPermissionRequest(IApp app) {
			this.app = app;
		}
	}

	private static final String BUNDLE = "stream_permission";
	private static final SparseArray<Object[]> sPending = new SparseArray<Object[]>();
	private static int sNextCode = 0x100;

	/** "STORAGE" and "RECORD" to Android permissions. From API 33 on, storage permissions no longer exist
	 * for apps and the app's own folders need none. */
	static String[] permissionsOf(String type) {
		if ("STORAGE".equals(type)) {
			return Build.VERSION.SDK_INT >= 33 ? new String[0]
					: new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		} else if ("RECORD".equals(type)) {
			return new String[]{Manifest.permission.RECORD_AUDIO};
		}
		return new String[]{type};
	}

	/** Answers at once when the permissions are held, else asks the user; the answer arrives through onRequestPermissionsResult. */
	public static void usePermission(Activity activity, boolean isStreamApp, String type, Request request) {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissionsOf(type)) {
			if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			answer(activity, request, type, true);
			return;
		}
		int code;
		synchronized (sPending) {
			code = sNextCode++;
			if (sNextCode > 0xFFFF) {
				sNextCode = 0x100;
			}
			sPending.put(code, new Object[]{type, request});
		}
		activity.requestPermissions(missing.toArray(new String[0]), code);
	}

	/** Called by the activity with the user's answer. */
	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		Object[] pending;
		synchronized (sPending) {
			pending = sPending.get(requestCode);
			sPending.remove(requestCode);
		}
		if (pending == null) {
			return;
		}
		boolean granted = grantResults != null && grantResults.length > 0;
		if (granted) {
			for (int result : grantResults) {
				granted &= result == PackageManager.PERMISSION_GRANTED;
			}
		}
		answer(activity, (Request) pending[1], (String) pending[0], granted);
	}

	private static void answer(Context context, Request request, String type, boolean granted) {
		if (request instanceof StreamPermissionRequest && ((StreamPermissionRequest) request).app != null) {
			String appid = ((StreamPermissionRequest) request).app.obtainAppId();
			context.getSharedPreferences(BUNDLE, Context.MODE_PRIVATE).edit().putBoolean(appid + "_" + type, granted).commit();
		}
		if (granted) {
			request.onGranted(type);
		} else {
			request.onDenied(type);
		}
	}

	/** Forgets the answers kept for the app. */
	public static void clearPermission(Context context, String appid) {
		SharedPreferences sp = context.getSharedPreferences(BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		for (String key : sp.getAll().keySet()) {
			if (key.startsWith(appid + "_")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}
}
