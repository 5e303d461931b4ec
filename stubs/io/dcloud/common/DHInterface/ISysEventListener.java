// Stand-in for the web-app runtime's system event listener.
package io.dcloud.common.DHInterface;

public interface ISysEventListener {

	enum SysEventType {
		/** The app's downloaded sources were unzipped. */
		onWebAppSrcUpZip
	}
}
