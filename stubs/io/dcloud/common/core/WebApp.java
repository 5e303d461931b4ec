// Stand-in for a running web app of the runtime: its id, its manifest (<apps>/<appid>/www/manifest.json), its activity and root view.
package io.dcloud.common.core;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.core.ui.DHAppRootView;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;

public class WebApp implements IApp {
	private final Activity mActivity;
	private final String mAppId;
	private final DHAppRootView mRootView;
	private JSONObject mManifest;
	/** launch_path of the manifest the pages were loaded from */
	private String mLoadedLaunchPath;
	private int mStatus;

	public WebApp(Activity activity, String appid) {
		mActivity = activity;
		mAppId = appid;
		mManifest = readJson(obtainAppWwwPath() + "manifest.json");
		mRootView = new DHAppRootView(this);
	}

	/** Opens the page (the launch page when page is empty) and marks the app running. */
	public void start(String page) {
		mStatus = STATUS_RUN;
		mLoadedLaunchPath = launchPath();
		mRootView.start(page == null || page.length() == 0 ? mLoadedLaunchPath : page);
	}

	public void stop() {
		mStatus = 0;
	}

	public String obtainAppWwwPath() {
		return BaseInfo.sBaseFsAppsPath + mAppId + "/www/";
	}

	public String launchPath() {
		return manifest().optString("launch_path", "index.html");
	}

	@Override
	public Activity getActivity() {
		return mActivity;
	}

	@Override
	public int getInt(int which) {
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		return which == 0 ? dm.widthPixels : dm.heightPixels;
	}

	@Override
	public Intent obtainWebAppIntent() {
		return mActivity.getIntent();
	}

	@Override
	public int obtainAppStatus() {
		return mStatus;
	}

	@Override
	public String obtainAppId() {
		return mAppId;
	}

	@Override
	public String obtainAppName() {
		Intent intent = mActivity.getIntent();
		return manifest().optString("name", intent == null ? null : intent.getStringExtra("__name__"));
	}

	@Override
	public String obtainAppVersionName() {
		JSONObject version = manifest().optJSONObject("version");
		return version == null ? null : version.optString("name", null);
	}

	@Override
	public String obtainVersionSitemap() {
		return readJson(AppStreamUtils.getSiteMapFilePath(mAppId)).optString("version", null);
	}

	@Override
	public void applySmartUpdate() {
		applyMani();
		start(null);
		mRootView.closeSplash();
	}

	@Override
	public void showSplash() {
		mRootView.showSplash();
	}

	@Override
	public IWebAppRootView obtainWebAppRootView() {
		return mRootView;
	}

	/** The manifest, read again while the app has none yet (a streamed app gets it after it opened). */
	private JSONObject manifest() {
		if (mManifest.length() == 0) {
			applyMani();
		}
		return mManifest;
	}

	@Override
	public void applyMani() {
		mManifest = readJson(obtainAppWwwPath() + "manifest.json");
	}

	@Override
	public boolean needReload() {
		return !launchPath().equals(mLoadedLaunchPath);
	}

	@Override
	public Object obtainMgrData(IMgr.MgrType type, int event, Object[] args) {
		return EntryProxy.getInstnace().getCoreHandler().processEvent(type, event, args);
	}

	@Override
	public String convert2RelPath(String path) {
		String www = obtainAppWwwPath();
		String doc = BaseInfo.sBaseFsAppsPath + mAppId + "/doc/";
		if (path.startsWith(www)) {
			return "_www/" + path.substring(www.length());
		}
		return path.startsWith(doc) ? "_doc/" + path.substring(doc.length()) : path;
	}

	@Override
	public boolean isStreamApp() {
		Intent intent = mActivity.getIntent();
		return intent != null && intent.getBooleanExtra("is_stream_app", false);
	}

	@Override
	public String shortcutQuit() {
		return manifest().optString("shortcutQuit");
	}

	@Override
	public void unRegisterReceiver() {
		// this stand-in registers no receivers for the app
	}

	@Override
	public void callSysEventListener(ISysEventListener.SysEventType type, Object args) {
		// no listeners are stood in for: the event goes with the core's events
		EntryProxy.getInstnace().getCoreHandler().events.add(mAppId + " " + type);
	}

	private static JSONObject readJson(String path) {
		try {
			String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
			return new JSONObject(text.startsWith("\uFEFF") ? text.substring(1) : text);
		} catch (Exception e) {
			return new JSONObject();
		}
	}
}
