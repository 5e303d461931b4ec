// Stand-in for the web-app runtime's root view of an app: its open pages (one frame each, the last on top) and a text view showing the app id and the page on top.
package io.dcloud.common.core.ui;

import android.view.View;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;
import io.dcloud.common.core.WebPage;

public class DHAppRootView extends AdaContainerFrameItem implements IWebAppRootView {
	private final IApp mApp;
	private final TextView mMainView;
	private boolean mSplash;

	public DHAppRootView(IApp app) {
		mApp = app;
		mMainView = new TextView(app.getActivity());
	}

	/** Opens the app at its first page; pages open before are closed. */
	public void start(String url) {
		mChildArrayList.clear();
		load(url);
	}

	/** Opens a page on top of the others. */
	public void load(String url) {
		mChildArrayList.add(new WebPage(mApp, url).frame);
		show();
	}

	/** Closes the page on top; false when only the first page is open. */
	public boolean back() {
		if (mChildArrayList.size() <= 1) {
			return false;
		}
		mChildArrayList.remove(mChildArrayList.size() - 1);
		show();
		return true;
	}

	/** True while the page on top is the one the app started with (read by reflection). */
	public boolean currentWebViewIsLaunch() {
		return mChildArrayList.size() == 1;
	}

	public void showSplash() {
		mSplash = true;
		show();
	}

	public void closeSplash() {
		mSplash = false;
		show();
	}

	@Override
	public boolean didCloseSplash() {
		return !mSplash;
	}

	@Override
	public View obtainMainView() {
		return mMainView;
	}

	private void show() {
		if (!mChildArrayList.isEmpty()) {
			WebPage top = (WebPage) mChildArrayList.get(mChildArrayList.size() - 1).obtainWebView();
			mMainView.setText(mApp.obtainAppId() + "\n" + top.url + (mSplash ? "\n(splash)" : ""));
		}
	}
}
