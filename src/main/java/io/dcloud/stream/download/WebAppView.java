package io.dcloud.stream.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import io.dcloud.appstream.WebAppSmartUpdater;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.json.JSONObject;

/**
 * The wap2app side of one running stream app, and the app itself to the managers it sends events to
 * (IApp members hand on to the runtime's app): listens for its download broadcasts (DownloadReceiver),
 * fetches the rest of its files (wap2app__rest.zip, flag "wap2app_src"), follows its sitemap and runs
 * stream commands on the window manager (CommandDispatcher). The runtime builds one when a wap2app starts.
 */
public class WebAppView implements IApp {
	final IApp app;
	final AbsMgr mgr;
	final String appId;
	/** Where the app runs from: the cache copy's www/, where the rest zip is unzipped. */
	final String appRootPath;
	boolean waitingSitemap;
	boolean needLoadLaunchWebview;
	boolean downloadingWap2appSrc = false;
	final DownloadReceiver downloadReceiver;
	final CommandDispatcher commandDispatcher;
	final TaskState wap2appSrcTask = new TaskState();
	JSONObject sitemap;

	public WebAppView(IApp app, AbsMgr mgr) {
		this.app = app;
		this.mgr = mgr;
		appId = app.obtainAppId();
		appRootPath = BaseInfo.sCacheFsAppsPath + appId + "/www/";
		commandDispatcher = new CommandDispatcher(mgr);
		waitingSitemap = !new File(AppStreamUtils.getSiteMapFilePath(appId)).exists();
		needLoadLaunchWebview = !manifestBeParsed();
		downloadReceiver = new DownloadReceiver(this);
		IntentFilter filter = new IntentFilter(getActivity().getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(downloadReceiver, filter);
		}
		Intent intent = app.obtainWebAppIntent();
		if (intent != null && intent.hasExtra("direct_page")) {
			// the direct (web) page shows at once: the receiver fetches what the app still lacks
			Intent progressed = new Intent(getActivity().getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
			progressed.setPackage(getActivity().getPackageName());
			progressed.putExtra("appid", appId);
			progressed.putExtra("flag", "direct_page_progressed");
			progressed.putExtra("progress", 100);
			getActivity().sendBroadcast(progressed);
		} else if (!BaseInfo.isWap2AppCompleted(appId)) {
			downloadWap2appSrc();
		}
	}

	boolean manifestBeParsed() {
		return new File(appRootPath + "manifest.json").exists();
	}

	/** Downloads wap2app__rest.zip into the app's folder; the end is broadcast with flag "wap2app_src". */
	void downloadWap2appSrc() {
		if (downloadingWap2appSrc) {
			return;
		}
		downloadingWap2appSrc = true;
		wap2appSrcTask.reset();
		wap2appSrcTask.pending = true;
		final Context context = getActivity().getApplicationContext();
		Intent intent = app.obtainWebAppIntent();
		final String url = AppStreamUtils.URL_ROOT() + "w2a/rest/v2?"
				+ DataInterface.getUrlBaseData(context, appId, BaseInfo.getLaunchType(intent), DataInterface.getStreamappFrom(intent));
		final String path = BaseInfo.sBaseFsAppsPath + appId + "/wap2app__rest.zip";
		wap2appSrcTask.tag = url;
		ThreadPool.self().addThreadTask(new Runnable() {
			@Override
			public void run() {
				int status = AppStreamUtils.CONTRACT_STATUS_FAIL;
				try {
					DHFile.writeFile(new ByteArrayInputStream(NetTool.httpGetThrows(url)), path);
					status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
				} catch (Exception e) {
					Logger.e("WebAppView", "wap2app rest download failed " + e);
					wap2appSrcTask.failed = true;
				}
				wap2appSrcTask.pending = false;
				AppStreamUtils.sendDownloadFinishBroadcast(context, url, path, appId, "wap2app_src", AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, status);
			}
		});
	}

	/** The sitemap file was (re)written: read it. */
	void onSitemapDownloaded() {
		try {
			sitemap = new JSONObject(new String(DHFile.readAll(AppStreamUtils.getSiteMapFilePath(appId)), "UTF-8"));
		} catch (Exception e) {
			Logger.e("WebAppView", "sitemap unreadable " + e);
		}
	}

	/** Reloads the given page, or the direct page the app was opened on (WindowMgr 14). */
	void updateDirectPage(String page) {
		Intent intent = app.obtainWebAppIntent();
		if (page == null && intent != null) {
			page = intent.getStringExtra("direct_page");
		}
		if (page != null) {
			mgr.processEvent(IMgr.MgrType.WindowMgr, 14, page);
		}
	}

	/** Once the app's manifest is in place the launch page loads (the app's windows are updated). */
	void checkOrLoadlaunchWebview() {
		if (manifestBeParsed()) {
			needLoadLaunchWebview = false;
			app.applyMani();
			mgr.processEvent(IMgr.MgrType.WindowMgr, 13, null);
		}
	}

	void onWap2appSrcUnzipped(WebAppView view) {
		view.wap2appSrcTask.ready = true;
	}

	/** Runs stream commands ("snc:" lines, e.g. "snc:update all\nscript restart") the runtime hands over. */
	public void executeCommands(String commands) {
		commandDispatcher.executeCommands(commands);
	}

	void smartUpdate() {
		new WebAppSmartUpdater(app).checkUpdate();
	}


	/** Reports the app complete (statistics point type 5). */
	void submitTypes5() {
		final String url = DataInterface.getStatisticsUrl(appId, 5);
		ThreadPool.self().addThreadTask(new Runnable() {
			@Override
			public void run() {
				try {
					NetTool.httpGetThrows(url);
				} catch (Exception e) {
					Logger.e("WebAppView", "submit type 5 failed " + e);
				}
			}
		});
	}

	// IApp: the runtime's app
	@Override
	public Activity getActivity() {
		return app.getActivity();
	}

	@Override
	public int getInt(int which) {
		return app.getInt(which);
	}

	@Override
	public Intent obtainWebAppIntent() {
		return app.obtainWebAppIntent();
	}

	@Override
	public int obtainAppStatus() {
		return app.obtainAppStatus();
	}

	@Override
	public String obtainAppId() {
		return appId;
	}

	@Override
	public String obtainAppName() {
		return app.obtainAppName();
	}

	@Override
	public String obtainAppVersionName() {
		return app.obtainAppVersionName();
	}

	@Override
	public String obtainVersionSitemap() {
		return app.obtainVersionSitemap();
	}

	@Override
	public void applySmartUpdate() {
		app.applySmartUpdate();
	}

	@Override
	public void showSplash() {
		app.showSplash();
	}

	@Override
	public IWebAppRootView obtainWebAppRootView() {
		return app.obtainWebAppRootView();
	}

	@Override
	public void applyMani() {
		app.applyMani();
	}

	@Override
	public boolean needReload() {
		return app.needReload();
	}

	@Override
	public Object obtainMgrData(IMgr.MgrType type, int event, Object[] args) {
		return app.obtainMgrData(type, event, args);
	}

	@Override
	public String convert2RelPath(String path) {
		return app.convert2RelPath(path);
	}

	@Override
	public boolean isStreamApp() {
		return app.isStreamApp();
	}

	@Override
	public String shortcutQuit() {
		return app.shortcutQuit();
	}

	@Override
	public void unRegisterReceiver() {
		app.unRegisterReceiver();
	}

	@Override
	public void callSysEventListener(ISysEventListener.SysEventType type, Object args) {
		app.callSysEventListener(type, args);
	}
}
