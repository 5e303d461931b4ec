package io.dcloud.streamdownload;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.MessageHandler;

/**
 * Carries what ShortcutIconListener needs to create the shortcut once the icon has loaded:
 * for an AppStreamTaskManager (manager) or for an AppDownloadScheduler (scheduler).
 */
class ShortcutIconMessage implements MessageHandler.IMessages {

    final AppStreamTaskManager manager;
    final AppDownloadScheduler scheduler;

    final String imageUrl;
    final String appId;
    final String appName;

    ShortcutIconMessage(AppStreamTaskManager holder, String url, String id, String name) {
        manager = holder;
        scheduler = null;
        imageUrl = url;
        appId = id;
        appName = name;
    }

    ShortcutIconMessage(AppDownloadScheduler scheduler, String iconUrl,
            String appid, String appName) {
        this.manager = null;
        this.scheduler = scheduler;
        this.appName = appName;
        this.imageUrl = iconUrl;
        this.appId = appid;
    }

    @Override
    public void execute(Object pArgs) {
        ImageLoader.getInstance().loadImage(imageUrl, new ShortcutIconListener(this));
    }

}
