package io.dcloud.feature.nativeObj.richtext.span;

import android.view.View;

import io.dcloud.common.DHInterface.IWebview;

/**
 * A rich-text span that reacts to a tap: the view that shows the text finds it under the touch
 * and calls onClick with the webview whose script the span runs.
 */
public interface ClickableHref {
	void onClick(View widget, IWebview pWebview);

	boolean hasScript();

	String getUrl();
}
