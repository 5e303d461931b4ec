package io.dcloud.streamdownload;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.MessageHandler;

/**
 * Carries what ShortcutIconListener needs to create the shortcut once the icon has loaded.
 */
class ShortcutIconMessage implements MessageHandler.IMessages {

    final AppStreamTaskManager manager;

    final String imageUrl;
    final String appId;
    final String appName;

    ShortcutIconMessage(AppStreamTaskManager holder, String url, String id, String name) {
        manager = holder;
        imageUrl = url;
        appId = id;
        appName = name;
    }


    @Override
    public void execute(Object pArgs) {
        ImageLoader.getInstance().loadImage(imageUrl, new ShortcutIconListener(this));
    }

}
