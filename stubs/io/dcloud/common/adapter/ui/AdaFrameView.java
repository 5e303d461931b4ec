// Stand-in for the outside framework's AdaFrameView: a frame of the runtime showing one web view.
package io.dcloud.common.adapter.ui;

import io.dcloud.common.DHInterface.IWebview;

public class AdaFrameView extends AdaContainerFrameItem {
	protected IWebview mWebview;

	public AdaFrameView(IWebview webview) {
		mWebview = webview;
	}

	public IWebview obtainWebView() {
		return mWebview;
	}
}
