/*
 * Runs one web app inside its own process and keeps it in step with a MultiProcessService bound
 * over AIDL. onCreate restores any launch intent saved on disk, records intent extras, binds the
 * service and registers a broadcast receiver; once the service connects, the activity sends a
 * session-start request carrying its app ids. Every request is a Bundle keyed by an integer "FLAG"
 * and goes through sendMessage2MS. The service answers through the client stub into handleBundle,
 * where code 2001 closes the activity. Back presses may open an exit dialog that offers a desktop
 * shortcut, and onRestart finishes any deferred part of that step.
 */
package io.dcloud.multiprocess.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.EntryProxy;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.StreamAppSideBar;
import io.dcloud.appstream.StreamR;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.ui.PermissionGuideWindow;
import io.dcloud.common.util.AppPermissionUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;
import io.dcloud.multiprocess.service.MultiProcessService;

import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Every message to and from the service is a Bundle, and its "FLAG" int selects the action on the
 * other side.
 */
public class MultiProcessBaseActivity extends WebAppActivity {

	/**
	 * Created only in closeAppStreamSplash, for stream apps, so it stays null otherwise and every
	 * sidebar call checks for null first.
	 */
	public StreamAppSideBar mSideBar = null;
	/**
	 * Set by onAppStart/onAppActive(IApp) and cleared in onAppStop; the back-press and dialog code
	 * reads it without re-fetching.
	 */
	private IApp mApp = null;
	/**
	 * Taken from the launch extra; the "queryOnce" exit prompt needs it true, and the prompt path
	 * sets it back to false.
	 */
	private boolean mIsFirstStart = false;
	/**
	 * Null until onServiceConnected and again after a disconnect; sendMessage2MS returns null
	 * while it is null or its binder is dead.
	 */
	private IMultiProcessServer mMultiProcessServer;
	/**
	 * Read from the "appid" extra. Once it is non-empty, onNewIntentImpl and setIntent ignore
	 * intents that carry a different appid.
	 */
	public String mCurrentAppId;
	/**
	 * Created in onCreate and nulled in onDestroy; any ids it holds are sent as one session-start
	 * request when the service connects.
	 */
	private List<String> mPendingAppIds = null;
	/**
	 * Set by the exit dialog when the first shortcut attempt returns 1; onRestart runs it once and
	 * then clears it.
	 */
	private Runnable mPendingRunnable;

	/**
	 * Passed with every request so the service can call back. Incoming AIDL calls run on a binder
	 * thread, not the UI thread.
	 */
	private IMultiProcessClient mClientStub = new IMultiProcessClient.Stub() {
		@Override
		public int onServerSendData2Client(Bundle data) throws RemoteException {
			Logger.d("multi_process",
					"MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().Process.myPid()="
							+ android.os.Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().that=" + that);
			return handleBundle(data);
		}
	};

	/**
	 * 放入此缓存的Dialog会在生命周期onDestroy()中被强制回收
	 */
	private List<SoftReference<Dialog>> mDialogRecords = null;

	/**
	 * On connect, pending ids are sent first and then the current id as a second request, so one
	 * connect can send two session-start messages.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Logger.d("multi_process",
					"MultiProcessBaseActivity.mServiceConnection.onServiceConnected().Process.myPid()=" + android.os.Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.mServiceConnection.onServiceConnected().that=" + that);
			mMultiProcessServer = IMultiProcessServer.Stub.asInterface(service);
			if (mPendingAppIds != null && mPendingAppIds.size() > 0) {
				startSessionAndBindRunningClass(mPendingAppIds.toArray(new String[mPendingAppIds.size()]));
			}
			if (!TextUtils.isEmpty(mCurrentAppId)) {
				startSessionAndBindRunningClass(new String[] { mCurrentAppId });
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Logger.d("multi_process",
					"MultiProcessBaseActivity.mServiceConnection.onServiceDisconnected().Process.myPid()=" + android.os.Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.mServiceConnection.onServiceDisconnected().that=" + that);
			mMultiProcessServer = null;
			// Rebinding with BIND_AUTO_CREATE restores the link after the service process dies,
			// without waiting for the 3000 broadcast.
			bindMultiProcessService();// 重新bind
		}
	};

	/**
	 * Only the "SERVER_SEND_BROAD_CAST" action is handled. A missing FLAG reads as -1 and is
	 * ignored, as is any code other than 3000 or 3001.
	 */
	private BroadcastReceiver mMultiProcessReceiver = new BroadcastReceiver() {// 处理服务端发来的广播
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d("multi_process",
					"MultiProcessBaseActivity.mMultiProcessManagerStarted.onReceive().Process.myPid()=" + android.os.Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.mMultiProcessManagerStarted.onReceive().that=" + that);
			if (intent != null) {
				String action = intent.getAction();
				if (!TextUtils.isEmpty(action)) {
					if ("SERVER_SEND_BROAD_CAST".equals(action)) {
						int flag = intent.getIntExtra("FLAG", -1);
						switch (flag) {
							case 3000:
								// A live binder means the connection is still valid, so binding
								// again would only add a duplicate bind.
								if (mMultiProcessServer != null && mMultiProcessServer.asBinder().isBinderAlive()) {
									// 已经连接则不处理
									break;
								}
								bindMultiProcessService();
								break;
							case 3001:
								handleInjectionGeolocation(intent);
								break;
						}
					}
				}
			}
		}
	};

	static class ActivityHandler extends Handler {
	}

	@Override
	public boolean isMultiProcessMode() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Paths and the logger are set up first because every later step here logs.
		DeviceInfo.initPath(that);
		Logger.initLogger(that);
		// Must run before mCurrentAppId is read, so that an intent restored from disk decides
		// which app this activity holds.
		checkIntentAndChangeIntent();
		// 禁用WebView多进程
		PlatformUtil.disableWebViewMultiProcess(that);
		mPendingAppIds = Collections.synchronizedList(new ArrayList<String>());
		mCurrentAppId = getIntent().getStringExtra("appid");
		handleIntentExtras();
		new ActivityHandler();
		Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().appId=" + mCurrentAppId);
		bindMultiProcessService();
		// The flag-taking registerReceiver overload is used from API 33 on; RECEIVER_NOT_EXPORTED
		// limits delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mMultiProcessReceiver, new IntentFilter("SERVER_SEND_BROAD_CAST"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mMultiProcessReceiver, new IntentFilter("SERVER_SEND_BROAD_CAST"));
		}
		// The receiver and service binding are in place before the superclass starts the app, so a
		// server reply can arrive during startup.
		super.onCreate(savedInstanceState);
	}

	/**
	 * 根据启动Intent记录测试模式、首次启动标记及地理定位注入设置
	 */
	private void handleIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			if (!BaseInfo.checkAppIsTest(mCurrentAppId)
					&& (!intent.hasExtra("__am") || !intent.getBooleanExtra("__am", false))) {
				BaseInfo.sAppIsTests.remove(mCurrentAppId);
			} else {
				BaseInfo.sAppIsTests.put(mCurrentAppId, "__am=t");
			}
			// Only overwritten when the extra is present, so a launch without it leaves the field
			// false.
			if (intent.hasExtra("__app_is_first_start__")) {
				mIsFirstStart = intent.getBooleanExtra("__app_is_first_start__", false);
			}
			handleInjectionGeolocation(intent);
		}
	}

	@Override
	public void closeSideBar() {
		if (mSideBar != null && mSideBar.isOpen()) {
			mSideBar.close();
		}
	}

	@Override
	public void setSideBarVisibility(int visibility) {
		if (mSideBar != null) {
			mSideBar.setVisibility(visibility);
		}
	}

	@Override
	public void sideBarShowMenu(String top, String time, IWebview wobj, String indexAnimation) {
		if (mSideBar != null) {
			mSideBar.showMenu(top, time, wobj, indexAnimation);
		}
	}

	@Override
	public void sideBarHideMenu() {
		if (mSideBar != null) {
			mSideBar.hideMenu();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(mSideBar != null) {
            mSideBar.handleTouchEvent(ev);
        }
		return super.dispatchTouchEvent(ev);
	}

	@Override
	@TargetApi(12)
	public String getSDKShortCurActivityName() {
		// Returns "" when the service is unbound or replies with an empty bundle; the two-argument
		// getString needs API 12, hence the TargetApi annotation.
		Bundle data = new Bundle();
		data.putInt("FLAG", 1012);
		Bundle activityName = sendMessage2MS(data);
		if (activityName != null && !activityName.isEmpty()) {
			return activityName.getString("activityNameSDK", "");
		}
		return "";
	}

	/**
	 * Fire-and-forget: the reply is ignored, and nothing is sent while disconnected.
	 */
	public void moveApp2StackTop(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.moveClass2StackTop().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.moveClass2StackTop().that=" + that);
		Bundle data = new Bundle();
		data.putInt("FLAG", 1010);
		data.putString("appid", appid);
		sendMessage2MS(data);
	}

	@Override
	public void onAppActive(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().appId=" + appid);
		super.onAppActive(appid);
	}

	@Override
	public void onAppStart(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().appId=" + appid);
		super.onAppStart(appid);
	}

	@Override
	public void onAppActive(IApp app) {
		// Both app callbacks keep mApp and the sidebar pointing at the same app.
		mApp = app;
		if (mSideBar != null) {
			mSideBar.setApp(app);
		}
	}

	@Override
	public void onAppStart(IApp app) {
		mApp = app;
		if (mSideBar != null) {
			mSideBar.setApp(app);
		}
	}

	@Override
	public void onAppStop(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().appId=" + appid);
		super.onAppStop(appid);

		// 应用退出之后，不再持有该应用的IApp引用
		if(mApp != null) {
			// The app's receiver is unregistered before the reference is dropped, because it can
			// no longer be reached afterwards.
			mApp.unRegisterReceiver(); // 注销应用的 Receiver
		}
		mApp = null;
		if (mSideBar != null) {
			mSideBar.setApp(null);
		}
	}

	@Override
	public void onBackPressed() {
		if (mSideBar != null) {
			mSideBar.handleBackPressed();
		}
		// A result of 2 asks the server to close the stream app and 1 only consumes the key; in
		// both cases the shortcut prompt and default back handling are skipped.
		int closeCode = backPressed();
		if (2 == closeCode) {
			notifyServerCloseStreamApp();
			return;
		} else if (1 == closeCode) {
			return;
		}
		// Without an app setting, stream apps default to "queryOnce" and other apps to "none", and
		// "none" matches neither prompt branch.
		String desktopShortcut = mApp != null ? mApp.shortcutQuit() : null;
		if (PdrUtil.isEmpty(desktopShortcut)) {
			if (BaseInfo.isStreamApp(that)) {
				desktopShortcut = "queryOnce";
			} else {
				desktopShortcut = "none";
			}
		}
		// isCurrentWebViewLaunched returns false when mApp is null, so the && chain stops before
		// mApp.obtainAppName() could be called on null. Example: a first-run stream app with a
		// launched page, no shortcut and no splash showing gets the dialog, and the activity stays
		// open.
		if (PdrUtil.isEquals(desktopShortcut, "queryOnce") && isCurrentWebViewLaunched() && !ShortCutUtil.hasShortcut(that, mApp.obtainAppName()) &&
				mIsFirstStart && !mSplashShowing) {
			mIsFirstStart = false;
			if (BaseInfo.isStreamApp(that)) {
				Object dataFromDisk = FileUtil.readData4Disk(that, "streamAppSettingConfig");
				if (dataFromDisk instanceof HashMap) {
					// 如果配置为true，即不显示后退创建桌面的提示界面；
					if ("true".equals(((HashMap) dataFromDisk).get("ShortCut"))) {
						// A "ShortCut" value of "true" suppresses the prompt, yet back is still
						// consumed and the activity does not close.
						return;
					}
				}
			}
			if (mApp != null) {
				showBackGuideDialog();
				return;
			}
		}
		// "query" differs from "queryOnce" only in not requiring mIsFirstStart, so it prompts on
		// every qualifying back press.
		if (PdrUtil.isEquals(desktopShortcut, "query") && isCurrentWebViewLaunched() && !ShortCutUtil.hasShortcut(that, mApp.obtainAppName()) &&
				!mSplashShowing) {
			mIsFirstStart = false;
			if (BaseInfo.isStreamApp(that)) {
				Object dataFromDisk = FileUtil.readData4Disk(that, "streamAppSettingConfig");
				if (dataFromDisk instanceof HashMap) {
					// 如果配置为true，即不显示后退创建桌面的提示界面；
					if ("true".equals(((HashMap) dataFromDisk).get("ShortCut"))) {
						return;
					}
				}
			}
			if (mApp != null) {
				showBackGuideDialog();
				return;
			}
		}
		// Reached when no prompt applies or mApp is null.
		super.onBackPressed();
	}

	/**
	 * The title falls back to "是否退出应用" when the app name is empty. A confirm with the box
	 * unchecked just closes the app window; the dialog itself is never dismissed on that path.
	 */
	private void showBackGuideDialog() {
		final AlertDialog dialog = DialogUtil.initDialogTheme(that).create();
		dialog.setCanceledOnTouchOutside(false);
		String appname = mApp.obtainAppName();
		final String title = (TextUtils.isEmpty(appname) ? "是否退出应用" : ("是否退出\"" + appname + "\""));
		View view = LayoutInflater.from(that).inflate(StreamR.STREAMAPP_BACK_GUIDE, null);
		((TextView)view.findViewById(StreamR.STREAMAPP_BACK_GUIDE_TITLE)).setText(title);
		final CheckBox checkBox = view.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CHECKBOX);
		view.findViewById(StreamR.STREAMAPP_BACK_GUIDE_SURE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checkBox.isChecked()) {
					// The icon URL depends on screen width, so the cached file looked up must
					// match the width used when the icon was loaded.
					String iconUrl = DataInterface.getIconImageUrl(mApp.obtainAppId(), mApp.getActivity().getResources().getDisplayMetrics().widthPixels + "");
					final String path = ImageLoader.getInstance().getDiscCache().get(iconUrl).getPath();
					int code = ShortCutUtil.createShortcutGuide(mApp, path, null, false, true, false);
					// A result of 1 defers the second shortcut attempt to onRestart; this path
					// neither closes the window nor dismisses the dialog.
					if (code == 1) {
						mPendingRunnable = new Runnable() {
							@Override
							public void run() {
								int checkCode = AppPermissionUtil.checkNoShortcutPermionGuide(that, mApp.obtainAppName(), false, mApp, mCurrentAppId, null, false);
								if (checkCode != 1) {
									ShortCutUtil.createShortcutGuide(mApp, path, null, false, false, false);
									closeWindow();
								}
							}
						};
					} else {
						closeWindow();
					}
				} else {
					closeWindow();
				}
			}
		});
		view.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CANCEL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The content view is set after show() because AlertDialog installs its own layout when it
		// is first shown, which would replace an earlier view.
		dialog.show();
		dialog.setContentView(view);
		// A back key on ACTION_UP repeats the confirm logic. Returning false lets the dialog still
		// handle the key itself.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (checkBox.isChecked()) {
						String iconUrl = DataInterface.getIconImageUrl(mApp.obtainAppId(), mApp.getActivity().getResources().getDisplayMetrics().widthPixels + "");
						final String path = ImageLoader.getInstance().getDiscCache().get(iconUrl).getPath();
						int code = ShortCutUtil.createShortcutGuide(mApp, path, null, false, true, false);
						if (code == 1) {
							mPendingRunnable = new Runnable() {
								@Override
								public void run() {
									int checkCode = AppPermissionUtil.checkNoShortcutPermionGuide(that, mApp.obtainAppName(), false, mApp, mCurrentAppId, null, false);
									if (checkCode != 1) {
										ShortCutUtil.createShortcutGuide(mApp, path, null, false, false, false);
										closeWindow();
									}
								}
							};
						} else {
							closeWindow();
						}
					} else {
						closeWindow();
					}
				}
				return false;
			}
		});

		Window dialogWindow = dialog.getWindow();
		if (dialogWindow != null) {
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.x = 0;
			lp.y = 0;
			dialogWindow.setGravity(Gravity.BOTTOM);
			// The width is 90% of the screen, e.g. 1080 px gives 972; the dialog is anchored to
			// the bottom.
			lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
			dialogWindow.setLayout(lp.width, lp.height);
		}
	}

	private void closeWindow() {
		// Hands the close to the core window manager for the current app id instead of finishing
		// this activity directly.
		EntryProxy.getInstnace().getCoreHandler().dispatchEvent(IMgr.MgrType.WindowMgr, 20, mCurrentAppId);
	}

	private boolean isCurrentWebViewLaunched() {
		if (null != mApp) {
			IWebAppRootView rootView = mApp.obtainWebAppRootView();
			if (rootView instanceof AdaContainerFrameItem) {
				// Calls the method by reflection on the root view. A missing app, another root
				// view type or a non-Boolean result all yield false.
				Object isLaunched = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHAppRootView",
						"currentWebViewIsLaunch", rootView);
				if (isLaunched instanceof Boolean) {
					return (Boolean)isLaunched;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onRestart() {
		// 将该activity置顶
		Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().mCurrentAppId=" + mCurrentAppId);
		// Puts the app id back on the intent, since closeSelf removes it, before asking the
		// service to bring this app to the top.
		getIntent().putExtra("appid", mCurrentAppId);
		moveApp2StackTop(mCurrentAppId);
		super.onRestart();
        // This runs the deferred shortcut step from the exit dialog once, when the user comes back
        // to the activity while the app still runs.
        if (mPendingRunnable != null && mApp != null) {
            PermissionGuideWindow.getInstance(mApp.getActivity()).dismissWindow();
            mPendingRunnable.run();
        }
        mPendingRunnable = null;
    }

	@Override
	public void onResume() {
		// 禁用WebView多进程
		PlatformUtil.disableWebViewMultiProcess(that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onResume().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onResume().that=" + that);
		super.onResume();
	}

	@Override
	public void onNewIntentImpl(Intent intent) {
		Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().appId=" + mCurrentAppId);
		// Cases: no appid extra, or the same id, is passed on; an empty current id adopts a
		// non-empty new one; anything else is dropped. Example: current "A" with an intent for "B"
		// is ignored.
		if(intent == null){
			return;
		}
		if(intent.hasExtra("appid")){
			String appIdT = intent.getStringExtra("appid");
			Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().intent.appIdT=" + appIdT);
			if(!TextUtils.isEmpty(mCurrentAppId) && mCurrentAppId.equals(appIdT)){
				super.onNewIntentImpl(intent);
			}else if(TextUtils.isEmpty(mCurrentAppId) && !TextUtils.isEmpty(appIdT)) {
				mCurrentAppId = appIdT;
				super.onNewIntentImpl(intent);
			}
		}else{
			super.onNewIntentImpl(intent);
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		// During onCreate mCurrentAppId is still null, so checkIntentAndChangeIntent can replace
		// the intent; later, an intent for another app is rejected.
		if(newIntent != null && newIntent.hasExtra("appid")) {
			String appIdT = newIntent.getStringExtra("appid");
			if (!TextUtils.isEmpty(mCurrentAppId)
					&& !mCurrentAppId.equals(appIdT)) {
				return;
			}
		}
		super.setIntent(newIntent);
	}

	private void bindMultiProcessService() {
		Logger.d("multi_process", "MultiProcessBaseActivity.bindMPS().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.bindMPS().that=" + that);
		Intent services = new Intent(that, MultiProcessService.class);
		// The activity class tells the service which process slot this client occupies.
		services.putExtra("APP_CLASS", that.getClass());
		bindService(services, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void unbindMultiProcessService() {
		Logger.d("multi_process", "MultiProcessBaseActivity.unBindMPS().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.unBindMPS().that=" + that);
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
	}

	private void endSession() {
		Logger.d("multi_process", "MultiProcessBaseActivity.endSession().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.endSession().that=" + that);

		// Must be sent before unbinding, because sendMessage2MS needs a live binder.
		Bundle data = new Bundle();
		data.putInt("FLAG", 1001);
		data.putSerializable("APP_CLASS", that.getClass());
		sendMessage2MS(data);
	}

	/**
	 * 通知服务端关闭当前流应用
	 */
	private void notifyServerCloseStreamApp() {
		Logger.d("multi_process", "MultiProcessBaseActivity.notifyServerCloseStreamAppMainActivity().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.notifyServerCloseStreamAppMainActivity().that=" + that);
		Bundle data = new Bundle();
		data.putSerializable("APP_CLASS", that.getClass());
		data.putInt("FLAG", 1014);
		sendMessage2MS(data);
	}

	@Override
	public void closeAppStreamSplash(String appid) {
		super.closeAppStreamSplash(appid);
		// The sidebar is created only after the splash closes and only in stream or
		// voice-framework mode, then wired to the current app.
		if (BaseInfo.isStreamApp(that) || BaseInfo.isStreamAppFrameworkVoice(that)) {
			// 流应用添加侧滑栏
			mSideBar = new StreamAppSideBar(that);
			mSideBar.setApp(mApp);
			mSideBar.attachToContainer(null);
		}
	}

	/**
	 * 读取磁盘中记录的启动Intent，appid与当前Intent不一致时替换当前Intent
	 */
	private void checkIntentAndChangeIntent() {
		Logger.d("multi_process", "MultiProcessBaseActivity.checkIntentAndChangeIntent().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.checkIntentAndChangeIntent().that=" + that);
		// The stored value is an intent URI saved under this class's name. A parse failure leaves
		// the current intent unchanged.
		Object dataFromDisk = AppActivityMgr.readData4Disk(that, getClass().getName());
		if (dataFromDisk != null && dataFromDisk instanceof String) {
			Intent createAppIntent = getIntent();
			Intent startAppIntent = null;
			try {
				startAppIntent = Intent.parseUri((String) dataFromDisk, 0);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if (null != startAppIntent && startAppIntent.hasExtra("appid")
					&& createAppIntent.hasExtra("appid")) {
				String createAppId = createAppIntent.getStringExtra("appid");
				String startAppId = startAppIntent.getStringExtra("appid");
				Logger.d("multi_process", "MultiProcessBaseActivity.checkIntentOrChangeIntent().createAppId=" + createAppId + " startAppId=" + startAppId);
				// Replaced only when both intents carry appid and the stored one is non-empty and
				// different.
				if(!TextUtils.isEmpty(startAppId) && !startAppId.equals(createAppId)){
					setIntent(startAppIntent);
				}
			}
		}
		// Deleted whatever the outcome, so a saved intent is used by at most one creation.
		FileUtil.deleteFile(that, getClass().getName());
	}

	private int closeSelf(boolean parseSuc) {
		Logger.d("multi_process", "MultiProcessBaseActivity.closeSelf().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.closeSelf().that=" + that);
		// The appid is removed before finish so the finishing activity no longer claims the app.
		getIntent().removeExtra("appid");
		finish();
		// Posted to the UI thread because the caller may be a binder thread; it runs
		// WebAppActivity.onDestroy directly, not this class's override.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				superOnDestroy();
			}
		});
		// Returns 1 for true and 0 for false, which becomes handleBundle's result.
		return parseSuc ? 1 : 0;
	}

	private int handleBundle(Bundle data) {
		Logger.d("multi_process", "MultiProcessBaseActivity.handleBundle().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.handleBundle().that=" + that);
		// A null or empty bundle returns 0, a missing FLAG reads as 0, and only 2001 yields a
		// non-zero result.
		int result = 0;
		if (data != null && !data.isEmpty()) {
			int flag = data.getInt("FLAG");
			switch (flag) {
				case 2001:
					Logger.d("multi_process", "MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().MSG_FROM_SERVICE_FINISH_SELF");
					result = closeSelf(true);
					break;
			}
		}
		return result;
	}

	private void superOnDestroy() {
		super.onDestroy();
	}

	private void startSessionAndBindRunningClass(String[] appids) {
		Logger.d("multi_process", "MultiProcessBaseActivity.startSessionAndBindRunningClass().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.startSessionAndBindRunningClass().that=" + that);
		Bundle data = new Bundle();
		data.putInt("FLAG", 10005);
		data.putStringArray("APP_IDS", appids);
		data.putSerializable("APP_CLASS", that.getClass());
		// The reply goes through handleBundle, so the server can answer 2001 and close this
		// activity immediately.
		Bundle resultData = sendMessage2MS(data);
		handleBundle(resultData);
	}

	@Override
	public void onDestroy() {
		// Cleanup order: app receiver, dialogs, sidebar, test mark, then endSession before
		// unbinding, since that message needs the binder.
		if(mApp != null) {
			mApp.unRegisterReceiver(); // 注销应用的 Receiver
		}
		releaseAllDialog();
		Logger.d("multi_process", "MultiProcessBaseActivity.onDestroy().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onDestroy().that=" + that);
		if (mSideBar != null) {// 需要先close侧滑
			mSideBar.release();
		}
		mSideBar = null;
		BaseInfo.sAppIsTests.remove(mCurrentAppId);
		endSession();
		unbindMultiProcessService();
		// unregisterReceiver throws if the receiver is not registered, so that failure is caught
		// and does not skip super.onDestroy.
		try {
			unregisterReceiver(mMultiProcessReceiver);
		}catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		// Cleared only after super.onDestroy; nothing can reach it after this point.
		mPendingAppIds.clear();
		mPendingAppIds = null;
		Logger.stopWriteLogToSdCardThread();
	}

	private Bundle sendMessage2MS(Bundle data) {
		Logger.d("multi_process", "MultiProcessBaseActivity.sendMessage2MS().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.sendMessage2MS().that=" + that);
		// The call is synchronous and returns the server's reply; null means unbound, a dead
		// binder or a RemoteException.
		if(mMultiProcessServer == null || !mMultiProcessServer.asBinder().isBinderAlive()) {
			return null;
		}
		try {
			return mMultiProcessServer.onClientSendData2Server(data, mClientStub);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void startApp(Intent data) {
		Logger.d("multi_process", "MultiProcessBaseActivity.startApp().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.startApp().that=" + that);
		if (data != null && data.getExtras() != null) {
			// The FLAG is put on the intent itself, so getExtras() returns a bundle that carries
			// it along with the launch data.
			data.putExtra("FLAG", 1007);
			Bundle extras = sendMessage2MS(data.getExtras());
			// The server names the activity class to use in "APP_CLASS"; without a reply nothing
			// is started.
			Class cls = extras != null ? (Class) extras.getSerializable("APP_CLASS") : null;
			if (cls != null) {
				data.setClass(this, cls);
				startActivity(data);
			}
		}
	}

	/**
	 * 通过服务端启动主界面
	 *
	 * @param data Intent
	 */
	public void startAppByMain(Intent data) {
		Logger.d("multi_process", "MultiProcessBaseActivity.startAppByMain().Process.myPid()=" + android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.startAppByMain().that=" + that);
		if (data != null && data.getExtras() != null) {
			Bundle send_data = new Bundle();
			send_data.putInt("FLAG", 1008);
			// The whole intent is sent as a parcelable, and the server does the launch; the reply
			// is ignored.
			send_data.putParcelable("intent", data);
			sendMessage2MS(send_data);
		}
	}

	@Override
	public String toString() {
		// Appending the app id lets the many log lines that print `that` tell instances apart.
		return super.toString() + " appId=" + mCurrentAppId;
	}

	@Override
	public void recordDialog(Dialog dialog) {
		Logger.d("multi_process", "MultiProcessBaseActivity.recordDialog()" + that );
		if(dialog == null){
			return;
		}
		if(mDialogRecords == null){
			mDialogRecords = new ArrayList<>();
		}
		// Soft references keep the records from holding dialogs alive; the list is created lazily
		// and null dialogs are skipped.
		mDialogRecords.add(new SoftReference<>(dialog));
	}

	@Override
	public void removeFromRecord(Dialog dialog) {
		Logger.d("multi_process", "MultiProcessBaseActivity.removeFromRecord()" + that );
		if(mDialogRecords != null){
			for(SoftReference<Dialog> dia : mDialogRecords){
				if(dia != null && dia.get() != null && dia.get() == dialog){
					// The loop stops right after removing, because iterating further over the
					// modified ArrayList would throw ConcurrentModificationException.
					mDialogRecords.remove(dia);
					break;
				}
			}
		}
	}

	private void releaseAllDialog(){
		Logger.d("multi_process", "MultiProcessBaseActivity.releaseAllDialog()" + that);
		if(mDialogRecords == null){
			return;
		}
		// Only dialogs still reachable and showing are dismissed, then every record is dropped.
		for(SoftReference<Dialog> dialog : mDialogRecords){
			if(dialog != null && dialog.get() != null && dialog.get().isShowing()){
				dialog.get().dismiss();
				Logger.d("multi_process", "MultiProcessBaseActivity.releaseAllDialog()   dialog.get().dismiss()" + that);
			}
		}
		mDialogRecords.clear();
	}

	/**
	 * 处理多进程模式下 地理定位信息
	 */
	private void handleInjectionGeolocation(Intent intent) {
		// The global flag is changed only when the extra is present, so launches without it keep
		// the previous value.
		if(intent != null && intent.hasExtra("injectionGeolocationJS")) {
			BaseInfo.injectionGeolocationJS = intent.getBooleanExtra("injectionGeolocationJS", false);
		}
	}

}
