// Stand-in for a web page of the runtime: keeps the scripts it is asked to run (JSUtil's callbacks among them), in order.
package io.dcloud.common.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaFrameView;

public class WebPage implements IWebview {
	public final String url;
	/** Scripts run in this page, in order; JSUtil's callbacks are among them. */
	public final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
	/** The frame (window) showing this page. */
	public final Frame frame;
	private final IApp mApp;

	public WebPage(IApp app, String url) {
		mApp = app;
		this.url = url;
		frame = new Frame(this);
	}

	@Override
	public Activity getActivity() {
		return mApp.getActivity();
	}

	@Override
	public IApp obtainApp() {
		return mApp;
	}

	@Override
	public IFrameView obtainFrameView() {
		return frame;
	}

	@Override
	public void executeScript(String script) {
		scripts.add(script);
	}

	public static class Frame extends AdaFrameView implements IFrameView {
		Frame(WebPage page) {
			super(page);
		}

		@Override
		public IApp obtainApp() {
			return mWebview.obtainApp();
		}
	}
}
