// Stand-in for the web-app runtime's running app: the members the project's code calls.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Intent;

public interface IApp {
	/** Status of an app that is running. */
	int STATUS_RUN = 3;

	Activity getActivity();

	/** 0: screen width, 1: screen height, in pixels. */
	int getInt(int which);

	Intent obtainWebAppIntent();

	int obtainAppStatus();

	String obtainAppId();

	String obtainAppName();

	String obtainAppVersionName();

	/** Version of the sitemap the app has, or null. */
	String obtainVersionSitemap();

	/** Restarts the app on its updated files. */
	void applySmartUpdate();

	void showSplash();

	IWebAppRootView obtainWebAppRootView();

	/** Reads the app's manifest again. */
	void applyMani();

	/** True when the applied manifest needs the pages loaded again. */
	boolean needReload();

	Object obtainMgrData(IMgr.MgrType type, int event, Object[] args);

	/** An absolute path as the app sees it ("_www/...", "_doc/..."). */
	String convert2RelPath(String path);

	boolean isStreamApp();

	/** Whether to offer a desktop shortcut on quit: "query", "queryOnce", "none", or empty. */
	String shortcutQuit();

	void unRegisterReceiver();

	/** Hands a system event to the app's listeners. */
	void callSysEventListener(ISysEventListener.SysEventType type, Object args);
}
