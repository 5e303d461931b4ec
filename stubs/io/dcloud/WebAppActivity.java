// Stand-in for the web-app runtime's activity: opens the app named by the "appid" extra and shows its id and the page it opened.
package io.dcloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;

import io.dcloud.appstream.BaseSysEventDispatchActivity;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISmartUpdate;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.core.WebApp;
import io.dcloud.common.core.ui.DHAppRootView;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.stream.download.WebAppView;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

public class WebAppActivity extends BaseSysEventDispatchActivity {
	protected boolean mSplashShowing;
	private WebApp mApp;
	private boolean mStopped;
	/** The splash shows until the streamed app's main page is there. */
	private boolean mWaitingForPage;
	/**
	 * While the app runs, the splash's part in its download: the streamed main page (reported as
	 * type 4 or 5, a wap2app's index as 8) is opened and the splash closes; a failure shows a dialog whose buttons ask to
	 * retry (type 1) or give up (type 0).
	 */
	private final BroadcastReceiver mDownload = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String appid = intent.getStringExtra("appid");
			int type = intent.getIntExtra("type", -1);
			if (!mApp.obtainAppId().equals(appid)) {
				return;
			} else if (!"ACTION_APP_DOWNLOAD_FAILED".equals(intent.getAction())) {
				if (mWaitingForPage && intent.getIntExtra("status", 2) == 1 && (type == 4 || type == 5 || type == 8)) {
					mWaitingForPage = false;
					mApp.start(pageOf(getIntent()));
					closeAppStreamSplash(appid);
				}
				return;
			}
			String name = intent.getStringExtra("__name__");
			DialogInterface.OnClickListener click = (dialog, which) -> sendBroadcast(new Intent("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK")
					.setPackage(getPackageName()).putExtra("appid", appid).putExtra("type", which == DialogInterface.BUTTON_POSITIVE ? 1 : 0));
			new AlertDialog.Builder(WebAppActivity.this).setMessage("“" + (TextUtils.isEmpty(name) ? appid : name) + "”下载失败")
					.setPositiveButton("重试", click).setNegativeButton("取消", click).setCancelable(false).show();
		}
	};

	public boolean isMultiProcessMode() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mApp == null) {
			openApp(getIntent());
		}
	}

	private void openApp(Intent intent) {
		final String appid = intent.getStringExtra("appid");
		mApp = new WebApp(this, appid);
		mStopped = false;
		IntentFilter filter = new IntentFilter("ACTION_APP_DOWNLOAD_FAILED");
		filter.addAction(getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		registerReceiver(mDownload, filter);
		mSplashShowing = intent.getBooleanExtra("has_stream_splash", false);
		if (mSplashShowing) {
			mApp.showSplash();
		}
		mApp.start(pageOf(intent));
		setContentView(mApp.obtainWebAppRootView().obtainMainView());
		EntryProxy.getInstnace().getCoreHandler().setRunning(appid, mApp);
		if (BaseInfo.isWap2AppAppid(appid)) {
			// a wap2app fetches the rest of its files and follows its sitemap while it runs
			new WebAppView(mApp, EntryProxy.getInstnace().getCoreHandler());
		}
		if (mApp.isStreamApp() && StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid)) {
			checkSmartUpdate(mApp);
		}
		onAppStart(appid);
		onAppStart(mApp);
		// a page already there shows at once: the splash closes when the main loop comes to it
		final WebApp app = mApp;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (app == mApp && !mStopped) {
				mWaitingForPage = mSplashShowing && !new File(app.obtainAppWwwPath(), app.launchPath()).exists();
				if (!mWaitingForPage) {
					closeAppStreamSplash(appid);
				}
			}
		});
	}

	/** An installed stream app checks for its update: the runtime loads its ISmartUpdate class by name. */
	private static void checkSmartUpdate(IApp app) {
		try {
			((ISmartUpdate) Class.forName("io.dcloud.appstream.WebAppSmartUpdater").getConstructor(IApp.class).newInstance(app)).checkUpdate();
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}

	/** The page asked for (a direct page, a first web page or a url), or null for the launch page. */
	private static String pageOf(Intent intent) {
		for (String key : new String[] {"direct_page", "__first_web_url__", "url"}) {
			String page = intent.getStringExtra(key);
			if (!TextUtils.isEmpty(page)) {
				return page;
			}
		}
		return null;
	}

	private void stopApp() {
		if (mApp != null && !mStopped) {
			mStopped = true;
			unregisterReceiver(mDownload);
			mApp.stop();
			EntryProxy.getInstnace().getCoreHandler().setRunning(mApp.obtainAppId(), null);
			onAppStop(mApp.obtainAppId());
		}
	}

	@Override
	public void onNewIntentImpl(Intent intent) {
		setIntent(intent);
		String appid = intent.getStringExtra("appid");
		if (mApp != null && !mStopped && (appid == null || appid.equals(mApp.obtainAppId()))) {
			String page = pageOf(intent);
			if (page != null) {
				((DHAppRootView) mApp.obtainWebAppRootView()).load(page);
			}
			onAppActive(mApp.obtainAppId());
			onAppActive(mApp);
		} else {
			stopApp();
			openApp(intent);
		}
	}

	/**
	 * The runtime's part of a back press: 2 while the splash shows (the host that started the app
	 * is asked to close), 1 when it went back to the previous page of the app, 0 when the app has
	 * no page to go back to.
	 */
	public int backPressed() {
		if (mSplashShowing) {
			return 2;
		}
		return mApp != null && ((DHAppRootView) mApp.obtainWebAppRootView()).back() ? 1 : 0;
	}

	@Override
	public void onDestroy() {
		// Subclasses may call this before the system does: the app stops on the first call, and
		// Activity's own part runs in the system's call only (isDestroyed() is true from then on).
		if (mApp != null && !mStopped) {
			stopApp();
			sendBroadcast(new Intent(getPackageName() + ".WebAppActivityFinish").setPackage(getPackageName()));
		}
		if (isDestroyed()) {
			super.onDestroy();
		}
	}

	public void closeAppStreamSplash(String appid) {
		mSplashShowing = false;
		if (mApp != null) {
			((DHAppRootView) mApp.obtainWebAppRootView()).closeSplash();
		}
	}

	/** The activity a desktop shortcut of the app opens. */
	public String getSDKShortCurActivityName() {
		return getClass().getName();
	}

	// Hooks the runtime calls as the app starts, becomes active and stops; this activity needs none.
	public void onAppStart(String appid) {
	}

	public void onAppStart(IApp app) {
	}

	public void onAppActive(String appid) {
	}

	public void onAppActive(IApp app) {
	}

	public void onAppStop(String appid) {
	}

	// This activity has no side bar (stream apps in multi-process mode add one).
	public void closeSideBar() {
	}

	public void setSideBarVisibility(int visibility) {
	}

	public void sideBarShowMenu(String top, String time, IWebview webview, String indexAnimation) {
	}

	public void sideBarHideMenu() {
	}

	// Dialogs the runtime shows (ViewHelper) are handed here; only multi-process mode keeps them.
	public void recordDialog(Dialog dialog) {
	}

	public void removeFromRecord(Dialog dialog) {
	}
}
