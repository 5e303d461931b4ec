// Stand-in for the outside framework's ImageLoaderUtil: sets up Universal Image Loader once.
package io.dcloud.common.util;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class ImageLoaderUtil {
	/** Memory and disk caching (the disk cache in the app's cache folder) for every load. */
	public static synchronized void initImageLoader(Context context) {
		if (ImageLoader.getInstance().isInited()) {
			return;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.diskCache(new UnlimitedDiskCache(new File(context.getCacheDir(), "images")))
				.defaultDisplayImageOptions(options).build());
	}

	/** The same loader: there is one configuration. */
	public static void initImageLoaderL(Context context) {
		initImageLoader(context);
	}
}
