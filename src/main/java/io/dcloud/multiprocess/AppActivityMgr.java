package io.dcloud.multiprocess;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.FileUtil;
import io.dcloud.multiprocess.activity.MultiProcessActivity1;
import io.dcloud.multiprocess.activity.MultiProcessActivity2;
import io.dcloud.multiprocess.activity.MultiProcessActivity3;
import io.dcloud.multiprocess.service.MultiProcessService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Main-process bookkeeping of the activity pool: which MultiProcessBaseActivity class runs which app.
 * The running map is kept in use order, the last entry being the top of the stack; when every class
 * is taken the least recently used app is closed (FLAG 2001) and its class reused.
 */
public class AppActivityMgr {
	private static final Class[] POOL = { MultiProcessActivity1.class, MultiProcessActivity2.class, MultiProcessActivity3.class };
	private static AppActivityMgr sInstance;
	private final Context mContext;
	private MultiProcessService mService;
	private final LinkedHashMap<Class, String> mRunning = new LinkedHashMap<Class, String>();// K=activity class,V=appid

	private AppActivityMgr(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized AppActivityMgr getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppActivityMgr(context);
		}
		return sInstance;
	}

	/** Reads what startApp stored under an activity class name. */
	public static Object readData4Disk(Context context, String key) {
		return FileUtil.readData4Disk(context, key);
	}

	public void setMessengerService(MultiProcessService service) {
		mService = service;
		if (service != null) {
			// a (re)started service asks the pool activities to bind again (MultiProcessBaseActivity FLAG 3000)
			Intent intent = new Intent("SERVER_SEND_BROAD_CAST");
			intent.setPackage(mContext.getPackageName());
			intent.putExtra("FLAG", 3000);
			mContext.sendBroadcast(intent);
		}
	}

	/** Starts the app the intent names in a pool activity: its own if it runs, else a free or the oldest one. */
	public void startApp(Context context, Intent intent) {
		Class cls = getAvailableClass(intent.getStringExtra("appid"));
		FileUtil.saveData2Disk(context, cls.getName(), intent.toUri(0));
		intent.setClass(context, cls);
		Logger.d("multi_process", "AppActivityMgr.startApp() " + intent);
		context.startActivity(intent);
	}

	/** A pool activity asks the main process to start an app. */
	public void startAppByMain(Intent intent) {
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startApp(mContext, intent);
		}
	}

	public synchronized Class getAvailableClass(String appid) {
		List<Class> own = getClass4RunningAppActivities(appid);
		if (!own.isEmpty()) {
			return own.get(0);
		}
		for (Class cls : POOL) {
			if (!mRunning.containsKey(cls)) {
				mRunning.put(cls, appid);
				return cls;
			}
		}
		Class oldest = mRunning.keySet().iterator().next();
		if (mService != null) {
			Bundle data = new Bundle();
			data.putInt("FLAG", 2001);
			mService.sendMessage2Client(oldest, data);
			mService.remove4RunningAppBinders(oldest);
		}
		mRunning.remove(oldest);
		mRunning.put(oldest, appid);
		return oldest;
	}

	public synchronized void addClass2Running(String[] appids, Class cls) {
		if (cls == null || appids == null || appids.length == 0) {
			return;
		}
		mRunning.remove(cls);
		mRunning.put(cls, appids[0]);
	}

	public synchronized void removeClass4Running(Class cls) {
		mRunning.remove(cls);
	}

	public synchronized void removeClass4RunningByApp(String appid) {
		mRunning.values().removeIf(id -> Objects.equals(id, appid));
	}

	/** The classes running the app, moved to the top of the stack. */
	public synchronized List<Class> getClass4RunningAppActivities(String appid) {
		List<Class> ret = new ArrayList<Class>();
		for (Iterator<Map.Entry<Class, String>> it = mRunning.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Class, String> e = it.next();
			if (Objects.equals(e.getValue(), appid)) {
				ret.add(e.getKey());
				it.remove();
			}
		}
		for (Class cls : ret) {
			mRunning.put(cls, appid);
		}
		return ret;
	}

	public synchronized HashSet<String> getRunningAppId() {
		return new HashSet<String>(mRunning.values());
	}
}
