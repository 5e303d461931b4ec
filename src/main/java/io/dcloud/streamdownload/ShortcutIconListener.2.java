package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;

class ShortcutIconListener implements ImageLoadingListener {
	final ShortcutIconMessage message;

	ShortcutIconListener(ShortcutIconMessage message) {
		this.message = message;
	}

	public void onLoadingCancelled(String imageUri, View view) {

	}

	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (BaseInfo.isForQihooHelper(message.scheduler.context)) {
			AppDownloadScheduler scheduler = message.scheduler;
			Context context = scheduler.context;
			scheduler
					.createShortcutIfAbsent(
							context,
							message.appid,
							message.appName,
							loadedImage,
							"io.dcloud.appstream.StreamAppListFakeActivity",
							"", null);
		}
	}

	public void onLoadingFailed(String imageUri, View view,
			FailReason failReason) {
		if (StringConst.canChangeHost(imageUri)) {
			String changHost = StringConst.changeHost(imageUri);
			ImageLoader.getInstance().loadImage(changHost, this);
		}
	}

	public void onLoadingStarted(String imageUri, View view) {

	}
}
