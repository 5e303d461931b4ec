/*
 * Entry activity for stream apps, in list mode or in a single-app mode entered when initAppId
 * resolves an appid from intent extras, a one-shot shortcut file, intent data or manifest
 * metadata. Single-app starts ask AppStreamUtils2.prepareCachedApp whether the app is on disk,
 * then run it through startAppAfterUpdateCheck or show a splash and have the bound
 * AppStreamServiceOperator download it, with StreamAppManager.pendingStartAppId naming the app
 * being started. The static sInstance lets closeSplashPage reach the live instance. In the
 * stream-app base, AppListUpdateTask fetches update lists and posts them to mHandler, which writes
 * sitemaps and starts template and app update downloads.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.appstream.update.UpdateListResponse;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStreamUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.AppUpdateTask;
import io.dcloud.streamdownload.TemplateDownloadTask;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppMainActivity extends BaseSysEventDispatchActivity implements IReflectAble {
	public static final String TAG = StreamAppMainActivity.class.getSimpleName();

	/**
	 * Set in onCreate_StreamApp and cleared in onDestroy_StreamApp; closeSplashPage and
	 * installedFresh treat null as no live activity.
	 */
	private static StreamAppMainActivity sInstance = null;

	/**
	 * True is list mode. initAppId sets it false when any appid is resolved, and
	 * onDestroy_StreamApp puts it back. In single-app mode most start paths finish the activity
	 * once the app is launched.
	 */
	public boolean bHasAppList = true;
	protected ImageLoader mImageLoader;
	/**
	 * Created lazily by initMainActivity or startAppAfterUpdateCheck, which also start and bind
	 * the download service. It is created only while still null, so its singleAppId and
	 * removeInstalledPending keep the values set at the first creation.
	 */
	public AppStreamServiceOperator mServiceOperator = null;

	public StreamAppManager mStreamAppManager;
	public int mDiscoveryDataCurrentPage = -1;
	public int mDiscoveryDataLastPage = -1;

	/**
	 * Message code AppListUpdateTask uses to hand an UpdateListResponse to mHandler.
	 */
	public static final int REQUEST_WAP2APPS_UPDATE_SUCCESS = 0x68;
	public static boolean isMyListRuning = false;
	/**
	 * Runs on the looper of the thread that builds the activity and acts only on
	 * REQUEST_WAP2APPS_UPDATE_SUCCESS carrying an UpdateListResponse; any other object is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case REQUEST_WAP2APPS_UPDATE_SUCCESS:
					if (null != msg.obj) {
						if (msg.obj instanceof UpdateListResponse) {
							UpdateListResponse response = (UpdateListResponse) msg.obj;

							UpdateListResponse.UpdateStatus status = response.getStatus();
							// A status code of 0 with a non-empty template URL starts a
							// TemplateDownloadTask before any app entry is handled.
							if (null != status && status.getCode() == 0 && !TextUtils.isEmpty(status.getTemplateUrl())) {
								TemplateDownloadTask task = new TemplateDownloadTask(getApplicationContext(), status.getTemplateUrl());
								task.startDownload();
							}

							ArrayList<UpdateListResponse.UpdateAppEntry> array = response.getApps();
							if (null != array && array.size() > 0) {
								for (UpdateListResponse.UpdateAppEntry entry : array) {
									// An entry's sitemap is written only when its appid is a
									// single plain path segment, since getSiteMapFilePath builds
									// the file path from the appid.
									if (!TextUtils.isEmpty(entry.getSiteMap()) && isAppDirName(entry.getAppId())) {
										FileWriter fw = null;
										try {
											String sitemapFilepath = AppStreamUtils.getSiteMapFilePath(entry.getAppId());
											File sitemapFile = new File(sitemapFilepath);
											// The app's sitemap directory is made first. An
											// IOException skips that sitemap, but the loop and the
											// update check for this entry still run.
											if (!sitemapFile.exists()) {
												sitemapFile.getParentFile().mkdirs();
												sitemapFile.createNewFile();
											}

											fw = new FileWriter(sitemapFile);
											fw.write(entry.getSiteMap());
											fw.close();
										} catch (IOException e) {
											e.printStackTrace();
										} finally {
											try {
												if (null != fw) {
													fw.close();
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
									// Entries with status 0 get an AppUpdateTask unless their
									// appid is in the running set; a null or empty set lets every
									// status-0 entry through. This check runs whether or not the
									// sitemap was written.
									HashSet<String> sets = AppActivityMgr.getInstance(that).getRunningAppId();
									if (entry.getStatus() == 0 && (null == sets || sets.isEmpty() || !sets.contains(entry.getAppId()))) {
										// Package type "wgt", compared case-insensitively, passes
										// 0 to AppUpdateTask; any other type, including null,
										// passes 1.
										AppUpdateTask task = new AppUpdateTask(getApplicationContext(), entry.getAppId(), entry.getDownloadUrl(),
												!"wgt".equalsIgnoreCase(entry.getPackageType()) ? 1 : 0);
										task.startDownload();
									}
								}
							}
						}
					}
					break;
				default:
					break;
			}
		}
	};
	/**
	 * True only for a non-empty name that File.getName leaves unchanged and that is not . or ..;
	 * for example "app1" passes, while "x/app1" has getName "app1" and fails.
	 */
	private static boolean isAppDirName(String appid) {
		return !TextUtils.isEmpty(appid) && appid.equals(new File(appid).getName())
				&& !".".equals(appid) && !"..".equals(appid);
	}

	/**
	 * 根据shortcut文件修改启动应用的相关信息
	 */
	private void handleShortCutFile() {
		// The whole body sits in one try: a missing "appid" key makes getString throw, which skips
		// the file deletion and the Subentry check below and leaves the intent unchanged.
		try {
			boolean shortCut = false;
			// Manifest metadata gives the default appid, used when there is no shortcut file and
			// by the Subentry check.
			String appid = AndroidResources.getMetaValue("Subentry_appid");
			String shortCutFile = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb";
			File file = new File(shortCutFile);
			if(file.exists()){
				FileInputStream is = new FileInputStream(file);
				// available() sizes the buffer and a single read fills it, so the file is read as
				// one small UTF-8 JSON object.
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				String str = new String(buffer,"UTF-8");
				is.close();
				JSONObject json = new JSONObject(str);
				appid = json.getString("appid");
				shortCut = json.optBoolean("shortCut",false);
				if(!TextUtils.isEmpty(appid)){
					// The file is deleted once a non-empty appid is read, so it drives only one
					// launch; its appid goes into the "appid" extra and, with shortCut true, also
					// into the shortcut extras that initAppId prefers.
					file.delete();
					that.getIntent().putExtra("appid", appid);
					if(shortCut){
						that.getIntent().putExtra("from_short_cut_start", true);
						that.getIntent().putExtra("short_cut_appid", appid);
					}
				}
			}
			// Launching through the <package>.Subentry component with any appid, from the file or
			// from metadata, is marked as a shortcut start.
			if(!TextUtils.isEmpty(appid) && that.getComponentName().getClassName().equals(getPackageName()+".Subentry") ){
				that.getIntent().putExtra("from_short_cut_start", true);
				that.getIntent().putExtra("short_cut_appid", appid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Both helper initializers run before ImageLoader.getInstance(); onResume uses the loader for
	 * shortcut icons and onDestroy clears its memory cache.
	 */
	private void initImageLoader() {
		ImageLoaderUtil.initImageLoader(that);
		ImageLoaderUtil.initImageLoaderL(that);
		mImageLoader = ImageLoader.getInstance();
	}

	/**
	 * 关闭启动图标页面
	 */
	public static void closeSplashPage(boolean bRet) {
		// Finishes the live instance only in single-app mode; list mode and an already destroyed
		// instance are left alone.
		StreamAppMainActivity instance = sInstance;
		if ( null != instance && !instance.bHasAppList) {
			instance.finish();
		}
	}

	public boolean StartRulesUrlWebapp( String sAppid) {
		// Parses the "rules_msg" extra; the extra is removed and the intent data cleared only
		// after it parses, and any exception returns false. Action "app" with parameters.type
		// "richurl" goes to startApplicationByRichUrl and type "arguments" to
		// startApplicationByArguments, both returning true; anything else returns false with the
		// extra already consumed.
		try{
			JSONObject jsonRuleMsg = new JSONObject(getIntent().getStringExtra("rules_msg"));
			getIntent().removeExtra("rules_msg");
			getIntent().setData(null);
			String sType = jsonRuleMsg.optString("action");
			if (!TextUtils.isEmpty(sType) && sType.equals("app")) {
				JSONObject otherParams = jsonRuleMsg.optJSONObject("parameters");
				if( otherParams != null && otherParams.has("type")) {
					if (otherParams.optString("type").equals("richurl")) {
						startApplicationByRichUrl(sAppid, otherParams.optString("richurl"));
						 return true;
					}
					if( otherParams.optString("type").equals("arguments") ){
						startApplicationByArguments(sAppid, otherParams.optString("arguments"));
						return true;
					}
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	@TargetApi(11)
	public void checkClipBoard(boolean bShowDialog) {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (null == cm) {
			return;
		}
		ClipData clipData = cm.getPrimaryClip();
		int count = 0;
		if (null != clipData) {
			count = clipData.getItemCount();
		}
		if (count <= 0) {
			return;
		}
		CharSequence originText = clipData.getItemAt(0).coerceToText(that);
		String appID;
		if (!TextUtils.isEmpty(originText) && originText.toString().startsWith("streamapp://") && !mClipboardDialogShowing) {
			appID = AppStreamUtils2.parseAppIdFromCommand(originText.toString());
			if (TextUtils.isEmpty(appID)) {
				return;
			}
			// The clipboard is overwritten with empty text even when bShowDialog is false, so the
			// command is consumed without a prompt and is not found again on the next resume.
			cm.setPrimaryClip(ClipData.newPlainText(null, ""));

			if (bShowDialog) {
				final AlertDialog mAlertDialog = new AlertDialog.Builder(that).create();
				mAlertDialog.setTitle("提示");
				mAlertDialog.setCanceledOnTouchOutside(false);
				mAlertDialog.setMessage("检测到剪贴板里有流应用口令，是否打开？");
				mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						mClipboardDialogShowing = false;
					}
				});
				// One listener serves both buttons; it queues the start only for BUTTON_POSITIVE,
				// so the neutral cancel button just dismisses.
				ClipboardClickListener listener = new ClipboardClickListener(this, appID, mAlertDialog);
				// Back dismisses the dialog; returning false still lets the dialog's own key
				// handling run.
				mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mAlertDialog.dismiss();
					}
					return false;
				}
				});
				mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "取消", listener);
				mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", listener);
				mAlertDialog.show();
			}
		}
	}

	/**
	 * Checked by checkClipBoard before parsing, and reset to false by the clipboard dialog's
	 * dismiss listener.
	 */
	boolean mClipboardDialogShowing = false;

	/**
	 * Returns true when the caller may go on starting appid, false when a dialog was shown whose
	 * buttons continue the start. When isInitMainActivity is true and _intent is non-null, this
	 * method itself calls initMainActivity on every path that proceeds. Example:
	 * startApplicationUnStoreup(appid, isTest) passes a null intent, so a true result leaves the
	 * start to that caller.
	 */
	public boolean checkStreamApp(boolean isNeedTest, final String appid, final Intent _intent, final boolean isInitMainActivity) {
		boolean isInstalled = AppStreamUtils2.prepareCachedApp(appid);
		if (isInstalled) {
			AppInfo appInfo = mStreamAppManager.getAppAllByAppid(appid);
			String appName = "";
			if (null != appInfo) {
				appName = appInfo.name;
			}
			String bundleRunningKey = "test_runing" + appid;
			final String name = appName;
			boolean currentTestApp = BaseInfo.checkAppIsTest(appid);
			// Equivalent to currentTestApp != isNeedTest: the switch dialog appears only when the
			// installed copy's test mode differs from the requested one, e.g. an installed test
			// build with isNeedTest false.
			if (currentTestApp && !isNeedTest || !currentTestApp && isNeedTest) {
				// The record of an earlier prompt is cleared before asking again; either button
				// writes "popped" back.
				SP.removeBundleData("pdr", bundleRunningKey);
				AlertDialog.Builder dialog = DialogUtil.initDialogTheme(that);
				dialog.setMessage(currentTestApp ? "当前使用测试版，是否切换到正式版？" : "当前使用正式版，是否切换到测试版（应用未经审核，可能存在安全隐患）？").setPositiveButton(
						"确定",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Switching deletes the installed copy. initMainActivity is then
								// called with removeInstalledPending true, which forces a fresh download.
								AppStreamUtils.deleteAppStream(sInstance, sInstance.that, mStreamAppManager, appid, name, true);
								BaseInfo.sAppIsTests.remove(appid);
								SP.setBundleData("pdr", "test_runing" + appid, "popped");
								if (isNeedTest) {
									BaseInfo.createAppTestFile(appid);
									BaseInfo.sAppIsTests.put(appid, "__am=t");
								}
								if (isInitMainActivity) {
									if(null != _intent) {
										initMainActivity(_intent, appid, true);
										return;
									}
								}
								startApplicationUnStoreup(appid,_intent);

							}
						});
				dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel keeps the installed build; a test build is marked as test again,
						// then started the same way as after confirming but without
						// removeInstalledPending.
						SP.setBundleData("pdr", "test_runing" + appid, "popped");
						if (currentTestApp) {
							BaseInfo.createAppTestFile(appid);
							BaseInfo.sAppIsTests.put(appid, "__am=t");
						}
						if(isInitMainActivity){
							if(null != _intent) {
								initMainActivity(_intent, appid, false);
								return;
							}
						}
						startApplicationUnStoreup(appid,_intent);
					}
				});
				AlertDialog alterDialog = dialog.create();
				alterDialog.setCanceledOnTouchOutside(false);
				alterDialog.show();
				return false;
			}
		}
		// Reached when no switch dialog was needed. A requested test build is always marked as
		// test, but the warning dialog appears only when it was never acknowledged and nothing is
		// installed yet.
		if (isNeedTest) {
			BaseInfo.createAppTestFile(appid);
			BaseInfo.sAppIsTests.put(appid, "__am=t");
			String isPoped = SP.getBundleData("pdr", "test_runing" + appid);
			if (TextUtils.isEmpty(isPoped) && !isInstalled) {
				showTestDialog(appid, _intent, isInitMainActivity);
				return false;
			}
		}
		// With a null _intent nothing is started here, and the caller must start the app on a true
		// result.
		if(isInitMainActivity){
			if(null != _intent) {
				initMainActivity(_intent, appid, false);
			}
		}
		return true;
	}

	public void downloadApplicationFailed(String name, String appid) {
		AppStreamUtils2.logWithTimestamp("downloadApplicationFailed");
		try{
			// Commits point data with code 4 and "&pn=" plus the device package name, falling back
			// to AndroidResources.packageName; a RemoteException is only logged, so the broadcast
			// below is still sent, limited to this package.
			mServiceOperator.getDownloadService().commitPointData(appid, null, null, 4, "&pn=" + (DeviceInfo.sPackageName == null ? AndroidResources.packageName : DeviceInfo.sPackageName),"");
		}catch (RemoteException ex){
			ex.printStackTrace();
		}
		Intent intent = new Intent("ACTION_APP_DOWNLOAD_FAILED");
		intent.setPackage(this.getPackageName());
		intent.putExtra("appid", appid);
		intent.putExtra("__name__", name);
		sendBroadcast(intent);
	}

	/**
	 * 应用下载成功时回调函数
	 * 
	 * @param appid 下载应用的ID
	 */
	public void downloadApplicationSucceed(String appid) {
		// Single-app mode records the app (saveAppInfo in the stream-app base, registerPush
		// otherwise) and finishes at once. List mode waits 200 ms on mHandler, then saves the app
		// info and, only if appid equals pendingStartAppId at that moment and __start_from__ is 6,
		// removes that extra and moves the task back without animation. onDestroy removes this
		// pending runnable.
		Log.i("ylyl", "AppDownLoad Sucess "+appid);
		AppStreamUtils2.logWithTimestamp("AppDownLoad Sucess id:"+appid);
		that.getIntent().putExtra("exec_new_intent", false);
		if (!bHasAppList) {
			AppStreamUtils2.logWithTimestamp("Start App no applist:"+appid);
			if(BaseInfo.isStreamApp(that)){
				StreamAppManager.getInstance().saveAppInfo(appid);
			}else {
				mStreamAppManager.registerPush(appid);
			}
			this.finish();
		} else {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					AppStreamUtils2.logWithTimestamp("Start App has applist:"+appid);
					boolean bJumpApp = false;
					if ( StreamAppManager.pendingStartAppId != null && StreamAppManager.pendingStartAppId.equals(appid)) {
						bJumpApp = true;
					}
					StreamAppManager.getInstance().saveAppInfo(appid);
					if (bJumpApp && 6 == getIntent().getIntExtra("__start_from__", -1)) {
						getIntent().removeExtra("__start_from__");
						moveTaskToBack(false);
						overridePendingTransition(0, 0);
					}
				}
			}, 200);
		}
		Log.v("StreamApp", "Start APP Byid:" + appid);
	}

	public String getIconUrl(String appid){
		// Returns null until a service operator exists.
		if( mServiceOperator != null)
			return mServiceOperator.getIconUrl(appid);
		return null;
	}

	/**
	 * 根据传入的Intent初始化应用的Appid
	 * 
	 * @param _intent
	 */
	protected void initAppId(Intent _intent) {
		// Resolves the appid in order: the "appid" extra; "short_cut_appid", which replaces it on
		// a shortcut start even when null and sets __start_from__ to 2; the intent data, tried
		// only while appid is null; and STREAM_APPID in manifest metadata while it is still empty.
		String appid = null;
		boolean fromShortCut = _intent.getBooleanExtra("from_short_cut_start", false);// 是否是启动桌面快捷方式跳转到的Activity
		appid = _intent.getStringExtra("appid");

		if (fromShortCut) {
			appid = _intent.getStringExtra("short_cut_appid");
			_intent.putExtra("__start_from__", 2);
		}
		if (appid == null && null != _intent.getData()) {
			appid = AppStreamUtils2.parseStreamIntent(_intent);
		}

		// mStreamAppManager must be set here, before checkStreamApp and initMainActivity use it;
		// an existing singleton is reused and pointed at this activity.
		if (StreamAppManager.getInstance() == null) {
			mStreamAppManager = new StreamAppManager(this, StringConst.STREAMAPP_KEY_ROOTPATH, BaseInfo.isStreamApp(that));
		} else {
			mStreamAppManager = StreamAppManager.getInstance();
			mStreamAppManager.setCurrentContext(this);
		}

		if (TextUtils.isEmpty(appid)) {
			// 从MetaData中获取ID
			ApplicationInfo appInfo;
			try {
				appInfo = that.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = appInfo.metaData;
				if (null != bundle) {
					appid = bundle.getString("STREAM_APPID");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Any resolved appid switches to single-app mode. A wap2app appid with a direct_page extra
		// also sets __start_first_web__, which initMainActivity and startAppAfterUpdateCheck read
		// to open the first page without a splash.
		if (!TextUtils.isEmpty(appid)) {
			// 带appid启动一个应用
			bHasAppList = false;

			reportStartup(that, appid);

			if (BaseInfo.isWap2AppAppid(appid)) {
				if (_intent.hasExtra("direct_page")) {
					_intent.putExtra("__start_first_web__", true);
				}
			}
		}

		// A non-shortcut appid goes through checkStreamApp, with isNeedTest from the "__am" extra
		// and BaseInfo.checkTestOpenFile() as its default. A shortcut start skips those prompts,
		// and an empty appid calls initMainActivity with that empty value.
		if (!fromShortCut && !TextUtils.isEmpty(appid)) {
			boolean bRet = _intent.getBooleanExtra("__am", BaseInfo.checkTestOpenFile());
			checkStreamApp(bRet, appid, _intent, true);
		} else if (fromShortCut && !TextUtils.isEmpty(appid)) {
			// 流应用的桌面快捷方式
			if (BaseInfo.checkAppIsTest(appid)) {
				BaseInfo.sAppIsTests.put(appid, "__am=t");
			}
			initMainActivity(_intent, appid, false);
		} else {
			// 不带appid启动基座
			initMainActivity(_intent, appid, false);
		}
	}

	/**
	 * removeInstalledPending is set on a newly created service operator. An installed app is started
	 * directly and returns before any service binding.
	 */
	protected void initMainActivity(Intent _intent, String appid, boolean removeInstalledPending) {
		// __start_first_web__ and __first_web_url__ are read from the passed intent here, while
		// startAppAfterUpdateCheck reads __start_first_web__ from the activity's own intent.
		boolean bFirst = _intent.getBooleanExtra("__start_first_web__", false);
		String first_webUrl = _intent.getStringExtra("__first_web_url__");
		// With an appid, startup statistics are recorded first. An installed app starts at once: a
		// rules_msg extra goes to StartRulesUrlWebapp, otherwise startAppAfterUpdateCheck runs,
		// and the method returns before any service binding below.
		if ( !PdrUtil.isEmpty(appid)) {
			pointStreamApp(appid);
			boolean isInstalled = AppStreamUtils2.prepareCachedApp(appid);
			if (isInstalled) {
				if (getIntent().hasExtra("rules_msg")) {
					StartRulesUrlWebapp(appid);
				} else {
					boolean startNormalApp = startAppAfterUpdateCheck(appid, first_webUrl);
					AppStreamUtils2.logWithTimestamp("no applist StartApp By ID:" + appid);
					// A true result means the download service was just bound, so the activity is
					// kept; otherwise single-app mode finishes. When __start_from__ is 6 the task
					// goes to the back with no transition instead.
					if ( !startNormalApp && !bHasAppList) {
						finish();
					} else if (6 == _intent.getIntExtra("__start_from__", -1)) {
						moveTaskToBack(false);
						overridePendingTransition(0, 0);
					}
				}
				return;
			}else {
				InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", appid );
			}

			// In list mode an app that is not on disk goes through startApplicationUnStoreup,
			// whose download branches call mServiceOperator directly, so the operator must already
			// exist.
			if (bHasAppList) {
				startApplicationUnStoreup(appid);
				return;
			}
		}

		// Single-app mode records the pending appid and removeInstalledPending on the new operator
		// before binding; an existing operator is left unchanged.
		if (!bHasAppList) {
			if (mServiceOperator == null) {
				mServiceOperator = new AppStreamServiceOperator();
				if (appid != null) {
					StreamAppManager.pendingStartAppId = appid;
					mServiceOperator.singleAppId = appid;
					mServiceOperator.removeInstalledPending = removeInstalledPending;
				}
				// startService comes before bindService because binding with flags 0 does not
				// create the service.
				Intent intent = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
				startService(intent);
				this.bindService(intent, mServiceOperator, 0);
				mServiceOperator.register(this);
			}
		} else {
			AppStreamUtils2.logWithTimestamp("Show AppList");
			// List mode binds the service without a pending appid or removeInstalledPending.
			if (mServiceOperator == null) {
				mServiceOperator = new AppStreamServiceOperator();

				Intent intent = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
				startService(intent);
				this.bindService(intent, mServiceOperator, 0);
				mServiceOperator.register(this);
			}
		}

		// After binding, single-app mode starts from rules_msg when StartRulesUrlWebapp accepts
		// it, otherwise opens the first web page without a splash when __start_first_web__ was
		// set, or shows the splash page.
		if ( !bHasAppList) {
			if (getIntent().hasExtra("rules_msg")&& StartRulesUrlWebapp(appid)) {
				return;
			}
			if (bFirst) {
				mStreamAppManager.startFirstWebappNoSplash(appid, first_webUrl);
			} else {
				showSplashPage(appid);
			}
		}
	}

	public void installedFresh(JSONArray jsonArray) {
		// Does nothing once the activity is torn down (mHandler or sInstance null) or for a null
		// array. Each entry with a non-empty appid copies its "sortindex" (default empty) onto the
		// installed AppInfo, if any, and passes it to shortInstalldeData even when that AppInfo is
		// null. An exception ends the loop silently, so later entries are skipped.
		if (null == mHandler || null == sInstance || null == jsonArray) {
			return;
		}
		try {
			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject jsonObject = jsonArray.getJSONObject(j);
				String appID = jsonObject.optString("appid");
				if (TextUtils.isEmpty(appID)) {
					continue;
				}
				AppInfo localappInfo = mStreamAppManager.getAppInstalledByAppid(appID);

				if (null != localappInfo) {
					localappInfo.sortIndex = jsonObject.optString("sortindex", "");
				}
				mStreamAppManager.shortInstalldeData(appID, localappInfo);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * checkTestMode runs before super.onCreate. requestWap2AppsUpdateData comes after
	 * onCreate_StreamApp, so its appid check sees any extras handleShortCutFile added;
	 * initDaemonService runs last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppStreamUtils2.checkTestMode(getApplicationContext());
		super.onCreate(savedInstanceState);

		onCreate_StreamApp(savedInstanceState);

		requestWap2AppsUpdateData();
		initDaemonService();
	}

	protected void onCreate_StreamApp(Bundle savedInstanceState) {
		Log.i("Main_Tag", "onCreate_StreamApp");
		// On grant, paths, control data and the logger are initialized again; on denial the
		// activity finishes. The same initialization also runs below without waiting for the
		// result.
		PermissionUtil.usePermission(that, false, "STORAGE", new PermissionUtil.Request() {
			@Override
			public void onGranted(String permissionName) {
				DeviceInfo.initPath(that);
				BaseInfo.parseControl(null, null);
				Logger.initLogger(that);
			}

			@Override
			public void onDenied(String permissionName) {
				finish();
			}
		});

		AppStreamUtils2.logWithTimestamp("OnCreate");
		AndroidResources.initAndroidResources(that);
		BaseInfo.parseControl(null, null);
		Log.i("version", BaseInfo.sBaseVersion);

		DeviceInfo.initPath(that);
		Logger.initLogger(that);
		// Published here, before initAppId; checkStreamApp's confirm handler passes sInstance to
		// deleteAppStream.
		sInstance = this;
		// mIntent is the same object handleShortCutFile writes to through that.getIntent(), so its
		// extras reach initAppId.
		Intent mIntent = that.getIntent();

		that.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		InvokeExecutorHelper.QHPushHelper.invoke("create", new Class<?>[]{Context.class}, that);
		that.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		super.onCreate(savedInstanceState);
		initImageLoader();
		// Must run before initAppId, which reads the appid and shortcut extras this step may add.
		handleShortCutFile();
		initAppId(mIntent);
	}

	protected void onCreate_Super(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Empty hook, called last in onCreate.
	 */
	protected void initDaemonService() {

	}

	@Override
	public void onDestroy() {
		Logger.e("IAN", "StreamAppMainActivity onDestroy");
		if (bHasAppList) {
			if (mImageLoader != null) {
				mImageLoader.clearMemoryCache();
			}
		}

		onDestroy_StreamApp();
		StreamAppManager.pendingStartAppId = null;
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = null;
	}

	protected void onDestroy_StreamApp() {
		// Unregister errors are swallowed, so app data is still saved and the manager disposed;
		// the mode flag and sInstance are reset last.
		Logger.e("IAN", "StreamAppMainActivity onDestroy_StreamApp");
		super.onDestroy();
		try {
			if (mServiceOperator != null) {
				mServiceOperator.unregisterService();
			}
		} catch (Exception e) {
		}

		if (mStreamAppManager != null) {
			mStreamAppManager.saveCurrentAppData();
			mStreamAppManager.dispose();
		}
		bHasAppList = true;
		sInstance = null;
	}

	protected void onDestroy_Super() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return onKeyDown_StreamApp(keyCode, event);
	}

	public boolean onKeyDown_StreamApp(int keyCode, KeyEvent event) {
		// Back in single-app mode finishes the activity; the result still comes from the base
		// class either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!bHasAppList) {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyDown_Super(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntentImpl(Intent intent) {
		onNewIntent_StreamApp(intent);
		super.onNewIntentImpl(intent);
	}

	protected void onNewIntent_StreamApp(Intent intent) {
		// setIntent comes first so getIntent() in later steps, such as rules_msg handling,
		// __start_from__ checks and reportStartup, sees the new intent.
		AppStreamUtils2.logWithTimestamp("onNewIntent-- ");
		setIntent(intent);
		initAppId(intent);
	}

	protected void onNewIntent_Super(Intent intent) {

	}

	public void onResume() {
		// A "record_run_short_cut" appid in the pdr bundle asks for a desktop shortcut. It is made
		// only when the app is installed, an icon URL exists and the image loader is ready; the
		// icon loads synchronously, and the record is removed only after the shortcut is created,
		// so it is tried again on the next resume otherwise.
		super.onResume();
		SharedPreferences pdr = SP.getOrCreateBundle("pdr");
		String appid = pdr.getString("record_run_short_cut", "");
		if (!TextUtils.isEmpty(appid) && null != mStreamAppManager) {
			AppInfo appinfo = mStreamAppManager.getAppInstalledByAppid(appid);
			if (null != appinfo) {
				String iconUrl = null;
				boolean isTest = AppStreamUtils2.checkTestMode(that);
				iconUrl = DataInterface.getIconImageUrl(appid, isTest);
				if (!TextUtils.isEmpty(iconUrl) && null != mImageLoader) {
					Bitmap icon = mImageLoader.loadImageSync(iconUrl);
					String launchClass = getClass().getName();
					// A BaseInfo flag switches the shortcut's launch class to
					// StreamAppListFakeActivity.
					if(BaseInfo.isForQihooHelper(that)){
						launchClass = "io.dcloud.appstream.StreamAppListFakeActivity";
					}	
					ShortCutUtil.createShortcutToDeskTop(that, appid, appinfo.name, icon, launchClass, null,false);
					pdr.edit().remove("record_run_short_cut").commit();
					ShortCutUtil.runShortCutToast(that);
				}
			}
		}

		// The clipboard is checked only when no shortcut record was found and only in list mode.
		if (TextUtils.isEmpty(appid)) {
			if (bHasAppList) {// 只有在appList实例中检查剪贴板.
				checkClipBoard(true);
			}
		}

	}

	public void pointStreamApp(String appid) {
		// Runs only with stream-app statistics enabled; trackers are created on first use. For an
		// app without download_completed status, three trackers get the current time at index 0
		// and the stored start count rises by 1, starting from 1. A completed app's count rises
		// only if one is already stored: "4" becomes "5", and an unparsable value is saved as "1".
		if (BaseInfo.useStreamAppStatistic(that)) {
			if (!TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
				TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
			if (!TestUtil.PointTime.hasStreamAppStatus(that,appid,"download_completed")) {// appid应用未下载完成
				if (!TestUtil.PointTime.hasPointTime("stream_app_cache_pages")) {
					TestUtil.PointTime.createPointTime("stream_app_cache_pages", 3);
				}
				TestUtil.PointTime.getPointTime("stream_app_cache_pages").point(0, System.currentTimeMillis());
				if (!TestUtil.PointTime.hasPointTime("stream_app_start_times_activate")) {
					TestUtil.PointTime.createPointTime("stream_app_start_times_activate", 1);
				}
				TestUtil.PointTime.getPointTime("stream_app_start_times_activate").point(0, System.currentTimeMillis());
				if (!TestUtil.PointTime.hasPointTime("stream_app_completed")) {
					TestUtil.PointTime.createPointTime("stream_app_completed", 3);
				}
				TestUtil.PointTime.getPointTime("stream_app_completed").point(0, System.currentTimeMillis());
				String sTimes = TestUtil.PointTime.getData(that,appid, "stream_app_start_times");
				int nTimes = 1;
				if (!TextUtils.isEmpty(sTimes)) {
					try {
						nTimes = 1 + Integer.parseInt(sTimes);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", nTimes + "");
			} else {
				String sTimes = TestUtil.PointTime.getData(that,appid, "stream_app_start_times");
				int nTimes = 1;
				if (!TextUtils.isEmpty(sTimes)) {
					try {
						nTimes = 1 + Integer.parseInt(sTimes);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", nTimes + "");
				}
			}
		}
	}

	public void removeDownloadAppTaskByID(String appID){
		// Without a service operator there is no task to remove.
		if(null != mServiceOperator){
			mServiceOperator.removeTask(appID);
		}
	}

	protected void requestWap2AppsUpdateData() {
		// Runs only in the stream-app base and only when the launch intent yields no appid;
		// AppListUpdateTask then runs on ThreadPool and reports back through mHandler.
		if (BaseInfo.isStreamApp(that)) {
			String appID = getAppIdFromIntent(getIntent());
			if (TextUtils.isEmpty(appID)) {
				ThreadPool.self().addThreadTask(new AppListUpdateTask(that, mHandler));
			}
		}
	}

	public void showTestDialog(final String appid, final Intent _intent, final boolean isInitMainActivity) {
		// Shows the test-build warning with a trust checkbox. Cancel closes it and finishes the
		// activity when an intent was given. OK writes "popped", overwritten by "__am=t" when the
		// box is checked; both are non-empty, so checkStreamApp's isPoped check suppresses this
		// dialog next time either way. OK then continues through initMainActivity, or through
		// startApplicationUnStoreup(appid, _intent) when there is no intent or no init was asked
		// for.
		AlertDialog.Builder dialog = DialogUtil.initDialogTheme(that);
		final AlertDialog makeDialog = dialog.create();
		makeDialog.setCanceledOnTouchOutside(false);
		final CheckBox cb = new CheckBox(that);
		cb.setText("信任此应用，不再提示");
		cb.setTextColor(Color.RED);
		makeDialog.setMessage("当前应用为开发者测试版本，未经审核，可能存在安全隐患");
		makeDialog.setView(cb, AppStreamUtils2.dipToPx(that, 20), 0, 0, 0);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					makeDialog.cancel();
					makeDialog.dismiss();
					if (_intent != null) {
						finish();
					}
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
				} else if (which == DialogInterface.BUTTON_POSITIVE) {
					SP.setBundleData("pdr", "test_runing" + appid, "popped");
					if (cb.isChecked()) {
						SP.setBundleData("pdr", "test_runing" + appid, "__am=t");
					}
					if (isInitMainActivity && _intent != null) {
						initMainActivity(_intent, appid, false);
					} else {
						startApplicationUnStoreup(appid, _intent);
					}
					makeDialog.dismiss();
				}
			}
		};
		makeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), listener);
		makeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), listener);
		makeDialog.show();
	}

	public void startApplicationByArguments(String appid,String argument) {
		// Stores argument as "__extras__", then runs the shared start sequence: report, mark a
		// test app, ask prepareCachedApp, set pendingStartAppId and look up the AppInfo. An app on
		// disk but unknown to the manager triggers an apps-directory rescan and a direct start. An
		// unknown app not on disk shows the splash and downloads if the service exists; a known
		// one gets installState 2 and a download, or installState 3 and startAppAfterUpdateCheck.
		if (!TextUtils.isEmpty(argument)) {
			getIntent().putExtra("__extras__", argument);
		}
		reportStartup(that, appid);// 上报启动相关信息
		if (BaseInfo.checkAppIsTest(appid)) {
			BaseInfo.sAppIsTests.put(appid, "__am=t");
		}
		boolean isInstalled = AppStreamUtils2.prepareCachedApp(appid);
		// downloadApplicationSucceed compares the finished appid against this value.
		StreamAppManager.pendingStartAppId = appid;
		AppInfo appInfo = mStreamAppManager.getAppAllByAppid(appid);

		if (isInstalled && null == appInfo) {
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(path);
			mStreamAppManager.startStreamApp(appid, false);
			if (!bHasAppList) {
				finish();
			}
			return;
		}

		if (null == appInfo) {
			showSplashPage(appid);
			if (null != mServiceOperator) {
				mServiceOperator.downloadApp(appid);
			}
		} else {
			appInfo.lastVisitTime = System.currentTimeMillis();
			pointStreamApp(appid);
			// installState is set to 2 when a download starts and to 3 when the app is
			// installed.
			if (!isInstalled) {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + appid);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + appid);
				showSplashPage(appid);
				appInfo.installState = 2;
				mServiceOperator.downloadApp(appid);
			} else {
				appInfo.installState = 3;
				boolean serviceCreated = startAppAfterUpdateCheck(appid, null);
				// As in initMainActivity, single-app mode finishes unless a service was just
				// bound; otherwise __start_from__ 6 sends the task to the back.
				if ( !serviceCreated && !bHasAppList) {
					finish();
				} else if (6 == getIntent().getIntExtra("__start_from__", -1)) {
					moveTaskToBack(false);
					overridePendingTransition(0, 0);
				}
			}
		}
	}

	public void startApplicationByRichUrl(String appID,String url) {
		// Same flow as startApplicationByArguments, but a non-empty url becomes "direct_page" and
		// sets __start_first_web__. startAppAfterUpdateCheck reads that flag from the activity's
		// intent and gets a null URL here, so an installed, known app then opens through
		// startFirstWebappNoSplash(appID, null).
		if( !TextUtils.isEmpty(url)){
			getIntent().putExtra("direct_page", url);
			getIntent().putExtra("__start_first_web__", true);
		}
		reportStartup(that, appID);// 上报启动相关信息
		if (BaseInfo.checkAppIsTest(appID)) {
			BaseInfo.sAppIsTests.put(appID, "__am=t");
		}
		boolean isInstalled = AppStreamUtils2.prepareCachedApp(appID);
		StreamAppManager.pendingStartAppId = appID;
		AppInfo appInfo = mStreamAppManager.getAppAllByAppid(appID);

		if (isInstalled && null == appInfo) {
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(path);
			mStreamAppManager.startStreamApp(appID, false);
			if (!bHasAppList) {
				finish();
			}
			return;
		}
		if (null == appInfo) {
			showSplashPage(appID);
			if (null != mServiceOperator) {
				mServiceOperator.downloadApp(appID);
			}
		} else {
			appInfo.lastVisitTime = System.currentTimeMillis();
			pointStreamApp(appID);
			if (!isInstalled) {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + appID);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + appID);
				showSplashPage(appID);
				appInfo.installState = 2;
				mServiceOperator.downloadApp(appID);
			} else {
				appInfo.installState = 3;
				boolean serviceCreated = startAppAfterUpdateCheck(appID, null);
				if ( !serviceCreated && !bHasAppList) {
					finish();
				} else if (6 == getIntent().getIntExtra("__start_from__", -1)) {
					moveTaskToBack(false);
					overridePendingTransition(0, 0);
				}
			}
		}
	}

	public void startApplicationScheme(String appID, Intent _intent) {
		// Same start flow after copying the data and extras of _intent onto the activity's intent,
		// where startAppAfterUpdateCheck and reportStartup read them.
		if( _intent != null) {
			getIntent().setData(_intent.getData());
			getIntent().putExtras(_intent.getExtras());
		}
		reportStartup(that, appID);// 上报启动相关信息
		if (BaseInfo.checkAppIsTest(appID)) {
			BaseInfo.sAppIsTests.put(appID, "__am=t");
		}
		boolean isInstalled = AppStreamUtils2.prepareCachedApp(appID);
		StreamAppManager.pendingStartAppId = appID;
		AppInfo appInfo = mStreamAppManager.getAppAllByAppid(appID);

		if (isInstalled && null == appInfo) {
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(path);
			mStreamAppManager.startStreamApp(appID, false);
			if (!bHasAppList) {
				finish();
			}
			return;
		}

		if (null == appInfo) {
			showSplashPage(appID);
			if (null != mServiceOperator) {
				mServiceOperator.downloadApp(appID);
			}
		} else {
			appInfo.lastVisitTime = System.currentTimeMillis();
			pointStreamApp(appID);
			if (!isInstalled) {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + appID);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + appID);
				showSplashPage(appID);
				appInfo.installState = 2;
				mServiceOperator.downloadApp(appID);
			} else {
				appInfo.installState = 3;
				boolean serviceCreated = startAppAfterUpdateCheck(appID, null);
				if ( !serviceCreated && !bHasAppList) {
					finish();
				} else if (6 == getIntent().getIntExtra("__start_from__", -1)) {
					moveTaskToBack(false);
					overridePendingTransition(0, 0);
				}
			}
		}
	}

	public void startApplicationUnStoreup(String appid,boolean isTest) {
		// checkStreamApp gets a null intent, so it never calls initMainActivity here; on true this
		// method starts the app itself, and on false the dialog buttons continue through
		// startApplicationUnStoreup(appid, null).
		if(checkStreamApp(isTest,appid,null,true)){
			startApplicationUnStoreup(appid);
		}
	}

	public void startApplicationUnStoreupT(String appid, Intent intent) {
		// Same start flow, but it never finishes the activity or moves the task: the extras of
		// intent are merged into the activity's intent, and the result of startAppAfterUpdateCheck
		// is ignored.
		if (null != intent) {
			getIntent().putExtras(intent);
		}
		reportStartup(that, appid);
		if (BaseInfo.checkAppIsTest(appid)) {
			BaseInfo.sAppIsTests.put(appid, "__am=t");
		}
		boolean isInstalled = AppStreamUtils2.prepareCachedApp(appid);
		StreamAppManager.pendingStartAppId = appid;
		AppInfo appInfo = mStreamAppManager.getAppAllByAppid(appid);

		if (isInstalled && null == appInfo) {
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(path);
			mStreamAppManager.startStreamApp(appid, false);
			return;
		}
		if (null == appInfo) {
			showSplashPage(appid);
			if (null != mServiceOperator) {
				mServiceOperator.downloadApp(appid);
			}
		} else {
			appInfo.lastVisitTime = System.currentTimeMillis();
			pointStreamApp(appid);
			if (!isInstalled) {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + appid);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + appid);
				showSplashPage(appid);
				appInfo.installState = 2;
				mServiceOperator.downloadApp(appid);
			} else {
				appInfo.installState = 3;
				startAppAfterUpdateCheck(appid, null);
			}
		}
	}

	public void startApplicationUnStoreup(String nAppid) {
		// The basic start flow, used by the clipboard message and by list mode in
		// initMainActivity. It never finishes the activity, and both download branches call
		// mServiceOperator directly, so the operator must already exist.
		reportStartup(that, nAppid);// 上报启动相关信息
		if (BaseInfo.checkAppIsTest(nAppid)) {
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isInstalled = AppStreamUtils2.prepareCachedApp(nAppid);
		StreamAppManager.pendingStartAppId = nAppid;
		AppInfo appInfo = mStreamAppManager.getAppAllByAppid(nAppid);

		if (isInstalled && null == appInfo) {
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(path);
			mStreamAppManager.startStreamApp(nAppid, false);
			return;
		}
		if (null == appInfo) {
			showSplashPage(nAppid);
			mServiceOperator.downloadApp(nAppid);
		} else {
			appInfo.lastVisitTime = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (!isInstalled) {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP,
						"stream_act startApplicationUnStoreup " + nAppid);
				showSplashPage(nAppid);
				appInfo.installState = 2;
				mServiceOperator.downloadApp(nAppid);
			} else {
				appInfo.installState = 3;
				startAppAfterUpdateCheck(nAppid, null);
			}
		}
	}

	public void startApplicationUnStoreup(String appid, String path) {
		// Same as startApplicationUnStoreup(String), except that a non-empty path is first stored
		// as the "url" extra.
		if(!TextUtils.isEmpty(path)){
			getIntent().putExtra("url", path);
		}
		reportStartup(that, appid);// 上报启动相关信息
		if (BaseInfo.checkAppIsTest(appid)) {
			BaseInfo.sAppIsTests.put(appid, "__am=t");
		}
		boolean isInstalled = AppStreamUtils2.prepareCachedApp(appid);
		StreamAppManager.pendingStartAppId = appid;
		AppInfo appInfo = mStreamAppManager.getAppAllByAppid(appid);

		if (isInstalled && null == appInfo) {
			String appPath = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(appPath);
			mStreamAppManager.startStreamApp(appid, false);
			return;
		}
		if (null == appInfo) {
			showSplashPage(appid);
			if (null != mServiceOperator) {
				mServiceOperator.downloadApp(appid);
			}
		} else {
			appInfo.lastVisitTime = System.currentTimeMillis();
			pointStreamApp(appid);
			if (!isInstalled) {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + appid);
				TestUtil.record(TestUtil.START_STREAM_APP,
						"stream_act startApplicationUnStoreup " + appid);
				showSplashPage(appid);
				appInfo.installState = 2;
				mServiceOperator.downloadApp(appid);
			} else {
				appInfo.installState = 3;
				startAppAfterUpdateCheck(appid, null);
			}
		}
	}

	void reportStartup(final Context context, final String appid) {
		// Sends the startup report on a new thread. The activity's intent, with its launch type
		// and source, is read when the thread runs rather than when this is called. Network errors
		// are only logged.
		new Thread() {
			public void run() {
				Intent mIntent = getIntent();
				String sFrom = DataInterface.getStreamappFrom(mIntent);

				StringBuilder sb = new StringBuilder();
				sb.append(StringConst.STREAMAPP_KEY_BASESERVICEURL());
				sb.append("collect/startup?s=0&");
				String strData = DataInterface.getUrlBaseData(context, appid, BaseInfo.getLaunchType(mIntent), sFrom);
				sb.append(strData);
				String surl = sb.toString();
				try {
					NetTool.httpGet(surl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	} 

	/**
	 * 应用更新检查,存在更新标记时根据更新包的下载状态启动流应用或重新下载.
	 * 
	 * @return 新建并绑定下载服务时返回true,否则返回false.
	 */
	private boolean startAppAfterUpdateCheck(String nAppid, String firstWebUrl) {
		// Three outcomes depend on two pdr keys built from the appid, e.g.
		// "A1_smart_update_need_update" and "A1_smart_update_packge_success" for appid A1. No
		// need-update value starts at once; a need-update value with a finished package runs
		// implementUpdate and then starts; without a finished package it downloads or starts as
		// below. Only that unfinished case with no service operator returns true.
		Intent mIntent = that.getIntent();
		boolean serviceCreated = false;
		// Read from the activity's intent, not a passed one; firstWebUrl is used only when this is
		// true.
		boolean bFirst = mIntent.getBooleanExtra("__start_first_web__", false);
		AppInfo appInfo = mStreamAppManager.getAppAllByAppid(nAppid);
		SharedPreferences pdrPreSharedPreferences = SP.getOrCreateBundle("pdr");
		if (!TextUtils.isEmpty(pdrPreSharedPreferences.getString(nAppid+ "_smart_update_need_update", null))) {
			if (pdrPreSharedPreferences.getBoolean(nAppid+ "_smart_update_packge_success", false)) {
				Logger.i("update", "存在需要更新状态标记 更新包下载完成");
				AppStreamUpdateManager.implementUpdate(nAppid);
				if (bFirst) {
					mStreamAppManager.startFirstWebappNoSplash(nAppid, firstWebUrl);
				} else {
					mStreamAppManager.startStreamApp(nAppid, false);
				}
				if (null != appInfo) {
					// runtimes rises only on the two paths that start at once; the
					// unfinished-update path leaves it unchanged.
					appInfo.runtimes = appInfo.runtimes + 1;
				}
			} else {
				Logger.i("update", "存在需要更新状态标记 更新包没有下载完成");
				boolean showSplash = true;// true显示启动页等待下载，false直接打开流应用
				// No service yet: create one with removeInstalledPending and show the splash while the
				// download runs.
				if (mServiceOperator == null) {
					mServiceOperator = new AppStreamServiceOperator();
					if (nAppid != null) {
						StreamAppManager.pendingStartAppId = nAppid;
						mServiceOperator.singleAppId = nAppid;
						mServiceOperator.removeInstalledPending = true;
					}
					Intent intent = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
					startService(intent);
					this.bindService(intent, mServiceOperator, 0);
					mServiceOperator.register(this);
					serviceCreated = true;
				} else {
					int appStatus = AppStreamUtils.checkAppStatus(nAppid);
					// Any other status means the installed copy is incomplete. The task is
					// removed, the copy renamed and deleted, and the download restarted.
					if (appStatus != AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
						Logger.i("update", "流应用没有下载完成，需删除之前的应用，重新下载");
						mServiceOperator.removeTask(nAppid);
						if (null != appInfo) {
							appInfo.installState = 2;
						}
						String file = mStreamAppManager.renameInstalledApplication(nAppid);
						AppStreamUtils.removeInstalledApplication(file);
						mServiceOperator.downloadApp(nAppid);
					} else {
						showSplash = false;
					}
				}
				// In the unfinished case a first-web start ignores showSplash; otherwise the
				// splash is shown for a new or restarted download, and a complete existing copy
				// starts directly.
				if (bFirst) {
					mStreamAppManager.startFirstWebappNoSplash(nAppid, firstWebUrl);
				} else {
					if (showSplash) {
						showSplashPage(nAppid);
					} else {
						mStreamAppManager.startStreamApp(nAppid, false);
					}
				}
			}
		} else {
			if (bFirst) {
				mStreamAppManager.startFirstWebappNoSplash(nAppid, firstWebUrl);
			} else {
				mStreamAppManager.startStreamApp(nAppid, false);
			}
			if (null != appInfo) {
				appInfo.runtimes = appInfo.runtimes + 1;
			}
		}
		// The need-update value is removed on every path, so the next call starts directly unless
		// it is set again, even if the update package never finished.
		SP.removeBundleData("pdr", nAppid + "_smart_update_need_update");
		return serviceCreated;
	}

	/**
	 * Starts directly only when the app is marked installed (installState 3) and present on
	 * disk. Otherwise it downloads again. An empty appid does nothing.
	 */
	public void startApplicationUnStoreup(String nAppid, Intent newIntent) {
		if (TextUtils.isEmpty(nAppid)) {
			return;
		}
		if (BaseInfo.checkAppIsTest(nAppid)) {
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		String firstWebUrl = null;
		boolean bFirst = false;
		// First-web options come from newIntent, not from the activity's intent; a null newIntent
		// means a splash start.
		if (newIntent != null) {
			bFirst = newIntent.getBooleanExtra("__start_first_web__", false);
			firstWebUrl = newIntent.getStringExtra("__first_web_url__");
		}
		StreamAppManager.pendingStartAppId = nAppid;
		boolean isInstalled = AppStreamUtils2.prepareCachedApp(nAppid);
		AppInfo appInfo = mStreamAppManager.getAppAllByAppid(nAppid);
		
		// No apps-directory rescan here: an app unknown to the manager is downloaded even when
		// prepareCachedApp found it on disk.
		if (null == appInfo) {
			if (bFirst) {
				mStreamAppManager.startFirstWebappNoSplash(nAppid, firstWebUrl);
			} else {
				showSplashPage(nAppid);
			}
			mServiceOperator.downloadApp(nAppid);
			return;
			
		}

		appInfo.lastVisitTime = System.currentTimeMillis();
		pointStreamApp(nAppid);
		
		if (appInfo.installState == 3
				&& isInstalled) {
			startAppAfterUpdateCheck(nAppid, firstWebUrl);
		} else {
			Log.d("download_manager",
					"stream_act startApplicationUnStoreup nAppid=" + nAppid);
			TestUtil.record(TestUtil.START_STREAM_APP,
					"stream_act startApplicationUnStoreup " + nAppid);
			if (bFirst) {
				mStreamAppManager.startFirstWebappNoSplash(nAppid, firstWebUrl);
			} else {
				showSplashPage(nAppid);
			}
			appInfo.installState = 2;
			mServiceOperator.downloadApp(nAppid);
		}
	}

	/**
	 * Empty body; calling it has no effect.
	 */
	public void streamBaseNeedUpdate(final String nAppid, final int intVer) {
	}

	/**
	 * 显示splash启动界面
	 * 
	 * @param appid AppID
	 */
	private void showSplashPage(String appid) {
		// bHasAppList tells the manager which mode the splash is shown in.
		mStreamAppManager.startStreamappSplash(appid, null, null,bHasAppList);
		AppStreamUtils2.logWithTimestamp("showSplashPage By Appid" + appid);
	}

	private String getAppIdFromIntent(Intent intent) {
		// Tries the "appid" extra, then "short_cut_appid" when from_short_cut_start is true, then
		// the intent data through AppStreamUtils2.getAppIdFromIntent. It returns the last value
		// tried, so an empty extra with nothing after it yields "" rather than null. Unlike
		// initAppId, a non-empty "appid" extra wins over the shortcut one and metadata is not
		// consulted.
		String appid = null;
		if (intent != null) {
			if (intent.hasExtra("appid")) {
				appid = intent.getStringExtra("appid");
				if (!TextUtils.isEmpty(appid)) {
					return appid;
				}
			}

			boolean fromShortCut = intent.getBooleanExtra("from_short_cut_start", false);// 是否是启动桌面快捷方式跳转到的Activity
			if (fromShortCut) {
				if (intent.hasExtra("short_cut_appid")) {
					appid = intent.getStringExtra("short_cut_appid");
					if (!TextUtils.isEmpty(appid)) {
						return appid;
					}
				}
			}

			if (intent.getData() != null) {
				appid = AppStreamUtils2.getAppIdFromIntent(intent);
				if (!TextUtils.isEmpty(appid)) {
					return appid;
				}
			}
		}
		return appid;
	}

	/*
	 * 工作线程,请求流应用的更新列表
	 */
	static class AppListUpdateTask implements Runnable {
		/**
		 * The task holds the application context and only a weak reference to the handler, so it
		 * keeps neither the activity nor its handler alive; a response arriving after the handler
		 * is gone is dropped.
		 */
		private Context context = null;
		private WeakReference<Handler> handlerRef = null;

		public AppListUpdateTask(Context context,Handler handler) {
			this.context = context.getApplicationContext();
			handlerRef = new WeakReference<Handler>(handler);
		}

		private void fetchUpdateList(String queryString) {
			// Appends the query to check/update/list/v2 on the base service URL and sends a GET on
			// the calling thread. A null or empty body, or a response UpdateListResponse.parse
			// turns into null, sends no message; bytes are decoded with the default charset.
			if (!TextUtils.isEmpty(queryString)) {
				StringBuilder url = new StringBuilder();
				url.append(StringConst.STREAMAPP_KEY_BASESERVICEURL());
				url.append("check/update/list/v2");
				url.append(queryString);
				byte[] result = NetTool.httpGet(url.toString());
				if (null != result && result.length > 0) {
					String sResult = new String(result);
					if (!TextUtils.isEmpty(sResult)) {
						UpdateListResponse mResponse = UpdateListResponse.parse(sResult);
						if (null != mResponse && handlerRef.get() != null) {
							Message message = Message.obtain();
							message.obj = mResponse;
							message.what = REQUEST_WAP2APPS_UPDATE_SUCCESS;
							handlerRef.get().sendMessage(message);
						}
					}
				}
			}
		}

		private void moveSiteMapFile(String appid) {
			// Moves a sitemap from its old path to the current one, creating the directory first.
			// When the target is missing, an empty file is created and the old one renamed onto it
			// only if creation succeeded; an existing target gets the rename directly. Exceptions
			// are swallowed.
			if (TextUtils.isEmpty(appid)) {
				return;
			}
			try {
				String oldSitemapFilepath = AppStreamUtils.getOldSiteMapFilePath(appid);
				File oldSitemapFile = new File(oldSitemapFilepath);
				if (oldSitemapFile.exists()) {
					String siteMapFileDirectoryPath = AppStreamUtils.getSiteMapFileDirectoryPath(appid);
					File sitemapDir = new File(siteMapFileDirectoryPath);
					if (!sitemapDir.exists()) {
						sitemapDir.mkdirs();
					}
					String sitemapFilepath = AppStreamUtils.getSiteMapFilePath(appid);
					File sitemapFile = new File(sitemapFilepath);
					if (!sitemapFile.exists()) {
						boolean createNewFile = sitemapFile.createNewFile();
						if (createNewFile) {
							oldSitemapFile.renameTo(sitemapFile);
						}
					} else {
						oldSitemapFile.renameTo(sitemapFile);
					}
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void run() {
			// Builds two queries that differ only in __am: r for the first list from
			// collectAppInfos, t for the second. Example: a 1080x1920 screen and version 2.0 give
			// "?apps=<encoded JSON>&plus_version=2.0&width=1080&height=1920&tv=<template>&__am=r".
			// A failed version lookup leaves versionName null, which is appended as "null".
			int width = 0;
			int height = 0;
			width = context.getResources().getDisplayMetrics().widthPixels;
			height = context.getResources().getDisplayMetrics().heightPixels;
			String mobileType = AppStreamUtils.getBaseTemplate();
			String versionName = null;
			try {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			Pair<String, String> pair = collectAppInfos();
			// No apps directory, or no first-list entries, means no request at all.
			if (pair == null) {
				return;
			}

			String pairFirst = pair.first;
			// An empty list serialized as "[]" skips that request.
			if (!TextUtils.isEmpty(pairFirst) && !"[]".equals(pairFirst)) {
				try {
					StringBuilder params = new StringBuilder();
					params.append("?apps=");
					params.append(URLEncoder.encode(pairFirst, "utf-8"));
					params.append("&");
					params.append("plus_version");
					params.append("=");
					params.append(versionName);
					params.append("&");
					params.append("width");
					params.append("=");
					params.append(width);
					params.append("&");
					params.append("height");
					params.append("=");
					params.append(height);
					params.append("&");
					params.append("tv");
					params.append("=");
					params.append(mobileType);
					params.append("&");
					params.append("__am=r");

					fetchUpdateList(params.toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			String pairSecond = pair.second;
			if (!TextUtils.isEmpty(pairSecond) && !"[]".equals(pairSecond)) {
				try {
					StringBuilder params = new StringBuilder();
					params.append("?apps=");
					params.append(URLEncoder.encode(pairSecond, "utf-8"));
					params.append("&");
					params.append("plus_version");
					params.append("=");
					params.append(versionName);
					params.append("&");
					params.append("width");
					params.append("=");
					params.append(width);
					params.append("&");
					params.append("height");
					params.append("=");
					params.append(height);
					params.append("&");
					params.append("tv");
					params.append("=");
					params.append(mobileType);
					params.append("&");
					params.append("__am=t");

					fetchUpdateList(params.toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		private Pair<String, String> collectAppInfos() {
			// For every directory in the apps path except one fixed name, an entry is built from
			// www/manifest.json and the sitemap. Manifest data is used only for wap2app ids:
			// appid, version.name and lre, which is 1 when BaseInfo.handleEncryption returned text
			// and 0 when the raw bytes were used.
			File appsDir = new File(BaseInfo.sBaseFsAppsPath);
			if (!appsDir.exists()) {
				return null;
			}

			JSONArray jsonArray = new JSONArray();
			JSONArray jsonArray_t = new JSONArray();
			String[] appstreams = appsDir.list();

			for (String appstream : appstreams) {
				if ("cnc3ejE5".equals(appstream)) {
					continue;
				}
				// 获取应用版本
				boolean lre = false;
				String appid = null;
				JSONObject appjson = null;
				boolean competent = true;
				String appFile = BaseInfo.sBaseFsAppsPath + File.separator + appstream + File.separator + "www" + File.separator + "manifest.json";
				File appFile_f = new File(appFile);
				if (appFile_f.exists()) {
					InputStream fis = null;
					InputStream isr = null;
					try {
						fis = new FileInputStream(appFile_f);
						isr = new UnicodeInputStream(fis, Charset.defaultCharset().name());
						byte[] mcontent = IOUtil.getBytes(isr);
						IOUtil.close(isr);

						String content = BaseInfo.handleEncryption(context, mcontent);
						if (content != null) {
							lre = true;
						} else {
							content = new String(mcontent);
							lre = false;
						}
						if (!TextUtils.isEmpty(content)) {
							JSONObject contentJson = new JSONObject(content);

							if (contentJson.has("id")) {
								appid = contentJson.getString("id");
							}
							if (BaseInfo.isWap2AppAppid(appid)) {
								appjson = new JSONObject();

								appjson.put("appid", appid);
								if (contentJson.has("version")) {
									JSONObject version = contentJson.getJSONObject("version");
									if (version.has("name")) {
										appjson.put("version", version.getString("name"));
									}
								}
								appjson.put("lre", lre ? 1 : 0);// 是否加密的应用

								// competent starts true here; a boolean plus.stream.competent in
								// the manifest overrides it, and false sends the entry to the
								// second list.
								if( AppStreamUtil.isAppStreamGenuine(appid) || BaseInfo.isWap2AppAppid(appid) )
									competent = true;
								else
									competent = false;
								JSONObject plus = JSONUtil.getJSONObject(contentJson, "plus");
								if( plus != null ){
									JSONObject appstreamInfo = JSONUtil.getJSONObject(plus, "stream");
									if (appstreamInfo != null ) {
										competent = appstreamInfo.optBoolean("competent", competent);
									}
								}
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						IOUtil.close(isr != null ? isr : fis);
					}
				}
				// The sitemap is migrated and read even without a manifest entry; its version
				// becomes "sv", creating an entry with no appid when the manifest gave none.
				moveSiteMapFile(appstream);
				String sitemapFilePath = AppStreamUtils.getSiteMapFilePath(appstream);
				if ( new File(sitemapFilePath).exists()) {
					InputStream fis = null;
					InputStream isr = null;
					try {
						fis = new FileInputStream(sitemapFilePath);
						isr = new UnicodeInputStream(fis, Charset.defaultCharset().name());
						String jsValue = null;
						byte[] mcontent = IOUtil.getBytes(isr);
						IOUtil.close(isr);
						jsValue = new String(mcontent);
						if (!TextUtils.isEmpty(jsValue)) {
							JSONObject sitemapJson = new JSONObject(jsValue);
							if (sitemapJson.has("version")) {
								if (appjson == null) {
									appjson = new JSONObject();
								}
								appjson.put("sv", sitemapJson.optString("version"));
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						IOUtil.close(isr != null ? isr : fis);
					}
				}

				// Only directories whose manifest or sitemap produced data get an entry.
				if (appjson != null) {
					if( competent )
						jsonArray.put(appjson);
					else
						jsonArray_t.put(appjson);
				}
			}

			// The pair is returned only when the first list has entries; otherwise null, and the
			// second list is dropped as well.
			if (jsonArray.length() > 0) {
				return new Pair<String, String>(jsonArray.toString(),jsonArray_t.toString());
			}

			return null;
		}

	}
}
