package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.adapter.util.PermissionUtil;

/**
 * Base of the stream-app activities: {@link #that} is the activity itself (set at construction,
 * so it can be used before onCreate), onNewIntent is handed to the overridable onNewIntentImpl,
 * and permission results go back to PermissionUtil.
 */
public class BaseSysEventDispatchActivity extends Activity {

	public Activity that = this;

	private boolean created;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Subclasses reach this from more than one place in their start path: the base runs once.
		if (created) {
			return;
		}
		created = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onNewIntentImpl(intent);
	}

	public void onNewIntentImpl(Intent intent) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
}
