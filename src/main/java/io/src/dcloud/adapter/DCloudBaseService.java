package io.src.dcloud.adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the program's services: the lifecycle calls reach the *Impl methods.
 */
public abstract class DCloudBaseService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		onCreateImpl();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return onBindImpl(intent);
	}

	@Override
	public void onDestroy() {
		onDestroyImpl();
		super.onDestroy();
	}

	public void onCreateImpl() {
	}

	public abstract IBinder onBindImpl(Intent intent);

	public void onDestroyImpl() {
	}
}
