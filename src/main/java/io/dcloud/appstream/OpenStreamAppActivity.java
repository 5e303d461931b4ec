/*
 * Launches a stream app from an intent. It finds the app id in the intent extras, a shortcut
 * marker file or the intent's data URI, and reports the launch over HTTP on a background thread.
 * Where needed it asks the user to confirm a switch between test and release builds, or warns
 * about an unreviewed test build. It then either starts the cached app, applying any downloaded
 * update first, or binds a download service and shows a splash page while the app downloads.
 * onCreate_StreamApp does setup, reads the marker file and calls initAppId with isCreate true;
 * onNewIntent_StreamApp swaps in the new intent and calls initAppId with false. The three scheme
 * flags are cleared in onCreate and onDestroy and consumed by the test-build dialog, while
 * mServiceOperator is created lazily and unregistered in onDestroy.
 */
package io.dcloud.appstream;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenStreamAppActivity extends StreamAppMainActivity implements StreamAppManager.StreamAppListener
{
	/**
	 * The tag takes the parent class's simple name, not this class's, so log lines using it read
	 * StreamAppMainActivity.
	 */
	public final static String TAG = StreamAppMainActivity.class.getSimpleName();

	/**
	 * Static handle set in onCreate_StreamApp; closeSplashPage and the switch dialog's confirm
	 * handler use it, so they act on the most recently created instance.
	 */
	private static StreamAppMainActivity currentInstance = null;

	public int mDiscoveryDataCurrentPage = -1;// 发现页服务器端回调当前页
	public int mDiscoveryDataLastPage = -1;// 发现页服务器端回调尾页

	public static boolean isMyListRuning = false;// 应用列表是否在刷新显示

	public ArrayList<String> mDwIconUrl;

	
	/**
	 * tryDownloadApp dismisses this alert and clears it before it retries a download.
	 */
	public AlertDialog mErrorAlert = null;
	
	/**
	 * These flags mark which scheme-launch case is pending. On OK, showTestDialog runs the
	 * matching handle hook and clears the flag; on Cancel it runs the matching remove hook.
	 * onCreate and onDestroy reset all three.
	 */
	public boolean isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
	public boolean isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
	public boolean isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
	
	/**
	 * Starts from the Subentry_appid meta-data value. If the marker file exists, it reads the file
	 * as UTF-8 JSON and takes "appid" and the optional "shortCut" from it, then writes them into
	 * the intent extras. That way initAppId, which runs later in onCreate_StreamApp, sees the
	 * forced id.
	 */
	private void handleShortCutFile() {
		try {
			String appid = AndroidResources.getMetaValue("Subentry_appid");
			String filePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb";
			File file = new File(filePath);
			boolean bshortCut = false;
			if (file.exists()) {
				FileInputStream fin = new FileInputStream(file);
				int length = fin.available();
				byte[] buffer = new byte[length];
				fin.read(buffer);
				String res = new String(buffer, "UTF-8");
				fin.close();
				JSONObject json = new JSONObject(res);
				// getString throws when "appid" is absent; the catch at the end swallows it, so
				// the file is not deleted and the Subentry check below is skipped.
				appid = json.getString("appid");
				bshortCut = json.optBoolean("shortCut", false);
				// 强制指定启动应用
				if (!TextUtils.isEmpty(appid)) {
					// The file is deleted once it yields a non-empty id, so the forced launch
					// happens only once; later starts fall back to the meta-data value.
					file.delete();
					that.getIntent().putExtra("appid", appid);
					if (bshortCut) {
						that.getIntent().putExtra("from_short_cut_start", true);
						that.getIntent().putExtra("short_cut_appid", appid);
					}
				}
			}
			// 修改启动类，仍然使用第一启动页
			if (!TextUtils.isEmpty(appid)
					&& that.getComponentName().getClassName()
							.equals(this.getPackageName() + ".Subentry")) {
				// This is reached with either the meta-data id or the file id when the running
				// component is the package's .Subentry class. from_short_cut_start makes initAppId
				// read short_cut_appid and skip the test-build check.
				that.getIntent().putExtra("from_short_cut_start", true);
				that.getIntent().putExtra("short_cut_appid", appid);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finishes the last created instance only when it has no app list page, so an activity that
	 * hosts the list stays open.
	 */
	public static void closeSplashPage(boolean bStartapp)
	{
		if (currentInstance != null && !currentInstance.bHasAppList){
			currentInstance.finish();
		}
	}


	/**
	 * 初始化UniversalImageLoader的配置
	 */
	private void initImageLoader()
	{
		ImageLoaderUtil.initImageLoader(that);
		ImageLoaderUtil.initImageLoaderL(that);
		// getInstance is called after both init calls, so mImageLoader refers to the configured
		// singleton.
		mImageLoader = ImageLoader.getInstance();
	}
	
	@Override
	public void pointStreamApp(String appid) {
		if (BaseInfo.useStreamAppStatistic(that)) {
			if (!TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
				TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
			if (!TestUtil.PointTime.hasStreamAppStatus(that, appid,
					"download_completed")) {
				String cacheStatus_id = "stream_app_cache_pages";
				if (!TestUtil.PointTime.hasPointTime(cacheStatus_id)) {
					TestUtil.PointTime.createPointTime(cacheStatus_id, 3);
				}
				TestUtil.PointTime.getPointTime(cacheStatus_id).point(0,
						System.currentTimeMillis());
				cacheStatus_id = "stream_app_start_times_activate";
				if (!TestUtil.PointTime.hasPointTime(cacheStatus_id)) {
					TestUtil.PointTime.createPointTime(cacheStatus_id, 1);
				}
				TestUtil.PointTime.getPointTime(cacheStatus_id).point(0,
						System.currentTimeMillis());

				cacheStatus_id = "stream_app_completed";
				if (!TestUtil.PointTime.hasPointTime(cacheStatus_id)) {
					TestUtil.PointTime.createPointTime(cacheStatus_id, 3);
				}
				TestUtil.PointTime.getPointTime(cacheStatus_id).point(0,
						System.currentTimeMillis());
				String appCount = TestUtil.PointTime.getData(that, appid,
						"stream_app_start_times");
				// Empty or missing stored count: count stays 0 and "1" is saved. Stored "4" saves
				// "5"; stored "abc" fails to parse, so it also saves "1".
				int count = 0;
				if (!TextUtils.isEmpty(appCount)) {
					try {
						count = Integer.parseInt(appCount);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				count++;
				TestUtil.PointTime.saveData(that, appid,
						"stream_app_start_times", ""
								+ count);

			} else {
				String appCount = TestUtil.PointTime.getData(that, appid,
						"stream_app_start_times");
				int count = 0;
				// In this branch the increment sits inside the non-empty check, so an app with no
				// stored count gets nothing saved.
				if (!TextUtils.isEmpty(appCount)) {
					try {
						count = Integer.parseInt(appCount);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					count++;
					TestUtil.PointTime.saveData(that, appid,
							"stream_app_start_times", ""
									+ count);
				}
			}
		}
	}

	@Override
	public boolean checkStreamApp(boolean beta, final String appid,
			final Intent intent, final boolean startNow) {
		
		// 已安装且测试状态与请求不一致时，弹窗确认是否切换测试版/正式版
		boolean bInstalled = AppStreamUtils2.prepareCachedApp(appid);
		if (bInstalled) {
			AppInfo appInfo = mStreamAppManager.getAppAllByAppid(appid);
			String appName = "";
			if(appInfo != null){
				appName = appInfo.name;
			}
			final String name = appName;
			boolean currentTestApp = BaseInfo.checkAppIsTest(appid);
			// True when the cached test state and the request differ. Example: the app is cached
			// as a test build and beta is false, so the user is asked to switch to release. The
			// test_runing record is cleared first, whatever the answer.
			if((currentTestApp && !beta) || (!currentTestApp && beta)){
				SP.removeBundleData("pdr", "test_runing" + appid);
				AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
				builder.setMessage(currentTestApp ? "当前使用测试版，是否切换到正式版？" : "当前使用正式版，是否切换到测试版（应用未经审核，可能存在安全隐患）？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 删除原流应用
						AppStreamUtils.deleteAppStream(currentInstance, currentInstance.that, mStreamAppManager, appid, name, true);
						BaseInfo.sAppIsTests.remove(appid);
						// 已弹窗
						SP.setBundleData("pdr", "test_runing" + appid, "popped");
						if(beta){
							BaseInfo.createAppTestFile(appid);
							BaseInfo.sAppIsTests.put(appid, "__am=t");
						}
						if(startNow && intent != null){
							initMainActivity(intent, appid, true);
						}else{
							startApplicationUnStoreup(appid, intent);
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// 已弹窗
						SP.setBundleData("pdr", "test_runing" + appid, "popped");
						// Cancel keeps the current mode and registers the test flag again when the
						// installed copy is a test build.
						if(currentTestApp){
							BaseInfo.createAppTestFile(appid);
							BaseInfo.sAppIsTests.put(appid, "__am=t");
						}
						if(startNow && intent != null){
							initMainActivity(intent, appid, false);
						}else{
							startApplicationUnStoreup(appid, intent);
						}
					}
				});
				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return false;
			}
		}
		
		if(beta){
			BaseInfo.createAppTestFile(appid);
			BaseInfo.sAppIsTests.put(appid, "__am=t");
			// 未安装且未弹过窗时才进行弹窗
			if(!TextUtils.isEmpty(SP.getBundleData("pdr", "test_runing" + appid)) || bInstalled){
			}else{
				showTestDialog(appid, intent, startNow);
				return false;
			}
		}
		
		if(startNow && intent != null){
			initMainActivity(intent, appid, false);
		}
		return true;
	}

	/**
	 * Resolution order: the "appid" extra, then short_cut_appid when from_short_cut_start is true,
	 * then the id parsed from the data URI. Returns null for a null intent or when none of these
	 * yields an id.
	 */
	public String getAppId4IntentF(Intent intent){
		if(intent != null){
			String appid = null;
			if(intent.hasExtra("appid")){
				appid = intent.getStringExtra("appid");
			}
			if(!TextUtils.isEmpty(appid)){
				return appid;
			}
			
			if (intent.hasExtra("from_short_cut_start")
					&& intent.getBooleanExtra("from_short_cut_start", false)) {
				
				if (intent.hasExtra("short_cut_appid"))
					appid = intent.getStringExtra("short_cut_appid");
				
				if (!TextUtils.isEmpty(appid)) {
					return appid;
				}
			}
			
			if(intent.getData() != null){
				appid = AppStreamUtils2.getAppIdFromIntent(intent);
			}

			if (!TextUtils.isEmpty(appid)) {
				return appid;
			}
		}
		return null;
	}

	/**
	 * A shortcut launch replaces the "appid" extra with short_cut_appid and tags __start_from__ as
	 * 2. The data URI is parsed only when no id was found. On create, it reuses the existing
	 * StreamAppManager singleton or builds one, and registers this activity for its callbacks.
	 */
	protected void initAppId(Intent intent, boolean isCreate){
		boolean from_short_cut_start = intent.getBooleanExtra("from_short_cut_start", false);
		
		String appId = intent.getStringExtra("appid");
		if(from_short_cut_start){
			appId = intent.getStringExtra("short_cut_appid");  
			intent.putExtra("__start_from__", 2);
		}

		if(appId == null && intent.getData() != null){
			appId = AppStreamUtils2.parseStreamIntent(intent);
			// Scheme launches are recorded only on the onNewIntent path, not on first creation.
			if(!isCreate && !TextUtils.isEmpty(appId)){// 非首次启动时记录通过scheme启动的应用
				StreamAppManager.recordSpecialApp(StreamAppManager.schemeKey,appId);
			}
		}
		if(isCreate){
			if (StreamAppManager.getInstance() == null) {
				mStreamAppManager = new StreamAppManager(this, StringConst.STREAMAPP_KEY_ROOTPATH, BaseInfo.isStreamApp(that));
			} else {
				mStreamAppManager = StreamAppManager.getInstance();
				mStreamAppManager.setCurrentContext(this);
			}
			mStreamAppManager.registerStreamAppManagerCallBack(this);
		}

		// A create-time launch that carries an id means there is no app list page;
		// initMainActivity and showSplashPage branch on this.
		if(isCreate && !TextUtils.isEmpty(appId)){
			bHasAppList = false;
		}
		if(!TextUtils.isEmpty(appId)){
			reportStartup(that, appId);
		}
		// Non-shortcut launches go through the test-mode check, with beta taken from the "__am"
		// extra or, by default, the test open file. Shortcut launches skip every dialog and only
		// restore the test flag. With an empty id, initMainActivity only starts the service and
		// the splash.
		if(!from_short_cut_start && !TextUtils.isEmpty(appId)){
			checkStreamApp(intent.getBooleanExtra("__am", BaseInfo.checkTestOpenFile()), appId, intent, true);
		}else if(from_short_cut_start && !TextUtils.isEmpty(appId)){
			if(BaseInfo.checkAppIsTest(appId)){
				BaseInfo.sAppIsTests.put(appId, "__am=t");
			}
			initMainActivity(intent, appId, false);
		}else{
			initMainActivity(intent, appId, false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return handleKeyDown(keyCode, event);
	}

	/**
	 * Back is consumed and routed to onBackPressed; other keys go to the parent handler.
	 */
	private boolean handleKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntentImpl(Intent intent)
	{
		super.onNewIntentImpl(intent);
	}
	
	@Override
	protected void onNewIntent_StreamApp(Intent intent){
		AppStreamUtils2.logWithTimestamp("onNewIntent-- ");
		// The intent is replaced before initAppId, so later getIntent calls (the rules_msg checks
		// and the reportStartup thread) see the new launch.
		setIntent(intent);
		initAppId(intent, false);
	}
	
	@Override
	protected void initMainActivity(Intent intent, String appid,
			boolean removeInstalledPending) {
		final boolean bFromWidget = intent.getBooleanExtra("__start_first_web__",
				false);
		String url = intent.getStringExtra("__first_web_url__");
		if(!PdrUtil.isEmpty(appid)){
			pointStreamApp(appid);
			boolean bInstalled = AppStreamUtils2.prepareCachedApp(appid);
			if(bInstalled){
				if (getIntent().hasExtra("rules_msg")) {
					StartRulesUrlWebapp(appid);
				} else {
					boolean bNeedDownload = startAppWithUpdateCheck(appid, bFromWidget, url);
					AppStreamUtils2.logWithTimestamp("no applist StartApp By ID:" + appid);
					// startAppWithUpdateCheck returns true only when it had to create the service
					// operator. The activity is then not finished, and a launch tagged
					// __start_from__ 6 is sent to the background with no transition animation.
					if(!bNeedDownload){
						finish();
					} else {
						if(6 == intent.getIntExtra("__start_from__", -1)){// 隐藏到后台，并且不显示动画效果
							moveTaskToBack(false);
							overridePendingTransition(0, 0);
						}
					}
				}
				return;
			}else{
				InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", appid);
				if (bHasAppList) {// 有applist页面，直接下载
					if (mServiceOperator ==  null) {
						mServiceOperator = new AppStreamServiceOperator();
						if (appid != null) {
							StreamAppManager.pendingStartAppId = appid;
							mServiceOperator.singleAppId = appid;
							mServiceOperator.removeInstalledPending = removeInstalledPending;
						}
						Intent intentS = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
						startService(intentS);
						bindService(intentS, mServiceOperator, 0);
						mServiceOperator.register(this);
					}
					startApplicationUnStoreup(appid);
					return;
				}
			}
		}
		
		// 开启下载服务
		if (!bHasAppList ) {// 不带applist页面，进行服务启动
			// The previous operator is unregistered before it is replaced, so only the new one
			// stays registered with the service.
			if (mServiceOperator != null) {
				mServiceOperator.unregisterService();
			}
			mServiceOperator = new AppStreamServiceOperator();

			if (appid != null) {
				StreamAppManager.pendingStartAppId = appid;
				mServiceOperator.singleAppId = appid;
				mServiceOperator.removeInstalledPending = removeInstalledPending;
			}

			Intent intentS = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
			startService(intentS);
			bindService(intentS, mServiceOperator, 0);
			mServiceOperator.register(this);
		} else if (mServiceOperator == null) {
			mServiceOperator = new AppStreamServiceOperator();
			Intent intentS = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
			startService(intentS);
			bindService(intentS, mServiceOperator, 0);
			mServiceOperator.register(this);
		}

		if (!bHasAppList) {
			if (getIntent().hasExtra("rules_msg")
					&& StartRulesUrlWebapp(appid)) {
				return;
			}

			if(bFromWidget){
				mStreamAppManager.startFirstWebappNoSplash(appid, url);
			}else{
				showSplashPage(appid);
			}
		} 
	}

	@Override
	public void showTestDialog(final String appid, final Intent intent, final boolean startNow) {
		final AlertDialog dialog = DialogUtil.initDialogTheme(that).create();
		dialog.setCanceledOnTouchOutside(false);
		final CheckBox trustBox = new CheckBox(that);
		trustBox.setText("信任此应用，不再提示");
		trustBox.setTextColor(Color.RED);
		dialog.setMessage("当前应用为开发者测试版本，未经审核，可能存在安全隐患");
		dialog.setView(trustBox, AppStreamUtils2.dipToPx(that, 20), 0, 0, 0);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.cancel();
					dialog.dismiss();
					StreamAppManager.removeAllRecordSpecialApp();
					if (isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme) {
						isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
						removeFirstStartFromSchemeUnInitedCommonData();
					}
					if (isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme) {
						isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
						removeNotFirstStartFromSchemeUnInitedCommonData(appid);
					}
					isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
					if (intent != null) {
						finish();
					}
				} else if (which == DialogInterface.BUTTON_POSITIVE) {
					if (isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme) {
						handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(appid);
						isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
					}
					if (isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme) {
						isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
						handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(appid);
					}
					if (isCommonDataIsInitStreamBaseNotStartStartAppFromScheme) {
						handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(appid);
						isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
					}
					// 已弹窗
					SP.setBundleData("pdr", "test_runing" + appid, "popped");
					if (trustBox.isChecked()) {
						// A checked box overwrites "popped" with "__am=t"; either non-empty value
						// makes checkStreamApp skip this dialog next time.
						SP.setBundleData("pdr", "test_runing" + appid, "__am=t");
					}
					if (startNow && intent != null) {
						initMainActivity(intent, appid, false);
					} else {
						startApplicationUnStoreup(appid, intent);
					}
					dialog.dismiss();
				}
			}
		};
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), listener);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), listener);
		dialog.show();
	}

	/**
	 * 启动webapp测试应用
	 */
	@Override
	public void startApplicationUnStoreup(String appId, boolean beta) {
		// The intent passed is null, so checkStreamApp never calls initMainActivity here; the
		// start happens only through the true return.
		if(checkStreamApp(beta, appId, null, true)){
			startApplicationUnStoreup(appId);
		}
	}

	@Override
	public void startApplicationUnStoreup(String appId) {
		reportStartup(that, appId);
		if(BaseInfo.checkAppIsTest(appId)){
			BaseInfo.sAppIsTests.put(appId, "__am=t");
		}
		boolean bInstalled = AppStreamUtils2.prepareCachedApp(appId);
		StreamAppManager.pendingStartAppId = appId;
		
		AppInfo appinfo = mStreamAppManager.getAppAllByAppid(appId);
		if(bInstalled && null == appinfo){
			String dirPath = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(dirPath);
			mStreamAppManager.startStreamApp(appId, false);
			return;
		}
		
		if (null == appinfo) {
			showSplashPage(appId);
			if (null != mServiceOperator) {
				mServiceOperator.downloadApp(appId);
			}
			return;
		}
		// installTime is stamped with the current time on every launch through this path.
		appinfo.installTime = System.currentTimeMillis();
		pointStreamApp(appId);
		if (!bInstalled) {
			Log.d("download_manager","stream_act startApplicationUnStoreup nAppid="+ appId);
			TestUtil.record(TestUtil.START_STREAM_APP,"stream_act startApplicationUnStoreup "+ appId);
			showSplashPage(appId);
			appinfo.installState = 2;
			mServiceOperator.downloadApp(appId);
		} else {
			appinfo.installState = 3;
			startAppWithUpdateCheck(appId, false, null);
		}
	}
	
	/**
	 * Reads two preferences for the app: the need_update marker string and the package_success
	 * boolean. It returns true only when it created the service operator itself, and false in
	 * every other case.
	 */
	private boolean startAppWithUpdateCheck(String appId, boolean bFromWidget, String url){
		AppInfo appinfo = mStreamAppManager.getAppAllByAppid(appId);
		SharedPreferences pdrPreferences = SP.getOrCreateBundle("pdr");
		String needUpdate = pdrPreferences.getString(appId + "_smart_update_need_update", null);
		// json有更新包标记 且 更新包下载成功
		boolean haveUpdate = !TextUtils.isEmpty(needUpdate);
		boolean updateStatus = pdrPreferences.getBoolean(appId + "_smart_update_packge_success", false);
		if(haveUpdate && !updateStatus){//有更新，更新包没有下载
			Logger.i("update", "存在需要更新状态标记 更新包没有下载完成");
			boolean needDownload;
			boolean showSplash = true;
			if (mServiceOperator == null) {
				mServiceOperator = new AppStreamServiceOperator();
				if (appId != null) {
					StreamAppManager.pendingStartAppId = appId;
					mServiceOperator.singleAppId = appId;
					mServiceOperator.removeInstalledPending = true;
				}

				Intent intentS = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
				startService(intentS);
				bindService(intentS, mServiceOperator, 0);
				mServiceOperator.register(this);
				needDownload = true;
			}else{
				// With an existing operator, an app whose status check fails has its task removed
				// and its renamed install deleted, and is downloaded again behind the splash. A
				// successful check starts the app directly, with no splash.
				int status = AppStreamUtils.checkAppStatus(appId);
				if(status != AppStreamUtils.CONTRACT_STATUS_SUCCESS){
					Logger.i("update", "流应用没有下载完成，需删除之前的应用，重新下载");
					mServiceOperator.removeTask(appId);
					if(appinfo !=null){
						appinfo.installState = 2;
					}
					AppStreamUtils.removeInstalledApplication(mStreamAppManager.renameInstalledApplication(appId));
					mServiceOperator.downloadApp(appId);
					needDownload = false;
				}else{
					needDownload = false;
					showSplash = false;
				}
			}
			if(bFromWidget){
				mStreamAppManager.startFirstWebappNoSplash(appId, url);
			}else if(showSplash){
				showSplashPage(appId);
			}else{
				mStreamAppManager.startStreamApp(appId, false);
			}
			return needDownload;
		}else if(!haveUpdate || !updateStatus){
			if(bFromWidget){
				mStreamAppManager.startFirstWebappNoSplash(appId, url);
			} else {
				mStreamAppManager.startStreamApp(appId, false);
			}
			if(appinfo != null){
				appinfo.runtimes++;
			}
		}else{
			Logger.i("update", "存在需要更新状态标记 更新包下载完成");
			AppStreamUpdateManager.implementUpdate(appId);
			// Both markers are removed after implementUpdate, so the update is applied once; the
			// next launch takes the plain-start branch.
			SP.removeBundleData("pdr", appId + "_smart_update_need_update");
			SP.removeBundleData("pdr", appId + "_smart_update_packge_success");
			if(bFromWidget){
				mStreamAppManager.startFirstWebappNoSplash(appId, url);
			} else {
				mStreamAppManager.startStreamApp(appId, false);
			}
			if(appinfo != null){
				appinfo.runtimes++;
			}
		}
		return false;
	}

	/**
	 * Dismisses any error alert and bumps the retry and launch timers when statistics are on, then
	 * re-queues the download. It requires mServiceOperator to be non-null.
	 */
	public void tryDownloadApp(String nAppid) {
		if (null != mErrorAlert) {
			mErrorAlert.dismiss();
			mErrorAlert = null;
		}
		if(BaseInfo.useStreamAppStatistic(that)){
			if (TestUtil.PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY)) {
				TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY)
				.point(0);
			} else {
				TestUtil.PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
				TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY)
				.point(0);
			}
			if (TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
				TestUtil.PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
			} else {
				TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
		}
		mServiceOperator.downloadApp(nAppid);
	}

	private void showSplashPage(String appid) {
		boolean bAppList = false;
		if (!bHasAppList) {// 没有applist页面，就启动启动页面
			bAppList = false;
		} else {
			bAppList = true;
		}
		// bHasAppList is passed through as the final argument, telling the splash whether an app
		// list page exists behind it.
		mStreamAppManager.startStreamappSplash(appid, null, null, bAppList);
		AppStreamUtils2.logWithTimestamp("showSplashPage By Appid" + appid);
	}

	@Override
	public void onAppInstalled(final AppInfo info) {
	}

	@Override
	public void onNotInstalledAppStart(final String appid) {
	}

	@Override
	public void onInstalledAppStart(final AppInfo info) {
	}

	public void applist_fresh() {
	}

	@Override
	public void installedFresh(JSONArray jAppList) {
	}

	public void showDiscoveryRequestWaiting() {
	}

	public void requestDiscoveryDataFail() {
	}
	

	@Override
	public void removeDownloadAppTaskByID(String appID)
	{
		// Does nothing when no service operator has been created.
		if(mServiceOperator != null ){
			mServiceOperator.removeTask(appID);
		}
	}
	
	@Override
	void reportStartup(final Context context, final String appid){
		new Thread(){
			@Override
			public void run() {
				Intent intent = getIntent();
				String from = DataInterface.getStreamappFrom(intent);
				String startType = BaseInfo.getLaunchType(intent);
				String urlParam = DataInterface.getUrlBaseData(context, appid, startType, from);
				StringBuffer url = new StringBuffer(StringConst.STREAMAPP_KEY_BASESERVICEURL());
				url.append("collect/startup?s=0&");
				url.append(urlParam);
				try {
					NetTool.httpGet(url.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void initDaemonService(){
	}
	
	/**
	 * Empty here; showTestDialog calls these hooks for the pending scheme-launch cases, and a
	 * subclass can override them.
	 */
	public void handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(String appid){
	}

	public void removeFirstStartFromSchemeUnInitedCommonData(){
	}

	public void handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(String appid){
	}

	public void removeNotFirstStartFromSchemeUnInitedCommonData(String appid){
	}

	public void handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(String appid){
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All three scheme flags are cleared before the parent's onCreate runs.
		isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
		isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
		isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onCreate_Super(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onNewIntent_Super(Intent intent){
	}

	@Override
	protected void onCreate_StreamApp(Bundle savedInstanceState) {
		Log.i("Main_Tag", "onCreate_StreamApp");
		// 申请存储权限
		PermissionUtil.usePermission(this, false,
				"STORAGE", new PermissionUtil.Request() {
					@Override
					public void onDenied(String permissionName) {
						// Denying storage permission closes the activity.
						finish();
					}

					@Override
					public void onGranted(String permissionName) {
						// Paths and the logger are also set up unconditionally right after this
						// request, so setup does not wait for the grant callback.
						DeviceInfo.initPath(that);
						// 日志文件初始化
						Logger.initLogger(that);
					}
				});

		AppStreamUtils2.logWithTimestamp("OnCreate");
 
		// 初始化Android资源
		AndroidResources.initAndroidResources(that);
		BaseInfo.parseControl(null, null);
		Log.i("version", BaseInfo.sBaseVersion);
		DeviceInfo.initPath(that);
		// 日志文件初始化
		Logger.initLogger(that);
		
		// Set before initAppId, so dialogs started during the id resolution can already reach this
		// instance through the static field.
		currentInstance = this;
		Intent intent = that.getIntent();
		that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏

		InvokeExecutorHelper.QHPushHelper.invoke("create", new Class[]{Context.class}, that);
		
		// 窗口使用半透明格式
		that.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// 初始化ImageLoader
		initImageLoader();
		// 读取指定启动应用及快捷方式启动标记
		handleShortCutFile();
		
		initAppId(intent, true);
	}

	@Override
	protected void onDestroy_Super()
	{
		super.onDestroy();
	}

	@Override
	public void onDestroy() {
		isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
		isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
		isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
		try {
			if (null != mServiceOperator){
				mServiceOperator.unregisterService();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown_Super(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
}
