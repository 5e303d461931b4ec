package io.dcloud.streamdownload;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.MessageHandler;

class ShortcutIconMessage implements MessageHandler.IMessages {
	final AppDownloadScheduler scheduler;
	final String iconUrl;
	final String appid;
	final String appName;

	ShortcutIconMessage(AppDownloadScheduler scheduler, String iconUrl,
			String appid, String appName) {
		this.scheduler = scheduler;
		this.iconUrl = iconUrl;
		this.appid = appid;
		this.appName = appName;
	}

	@Override
	public void execute(Object arg) {
		ImageLoader.getInstance().loadImage(iconUrl, new ShortcutIconListener(this));
	}
}
