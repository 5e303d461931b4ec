/*
 * Receives ImageLoader callbacks for a shortcut icon. A failed load is repeated on the alternate
 * host with this same listener for as long as StringConst accepts a host change. A completed load
 * creates the desktop shortcut through the message's scheduler, or through its manager when there
 * is no scheduler, and only when the BaseInfo helper check passes for that context.
 */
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

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String url, View view, FailReason failReason) {
        if (StringConst.canChangeHost(url)) {
            url = StringConst.changeHost(url);
            ImageLoader.getInstance().loadImage(url, this);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A message built for a scheduler is handled here and returns, so the manager branch runs
        // only for messages built by AppStreamTaskManager.
        if (message.scheduler != null) {
            if (BaseInfo.isForQihooHelper(message.scheduler.context)) {
                AppDownloadScheduler scheduler = message.scheduler;
                Context context = scheduler.context;
                scheduler
                        .createShortcutIfAbsent(
                                context,
                                message.appId,
                                message.appName,
                                loadedImage,
                                "io.dcloud.appstream.StreamAppListFakeActivity",
                                "", null);
            }
            return;
        }
        if (BaseInfo.isForQihooHelper(message.manager.context)) {
            message.manager.createShortcut(message.manager.context, message.appId, message.appName, loadedImage,
                    "io.dcloud.appstream.StreamAppListFakeActivity", "", null);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

}
