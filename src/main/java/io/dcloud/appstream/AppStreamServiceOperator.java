/*
 * Acts as the connection callback for the stream download service and as the listener for this
 * package's download broadcasts, turning their results into calls on the owning
 * StreamAppMainActivity. register must run first: it stores the activity and registers a receiver
 * that routes each broadcast by its flag extra to a handler. onServiceConnected stores the service
 * proxy, starts the single-app download when the activity has no app list, and runs any
 * pendingTask. A failed download of the app waiting to start is retried through startDownloadApp
 * until 5 seconds have passed since startTimes recorded the attempt, unless the app is already
 * installed.
 */
package io.dcloud.appstream;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stream 应用管理类
 */
public class AppStreamServiceOperator implements ServiceConnection
{
    private BroadcastReceiver receiver;
	/**
	 * App id downloaded as soon as the service connects when the activity has no app list; it is
	 * also the target of a pending removal.
	 */
	public String singleAppId = null;
	/**
	 * When set, onServiceConnected removes the task and the installed copy of singleAppId before
	 * downloading it again, then clears this flag.
	 */
	public boolean removeInstalledPending = false; 
	private StreamAppMainActivity activity = null;
	private IDownloadService downloadService = null;
	private StreamApp_Updataer updater = null;
	/**
	 * Runs once in onServiceConnected and is then set back to null.
	 */
	private Runnable pendingTask = null;	
	/**
	 * Milliseconds at which each app's download attempt started. The failure handlers compare the
	 * elapsed time against 5000 ms to choose between retrying and reporting a failure.
	 */
	public Map<String, Long> startTimes = new HashMap<String, Long>();
	
	/**
	 * Reads the whole file into memory, deletes it, decodes the bytes as UTF-8 and passes the text
	 * to updater. A missing file or a read error returns quietly, and in that case the file is not
	 * deleted.
	 */
	private void loadUpdateFile( String filepath ){
		File file = new File(filepath);
		if( !file.exists() ){
			return;
		}
		
		byte[] buf = null;		
		try 
		{
			FileInputStream fileInStream = new FileInputStream(file);
			buf = new byte[fileInStream.available()];
			fileInStream.read(buf);
			fileInStream.close();
			file.delete();
		}
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
			return;
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
			return;
		}
		
		try
		{			
			String response = new String(buf, "UTF-8");
			if(updater != null)
			{
				updater.handleUpdateResponse(response, activity.that);
			}
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        Logger.e("IAN","StreamApp_ServiceOperator onServiceConnected   "+toString());
        Logger.d("downloadmanager", "ServiceOperator onServiceConnected msSingleAppID=" + singleAppId);
        // Must be assigned before downloadApp below, because downloadApp only schedules a task
        // while downloadService is non-null.
        downloadService = IDownloadService.Stub.asInterface(service);
        if (!this.activity.bHasAppList)
        {
            // The removal runs before the download, so the new download does not find the old task
            // or the old installed copy.
            if (removeInstalledPending)
            {
                removeTask(singleAppId);
                AppStreamUtils.removeInstalledApplication(this.activity.mStreamAppManager.renameInstalledApplication(singleAppId));
                // the renamed copy took the app's test mark with it: a test app keeps it
                if (BaseInfo.sAppIsTests.containsKey(singleAppId)) {
                    BaseInfo.createAppTestFile(singleAppId);
                }
                removeInstalledPending = false;
            }
            downloadApp(singleAppId);
        }
        // Work queued before the service was available runs here exactly once.
        if (pendingTask != null)
        {
            pendingTask.run();
            pendingTask = null;
        }
    }
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Logger.e("IAN","StreamApp_ServiceOperator onServiceDisconnected    "+toString());
    }
    private void handleAppList(Intent appIntent)
    {
    	
    }
    private void handleAppStreamTask(Intent appIntent)
    {
        // A missing status extra defaults to 2 and a missing type to -1, and both fall into the
        // failure branch below.
        int status = appIntent.getIntExtra("status", 2);

        int type = appIntent.getIntExtra("type", -1);
        String appid = appIntent.getStringExtra("appid");
        if (status == 1 && (type == 8 || type == 4 || type == 5))
        {
        	
        	/**
        	 * 内部统计
        	 */
        	AppStreamUtils2.logWithTimestamp("Start App BY id:" + appid);
        	// Records a statistics event named event_add_shortcut for this app id before the
        	// activity is told the download succeeded.
        	InvokeExecutorHelper.QihooInnerStatisticUtil.invoke("doEvent", new Class[]{String.class, String.class}, appid, "event_add_shortcut");

            Logger.d("download_manager", "download MAIN_PAGE nAppid=" + appid);
            this.activity.downloadApplicationSucceed(appid);
        } else
        {
            Logger.d("StreamApp", "Failed File URL" + appIntent.getStringExtra("url"));
            // Only the app that StreamAppManager is waiting to start, with type 8, 4 or 5, may be
            // retried or reported.
            if ((StreamAppManager.pendingStartAppId != null) && appid != null && (StreamAppManager.pendingStartAppId.compareTo(appid) == 0)
                    && (type == 8 || type == 4 || type == 5))
            {
            	long t = -1;
            	if(startTimes.containsKey(appid))
            	{
            		t = startTimes.get(appid);
            	}
            	// Example: if the attempt began at 1000 ms and this failure arrives at 4000 ms,
            	// the 3000 ms gap is under 5000, so the download is retried; at 6500 ms it is
            	// reported. With no startTimes entry, t stays -1, so the gap is the whole clock
            	// value and the failure is reported.
            	if(TestUtil.PointTime.hasStreamAppStatus(this.activity.that, StreamAppManager.pendingStartAppId, "installed")
            			|| ((System.currentTimeMillis() - t) >= 5000))
            	{
            		Logger.d("StreamApp", "ProcessAppStreamTask Failed File URL" + appIntent.getStringExtra("url"));
            		AppInfo appinfo = StreamAppManager.getInstance().getAppInfoByAppid(appid);
                    if (appinfo != null)
                    {
                        this.activity.downloadApplicationFailed(appinfo.name, appid);
                    } else
                    {
                    	this.activity.downloadApplicationFailed(null, appid);
                    }
            	}
            	else
            	{
            		Logger.d("ProcessAppStreamJsonTask ProcessAppStreamTask " + (System.currentTimeMillis() - t));
                    startDownloadApp(appid, false);
            	}            	                
            } else
            {
            	// Failures for other apps or types only drop the timer entry, so a later attempt
            	// starts a new 5-second window.
            	startTimes.remove(appid);
            }
        }
    }
    /**
     * True only when the launch intent has __start_first_web__, it carries direct_page, the id is
     * a wap2app id, and no site map file exists for it. downloadApp then returns without
     * scheduling anything.
     */
    private boolean shouldRedirectToSiteMap(String appId){
    	Intent intent = this.activity.getIntent();
    	boolean startFromPlus = intent.getBooleanExtra("__start_first_web__", false);
    	boolean showHomePage = intent.hasExtra("direct_page") && BaseInfo.isWap2AppAppid(appId);
    	if(startFromPlus && showHomePage){
    		final String siteMapFilePath = AppStreamUtils.getSiteMapFilePath(appId);
    		if(!new File(siteMapFilePath).exists()){
    			return true;
    		}else{
    			return false;
    		}
    	}
    	return false;
    }
    /**
     * Assumes register ran and that this object was used to bind the service; both registrations
     * are undone here.
     */
    public void unregisterService()
    {
        Logger.d("download_manager", "download StreamApp_ServiceOperator unregServiceOperator");
    	
    	this.activity.that.unregisterReceiver(this.receiver);
    	this.activity.that.unbindService(this);
    }
    /**
     * Builds the wgt URL from the launch intent's source and launch type, then queues it with the
     * flag StreamAppUpdata, so its result comes back through handleWgtTask. A remote error is
     * reported as a failure with no app name.
     */
    public void addWgtTask(String appid)
    {
        String url;
    	Intent intent = this.activity.that.getIntent();
        String from = DataInterface.getStreamappFrom(intent);
        url = DataInterface.getWGTUrl(this.activity.that, appid, BaseInfo.getLaunchType(intent), from);   
        try
        {
            downloadService.addWgtFileTask(appid, url, 0, "StreamAppUpdata");
        } catch (RemoteException e)
        {
            this.activity.downloadApplicationFailed(null, appid);
        }
    }
    public IDownloadService getDownloadService()
    {
        return downloadService;
    }
    public void register(StreamAppMainActivity mainActivity)
    {
        // The receiver field doubles as the registered flag: a second call is ignored, including
        // its activity argument.
        if (this.receiver != null) //已经注册了
            return;
        this.activity = mainActivity;
        // The main action is the package name plus the contract suffix. The finish action is also
        // prefixed with the package name, while the error-dialog action is a fixed string.
        String actionName = this.activity.that.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION;
        IntentFilter iFilter = new IntentFilter(actionName);
        final String finishAction = this.activity.getPackageName() + ".WebAppActivityFinish";
        iFilter.addAction(finishAction);
        iFilter.addAction("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK");
        this.receiver = new BroadcastReceiver(){ // 定义广播类接受广播
            @Override
            public void onReceive(Context context, final Intent intent)
            {
                String action = intent.getAction();
                if(finishAction.equals(action)){ // 收到退出消息
                	// The finish broadcast closes the activity only in single-app mode, when there
                	// is no app list.
                	if(null != activity && !activity.bHasAppList && !activity.isFinishing()){
                		activity.finish();
                	}
                	return ;
                }
                if ("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK".equals(action)) 
                {
                	String appid = intent.getStringExtra("appid");
                	if (!TextUtils.isEmpty(appid)) {
                		int type = intent.getIntExtra("type", 0);
						// Type 1 retries with a fresh start time, type 0 gives up through
						// onDownloadFailed, and any other type does nothing.
						if (1 == type) {
							startDownloadApp(appid, true);
						} else if (type == 0) {
							onDownloadFailed(appid);
						}
					}
                	return;
                }                
                String flag = intent.getStringExtra("flag");
                int status = intent.getIntExtra("status", 2);
                AppStreamUtils2.logWithTimestamp("OnReceive Flag :" + flag + ";status=" + status);
                Logger.e("IAN","mMyBroadcastReceiver Flag "+flag+";status="+status);
                // A broadcast without a flag is dropped. Each known flag goes to one handler, and
                // an unknown flag is ignored.
                if (flag == null) return;
                if (flag.compareTo("wap2app_index") == 0 || flag.compareTo("appstream") == 0 || flag.compareTo("StreamAppWgt") == 0)
                {
                	AppStreamServiceOperator.this.handleAppStreamTask(intent);
                } else 
                if (flag.compareTo("BaseUpdata") == 0)
                {
                	AppStreamServiceOperator.this.handleUpdateFileStatus(intent);
                } else if (flag.compareTo("appList") == 0)
                {
                	AppStreamServiceOperator.this.handleAppList(intent);
                } else if (flag.compareTo("appstreamjson") == 0)
                {
                	AppStreamServiceOperator.this.handleAppStreamJson(intent);
                } else
                if (flag.compareTo("icon") == 0)
                {
                	AppStreamServiceOperator.this.handleIconDownload(intent);
                } else 
                if (flag.compareTo("StreamDownloadWap2appIndex") == 0) 
                {
					String appid = intent.getStringExtra("appid");
                	// Calls downloadApp directly, so the retry statistics in startDownloadApp are
                	// skipped.
                	AppStreamServiceOperator.this.downloadApp(appid);
				} else 
                if (flag.compareTo("StreamAppUpdata") == 0)
                {
                	AppStreamServiceOperator.this.handleWgtTask(intent);
                }
                
            }

        };
        
        // From API 33 the receiver is registered as not exported, so it gets only broadcasts sent
        // from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.activity.that.registerReceiver(this.receiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.activity.that.registerReceiver(this.receiver, iFilter);
        }
    }
    /**
     * Sets the app's status to 2 and then takes one path. With an app list and a known AppInfo, a
     * non-wap2app app whose size check returns 1 is fetched as a whole wgt package. With an app
     * list, no AppInfo and a cache prepared by AppStreamUtils2, it either downloads pages, when
     * the id matches AppIdHolder, or starts the cached app. Every other case schedules a stream
     * task on the service.
     */
    public void downloadApp(String appid)
    {    
    	if(shouldRedirectToSiteMap(appid)){
    		return ;
    	}
    	AppStatus.setAppStatus(appid, 2);
        AppStreamUtils2.logWithTimestamp("Down load App: " + appid);
        boolean isLocalApp = false;
        if (this.activity.bHasAppList)
        {
            AppInfo appInfo = this.activity.mStreamAppManager.getAppInfoByAppid(appid);
            if (appInfo != null)
            {
                int status = NetworkUtils.checkSizeLimit(this.activity, appInfo.size);
                // Any size-check result other than 1, or any wap2app id, keeps the stream path
                // below.
                if (status != 1 || BaseInfo.isWap2AppAppid(appid)) //大应用判断
                {
                    isLocalApp = false;
                } else 
                {
                    isLocalApp=true;
                    addWgtTask(appid);
                }
            } else if (AppStreamUtils2.prepareCachedApp(appid))
            {
            	// Only the id held in AppIdHolder gets a page download; any other cached app is
            	// started at once. Both branches return before any stream task is scheduled.
            	if( AppIdHolder.getInstance().isSameAppId(appid) ){
	        		try {
						downloadService.downloadPages(appid);
					} catch (RemoteException e) {
						e.printStackTrace();
					} 	        	
	        		return;
	        	}else{
	            	this.activity.mStreamAppManager.startStreamAppByID(appid, false, false);
	            	AppStreamUtils2.logWithTimestamp("no applist StartApp By ID:" + appid);
	        		return;
	        	}
            }
        }
        
        try
        {
            // While the service is not connected nothing is scheduled. In single-app mode
            // onServiceConnected calls downloadApp again.
            if (!isLocalApp && downloadService != null)
            {
                Logger.d("download_manager", "start stream.json " + appid);
                
                // 添加应用试用计时统计
                if(BaseInfo.useStreamAppStatistic(this.activity))
                {
                	TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
                    if(null != pt){
                    	pt.point(0);
                    }
                }
                
                // Keeps the first attempt's time, so a retry through startDownloadApp with
                // showToast false stays inside the original 5-second window.
                if(!startTimes.containsKey(appid))
                {
                	startTimes.put(appid, System.currentTimeMillis());
                }
                Logger.d("startDownloadAppTaskByID " + appid);
                
                Intent intent = this.activity.getIntent();
                String from = DataInterface.getStreamappFrom(intent);
                if(BaseInfo.isWap2AppAppid(appid)){
                	TestUtil.PointTimeExt.del(appid);  // 重置计时器
                	TestUtil.PointTimeExt.point(appid); //开始统计下载耗时
                }
                // The result arrives later as a broadcast and reaches handleAppStreamTask or
                // handleAppStreamJson through the flag routing.
                downloadService.scheduleAppTask(appid, BaseInfo.getLaunchType(intent), from);
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
            // A remote error reports the failure at once, without an app name.
            this.activity.downloadApplicationFailed(null, appid);
        }
    }
	/**
	 * Drops the timer entry. When statistics are on and a stream timer exists, it closes the
	 * timer, commits it if checkCommitEnv allows, and resets the app status to 0. The splash page
	 * is closed in every case.
	 */
	public void onDownloadFailed(String appid) {
		startTimes.remove(appid);
		if(BaseInfo.useStreamAppStatistic(this.activity)){
	    	boolean hasPoint = TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT);
	    	if(hasPoint){
	    		if (appid != null) {
	    			TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT).point();
	        		boolean commit = TestUtil.PointTime.checkCommitEnv(this.activity, appid, TestUtil.STREAM_APP_POINT);
	        		if(commit){
	        			try
	                    {
	        				// Falls back to AndroidResources.packageName when DeviceInfo has no
	        				// package name; the value is sent as the text &pn= followed by that
	        				// name.
	        				String appname = DeviceInfo.sPackageName == null ? AndroidResources.packageName : DeviceInfo.sPackageName;	
	        				appname="&pn="+appname;
	        				getDownloadService().commitPointData0(appid, 2, 1,appname );
	                    }
	                    catch (RemoteException e)
	                    {
	                        e.printStackTrace();
	                    }catch (Exception e) {
	                    }
	        		}
	        		AppStatus.setAppStatus(appid, 0);    			
				} else {
					Logger.e("downloadApplicationFailed appid 不能为null的");
				}
	        }
		}
		StreamAppMainActivity.closeSplashPage(true);
	}
    private void handleAppStreamJson(Intent intent)
    {
        int status = intent.getIntExtra("status", 2);
        int type = intent.getIntExtra("type", -1);
        String appid ;
        // Only type 2 results are handled; broadcasts of every other type are ignored.
        if (type == 2)
        {
        	appid = intent.getStringExtra("appid");
        	int code = intent.getIntExtra("code", -1);
            if (status != 1)
            {
            	
                if ((StreamAppManager.pendingStartAppId != null) && appid != null && (StreamAppManager.pendingStartAppId.compareTo(appid) == 0))
                {
                	long t = -1;
                	if(startTimes.containsKey(appid))
                	{
                		t = startTimes.get(appid);               		
                	}
                	// Compared with handleAppStreamTask, a code of 0 or 5 also reports the failure
                	// at once: code 5 arriving 1000 ms after the start is reported, not retried.
                	if(TestUtil.PointTime.hasStreamAppStatus(this.activity.that, StreamAppManager.pendingStartAppId, "installed")
                	|| ((System.currentTimeMillis() - t) >= 5000)
                	|| (code == 0 || code == 5))
                	{
                		Logger.d("StreamApp", "ProcessAppStreamJsonTask Failed File URL" + intent.getStringExtra("url"));
                		
                		AppInfo appinfo = StreamAppManager.getInstance().getAppInfoByAppid(appid);
                        if (appinfo != null)
                        {
                            this.activity.downloadApplicationFailed(appinfo.name, appid);
                        } else
                        {
                        	this.activity.downloadApplicationFailed(null, appid);
                        }
                	}
                	else
                	{
                		Logger.d("ProcessAppStreamJsonTask tryDownloadApp " + (System.currentTimeMillis() - t));
                        startDownloadApp(appid, false);
                	}                	
                }
            } else
            {
                // On success the timer entry is dropped. Failures for apps other than the one
                // waiting to start leave their entry in place.
                startTimes.remove(appid);

            }
        }
    }
    private void handleIconDownload(Intent intent)
    {
        int status = intent.getIntExtra("status", 2);
        // Only failures are logged; nothing else is done with the icon result.
        if (status != 1)
        {
            Logger.d("StreamApp", "ICONDownLoad Failed");
        }
    }
    /**
     * Does nothing while the service is disconnected; remote errors are only printed.
     */
    public void removeTask(String appid)
    {
        try
        {
            if (downloadService != null)
            {
                downloadService.removeAppTask(appid);
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }    
    /**
     * When statistics are on, restarts the retry timer, creating it if absent, and refreshes or
     * creates the overall stream timer. showToast true, used by the error dialog's retry, resets
     * the start time so a new 5-second window begins.
     */
    public void startDownloadApp(String appid, boolean showToast)
    {
    	if(BaseInfo.useStreamAppStatistic(activity))
		{
			if(TestUtil.PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY))
			{
				TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
			}
			else
			{
				TestUtil.PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
				TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
			}
			
			if(TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT))
			{
				TestUtil.PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
			}
			else
			{
				TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
		}        
        if(showToast)
        {
        	startTimes.put(appid, System.currentTimeMillis());
        }
    	downloadApp(appid);
	}	
	public String getIconUrl(String appid)
    {
        // The icon URL depends on the geolocation flag read through the activity's context.
        boolean geolocationFlag = AppStreamUtils2.initGeolocationFlag(this.activity.that);
        return DataInterface.getIconImageUrl(appid, geolocationFlag );
    }
    private void handleWgtTask(Intent intent)
    {
        int status = intent.getIntExtra("status", 2);
        int type = intent.getIntExtra("type", -1);
        String appid = intent.getStringExtra("appid");

        // Success is accepted for any type. A failure for types 1 or 4 of the app waiting to start
        // is reported at once, with no retry and no timer check.
        if (status == 1)
        {
            AppStreamUtils2.logWithTimestamp("Start App BY id:" + appid);
            this.activity.downloadApplicationSucceed(appid);
        } else
        {
            Logger.d("StreamApp", "Failed File URL" + intent.getStringExtra("url"));
            if ((StreamAppManager.pendingStartAppId != null) && appid != null && (StreamAppManager.pendingStartAppId.compareTo(appid) == 0) && (1 == type || 4 == type))
            {
                Logger.d("StreamApp", "ProcessWgtTask Failed File URL" + intent.getStringExtra("url"));
                                
                AppInfo appinfo = StreamAppManager.getInstance().getAppInfoByAppid(appid);
                if (appinfo != null)
                {
                    this.activity.downloadApplicationFailed(appinfo.name, appid);
                } else
                {
                	this.activity.downloadApplicationFailed(null, appid);
                }
            }
        }
    }
    private void handleUpdateFileStatus(Intent intent)
    {
        int status = intent.getIntExtra("status", 2);
        // Only status 1 loads the file named by the filepath extra; other results are ignored.
        if (status == 1)
        {
            loadUpdateFile(intent.getStringExtra("filepath"));
        }
    }
}
