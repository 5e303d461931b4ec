// Stand-in for the web-app runtime's web page: where scripts run.
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IWebview {
	Activity getActivity();

	IApp obtainApp();

	IFrameView obtainFrameView();

	/** Runs a script in the page (JSUtil's callbacks come this way too). */
	void executeScript(String script);
}
