package io.src.dcloud.adapter;

import android.app.Activity;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.DownloadService;

public class DCloudAdapterUtil {

	/** What the runtime asks of the activity hosting an app. */
	public interface IActivityHandler {
		boolean isStreamAppMode();
	}

	public static Class<?> getDownloadServiceClass() {
		return DownloadService.class;
	}

	/** The activity itself when it answers, else by whether this program runs as a stream app. */
	public static IActivityHandler getIActivityHandler(final Activity activity) {
		if (activity instanceof IActivityHandler) {
			return (IActivityHandler) activity;
		}
		return new IActivityHandler() {
			@Override
			public boolean isStreamAppMode() {
				return BaseInfo.isStreamApp(activity);
			}
		};
	}
}
