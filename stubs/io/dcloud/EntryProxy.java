// Stand-in for the web-app runtime's entry point: the one core the app windows and managers share.
package io.dcloud;

import io.dcloud.common.core.Core;

public class EntryProxy {
	private static EntryProxy sInstance;
	private final Core mCore = new Core();

	/** The shared instance (the name is the runtime's). */
	public static synchronized EntryProxy getInstnace() {
		if (sInstance == null) {
			sInstance = new EntryProxy();
		}
		return sInstance;
	}

	public Core getCoreHandler() {
		return mCore;
	}
}
