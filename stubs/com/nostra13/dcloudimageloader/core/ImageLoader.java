// Stand-in for the outside framework's image loader: hands on to Universal Image Loader.
package com.nostra13.dcloudimageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.ImageLoaderUtil;

public class ImageLoader {
	private static final ImageLoader sInstance = new ImageLoader();

	/** The loader, set up with the app's context if no one did it yet. */
	public static ImageLoader getInstance() {
		Context context = DeviceInfo.sApplicationContext;
		if (!uil().isInited() && context != null) {
			ImageLoaderUtil.initImageLoader(context);
		}
		return sInstance;
	}

	private static com.nostra13.universalimageloader.core.ImageLoader uil() {
		return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	}

	public Bitmap loadImageSync(String uri) {
		return uil().loadImageSync(uri);
	}

	/** Loads in the background; the listener hears back on the main thread. */
	public void loadImage(String uri, final ImageLoadingListener listener) {
		uil().loadImage(uri, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				listener.onLoadingStarted(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				listener.onLoadingFailed(imageUri, view, new FailReason(failReason));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				listener.onLoadingComplete(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				listener.onLoadingCancelled(imageUri, view);
			}
		});
	}

	/** The disk cache: get(uri) is the file the image is (or would be) kept in. */
	public DiskCache getDiscCache() {
		return uil().getDiskCache();
	}

	public MemoryCache getMemoryCache() {
		return uil().getMemoryCache();
	}

	public void clearMemoryCache() {
		uil().clearMemoryCache();
	}
}
