/*
 * A bound service that lets client processes tell this process which app class they run, and lets
 * this process call back into them. Every binding gets the same MultiProcessServiceImpl, whose
 * onClientSendData2Server reads an int "FLAG" from the incoming Bundle and calls one of the outer
 * synchronized handlers. Those handlers register the client in clientCallbacks, record its binder
 * under the app class in clientBinders, and update AppActivityMgr's running state.
 * sendMessage2Client and remove4RunningAppBinders go the other way, mapping a class to its binder
 * and then to the matching registered callback. When a client process dies, RemoteCallbackListExt
 * drops that client's class mapping and marks the class as no longer running.
 */
package io.dcloud.multiprocess.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;
import io.src.dcloud.adapter.DCloudBaseService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MultiProcessService extends DCloudBaseService {
	private MultiProcessServiceImpl serviceImpl = null;
	private AppActivityMgr appActivityMgr;	
	/**
	 * Links each app class to the binder of the client that started a session for it. Lookups
	 * compare by identity against callback binders. The wrapper locks single calls only, so
	 * iterating a view still needs synchronized(clientBinders).
	 */
	private Map<Class, IBinder> clientBinders = Collections.synchronizedMap(new HashMap<Class, IBinder>());// K=app class,V=client binder
	/**
	 * Extends the raw RemoteCallbackList so that a dead client also loses its clientBinders entry
	 * and its running-class record, not just its callback registration.
	 */
	class RemoteCallbackListExt<E extends IInterface> extends RemoteCallbackList{
		@Override
		public void onCallbackDied(IInterface callback) {
			Logger.d("multi_process", "MultiProcessService.RemoteCallbackListExt.onCallbackDied()");
			super.onCallbackDied((E)callback);			
			// keySet is a live view, so iterator.remove below deletes the mapping from
			// clientBinders itself.
			Set<Class> sets = clientBinders.keySet();
			synchronized (clientBinders) {
				Iterator<Class> iterator = sets.iterator();
				Class clazz;
				while (iterator.hasNext()) {
					clazz = iterator.next();
					// Identity match between binders; break stops at the first class found, so
					// only one class is cleared for each death, even if several map to this
					// binder.
					if(callback.asBinder() == clientBinders.get(clazz)){
						iterator.remove();
						appActivityMgr.removeClass4Running(clazz);
						break;
					}
				}
			}
		}
		@Override
		public boolean unregister(IInterface callback) {
			Logger.d("multi_process", "MultiProcessService.RemoteCallbackListExt.unregister()");
			return super.unregister((E)callback);
		}
		
	}
	/**
	 * Holds the registered client callbacks; it is only searched inside begin/finishBroadcast
	 * pairs, and the synchronized handlers keep those pairs from nesting.
	 */
	private RemoteCallbackList<IMultiProcessClient> clientCallbacks = new RemoteCallbackListExt<IMultiProcessClient>();
	
	@Override
	public void onCreateImpl() {
		Logger.d("multi_process", "MultiProcessService.onCreateImpl().Process.myPid()="+android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessService.onCreateImpl()");
		super.onCreateImpl();
		// Every handler below dereferences appActivityMgr, so this must complete before any binder
		// call is served.
		appActivityMgr = AppActivityMgr.getInstance(getApplicationContext());
		appActivityMgr.setMessengerService(this);		
	}	

	@Override
	public IBinder onBindImpl(Intent intent) {
		Logger.d("multi_process", "MultiProcessService.onBindImpl().Process.myPid()="+android.os.Process.myPid());
		Logger.d("multi_process", "MultiProcessService.onBindImpl()");
		Logger.d("multi_process", "MultiProcessService.onBindImpl().packageName="+getPackageName());
		// a single binder instance is shared by all bindings
		if(serviceImpl==null){
			serviceImpl = new MultiProcessServiceImpl();
		}
		return serviceImpl;
	}	


	@Override
	public void onDestroyImpl() {
		Logger.d("multi_process", "MultiProcessService.onDestroyImpl()");
		// No death callback runs after this, as the map and the manager are dropped below.
		clientCallbacks.kill();
		clientBinders.clear();
		clientBinders = null;
		appActivityMgr.setMessengerService(null);
		appActivityMgr = null;
		serviceImpl = null;
		super.onDestroyImpl();
	}
	
	public class MultiProcessServiceImpl extends IMultiProcessServer.Stub{
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
		
	
		@Override
		public Bundle onClientSendData2Server(Bundle params, IMultiProcessClient client) throws RemoteException{
			Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server()");
			if (params==null||params.isEmpty()) {return null;}
			Bundle bundle = new Bundle();
			switch (params.getInt("FLAG")) {
			
			case 1000:
				Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_SESSION");
				startSession(params, client);
				break;
				
			case 10005:
				Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_SESSION_AND_RUN_CLASS");
				// The result replaces the prepared Bundle. startSessionAndRunClass returns
				// checkBeforeBindServiceMessage's value, which is null, so the client gets null
				// for this flag.
				bundle = startSessionAndRunClass(params, client);								
				break;
				
			case 1008:
				Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_APP_BY_MAIN");
				startAppByMain(params);
				break;
			case 1003:
				Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_STOP_RUN_CLASS");
				stopRunClass(params);
				break;
			case 1004:
				Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_STOP_RUN_CLASS_BY_APP");
				stopRunClassByApp(params);
				break;
			case 1007:
				Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_GET_AVAILABLE_CLASS");
				// May be null when the manager has no class for the appid; the null is still put
				// under "APP_CLASS" with FLAG 1007.
				Class clazz = getAvailableClass(params);
				bundle.putInt("FLAG", 1007);
				bundle.putSerializable("APP_CLASS", clazz);
				break;
			case 1006:
				Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_END_SESSION_AND_STOP_RUN_CLASS");
				endSessionAndStopClass(params, client);
				break;
			case 1001:
				Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_END_SESSION");
				endSession(params, client);
				break;
			case 1010:
				Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_MOVE_CLASS_2_STACK_TOP");
				moveClass2StackTop(params);
				break;
			case 10002:
				Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_RUN_CLASS");
				runClass(params);
				break;
			case 1012:
				Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_GET_SDK_SHORT_CUT_ACTIVITY_NAME");
				bundle.putString("activityNameSDK", ShortCutUtil.activityNameSDK);
				break;
			case 1014:
			    Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_CLOSESTREAMAPPMAINACTIVITY");
			    // Reflective call with one boolean parameter type, passed false.
			    PlatformUtil.invokeMethod("io.dcloud.appstream.StreamAppMainActivity", "closeSplashPage", null, new Class[]{boolean.class}, new Object[]{false});
				break;
			}
			return bundle;
		}
		
	}
	
	private Bundle checkBeforeBindServiceMessage(Class clazz){
		Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.checkBeforeBindServiceMessage()");
		return null;
	}
	
	/**
	 * All handlers are synchronized on the service instance, so calls arriving on different binder
	 * threads run one at a time. The mapping is stored even when APP_CLASS is absent, in which
	 * case the key is null.
	 */
	public synchronized Bundle startSessionAndRunClass(Bundle params, IMultiProcessClient client) {
		Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.startSessionAndRunClass()");
		if (params==null||params.isEmpty()) {return null;}
		Class clazz = (Class) params.getSerializable("APP_CLASS");
		String [] appIDs = params.getStringArray("APP_IDS");
		if (client!=null) {
			// The binder is recorded before registration so that a later death callback can match
			// it back to this class.
			clientBinders.put(clazz, client.asBinder());
			clientCallbacks.register(client);
		}
		// Marks the class as running for every app id in the array, which may be null if "APP_IDS"
		// is absent.
		appActivityMgr.addClass2Running(appIDs, clazz);
		return checkBeforeBindServiceMessage(clazz);
	}
	/**
	 * Records the client only; unlike startSessionAndRunClass it does not mark any class as
	 * running.
	 */
	public synchronized void startSession(Bundle params, IMultiProcessClient client) {
		Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.startSession()");
		if (params==null||params.isEmpty()) {return ;}
		Class clazz = (Class) params.getSerializable("APP_CLASS");
		if (clazz!=null&&client!=null) {
			clientBinders.put(clazz, client.asBinder());
			clientCallbacks.register(client);
		}
	}
	/**
	 * Returns 0 on every path; the intent is passed to the manager even if "intent" is missing.
	 */
	public synchronized int startAppByMain(Bundle params) {
		Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.startAppByMain()");
		if (params==null||params.isEmpty()) {return 0;}
		Intent intent = params.getParcelable("intent");
		appActivityMgr.startAppByMain(intent);
		return 0;
	}
	
	public synchronized void stopRunClass(Bundle params) {
		Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.stopRunClass()");
		if (params==null||params.isEmpty()) {return ;}
		Class clazz = (Class) params.getSerializable("APP_CLASS");
		appActivityMgr.removeClass4Running(clazz);
		
	}
	public synchronized void stopRunClassByApp(Bundle params) {
		Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.stopRunClassByApp()");
		if (params==null||params.isEmpty()) {return ;}
		String appid = params.getString("appid");
		appActivityMgr.removeClass4RunningByApp(appid);
	}
	public synchronized Class getAvailableClass(Bundle params) {
		Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.getAvailableClass()");
		if (params==null||params.isEmpty()) {return null;}
		String appid = params.getString("appid");
		return appActivityMgr.getAvailableClass(appid);
	}
	/**
	 * Unregisters the callback and stops the class, but unlike endSession it leaves the
	 * clientBinders entry in place.
	 */
	public synchronized void endSessionAndStopClass(Bundle params, IMultiProcessClient client) {
		Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.endSessionAndStopClass()");
		if (params==null||params.isEmpty()) {return ;}
		Class clazz = (Class) params.getSerializable("APP_CLASS");
		if (client!=null) {
			clientCallbacks.unregister(client);
		}
		appActivityMgr.removeClass4Running(clazz);
	}
	/**
	 * Removes the mapping, the callback and the running state, in that order. The last step runs
	 * even when APP_CLASS is absent.
	 */
	public synchronized void endSession(Bundle params, IMultiProcessClient client) {
		Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.endSession()");
		if (params==null||params.isEmpty()) {return ;}
		Class clazz = (Class) params.getSerializable("APP_CLASS");
		if (clazz!=null) {
			clientBinders.remove(clazz);
		}
		if (client!=null) {
			clientCallbacks.unregister(client);
		}
		appActivityMgr.removeClass4Running(clazz);
	}
	public synchronized void moveClass2StackTop(Bundle params) {
		Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.moveClass2StackTop()");
		if (params==null||params.isEmpty()) {return;}
		String appid = params.getString("appid");
		appActivityMgr.getClass4RunningAppActivities(appid);
	}
	public synchronized void runClass(Bundle params) {
		Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.runClass()");
		if (params==null||params.isEmpty()) {return ;}
		Class clazz = (Class) params.getSerializable("APP_CLASS");
		String appid = params.getString("appid");
		// A single appid is wrapped in a one-element array to reuse the multi-app
		// addClass2Running.
		appActivityMgr.addClass2Running(new String[]{appid}, clazz);
	}
	
	/**
	 * Drops the class mapping, then finds the registered callback with the same binder and
	 * unregisters it. Nothing happens if the class had no mapping.
	 */
	public synchronized void remove4RunningAppBinders(Class clazz) {
		Logger.d("multi_process", "MultiProcessService.remove4RunningAppBinders()");
		IBinder binder = clientBinders.remove(clazz);
		if (binder!=null) {
			// beginBroadcast must always be closed by finishBroadcast before another broadcast
			// starts, since nested broadcasts throw; being synchronized keeps this method and
			// sendMessage2Client from overlapping.
			int N = this.clientCallbacks.beginBroadcast();
			IMultiProcessClient client = null;
			for (int i = 0; i < N ; i++) {
				IMultiProcessClient item = this.clientCallbacks.getBroadcastItem(i);
				if(binder==item.asBinder()){
					client = item;
					break;
				}
			}
			this.clientCallbacks.finishBroadcast();
			if (client!=null) {
				// Unregistering happens after the broadcast is finished, so the snapshot being
				// walked is no longer in use.
				this.clientCallbacks.unregister(client);
			}
		}
	}
	
	/**
	 * Returns the client's int result, or 0 in each failing case. For example, if the class has no
	 * mapping, binder is null, no item's asBinder() equals it, client stays null, and 0 is
	 * returned.
	 */
	public synchronized int sendMessage2Client(Class clazz, Bundle params) {

		Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--1");
		IBinder binder = clientBinders.get(clazz);
		
		int N = this.clientCallbacks.beginBroadcast();

		IMultiProcessClient client = null;
		for (int i = 0; i < N ; i++) {
			IMultiProcessClient item = this.clientCallbacks.getBroadcastItem(i);
			if(binder==item.asBinder()){
				client = item;
				break;
			}
		}
		this.clientCallbacks.finishBroadcast();
		Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--2");


		if (client!=null) {
			Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--3");
			// A binder that died since the snapshot is skipped instead of being called, which also
			// yields 0.
			if (client.asBinder().isBinderAlive()) {
				Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--4");
				try {
					Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--5");
					return client.onServerSendData2Client(params);
				} catch (Exception e) {
					Logger.d("multi_process", "MultiProcessService.sendMessage2Client().e="+e.getMessage());
					e.printStackTrace();
				}
			}
		}
		Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--6");
		return 0;
	}
}
