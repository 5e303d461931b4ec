// Stand-in for the web-app runtime's core: takes the managers' events, records them in order, and closes an app's window on WindowMgr 20.
package io.dcloud.common.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;

public class Core extends AbsMgr {
	/** Window events: 12 update the current page, 13 update all pages, 14 update a page, 20 close the app, 49 sitemap ready. */
	public static final int WINDOW_CLOSE = 20;

	/** Every event received, as "<manager> <event> <arguments>". */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, IApp> running = new ConcurrentHashMap<String, IApp>();

	public Object dispatchEvent(IMgr.MgrType pType, int pEvent, Object pArgs) {
		return processEvent(pType, pEvent, pArgs);
	}

	@Override
	public Object processEvent(IMgr.MgrType pType, int pEvent, Object pArgs) {
		events.add(pType + " " + pEvent + " " + describe(pArgs));
		if (pType == IMgr.MgrType.WindowMgr && pEvent == WINDOW_CLOSE) {
			IApp app = pArgs instanceof IApp ? (IApp) pArgs : pArgs instanceof String ? running.get(pArgs) : null;
			if (app != null) {
				app.getActivity().finish();
			}
		}
		return null;
	}

	/** An app's window opened (app not null) or closed (app null). */
	public void setRunning(String appid, IApp app) {
		if (app != null) {
			running.put(appid, app);
		} else {
			running.remove(appid);
		}
	}

	private static String describe(Object o) {
		if (o instanceof IApp) {
			return ((IApp) o).obtainAppId();
		}
		return o instanceof Object[] ? Arrays.toString((Object[]) o) : String.valueOf(o);
	}
}
