// Stand-in for the web-app runtime's root view of an app.
package io.dcloud.common.DHInterface;

import android.view.View;

public interface IWebAppRootView {
	/** True once the app's splash is closed. */
	boolean didCloseSplash();

	/** The view that shows the app. */
	View obtainMainView();
}
