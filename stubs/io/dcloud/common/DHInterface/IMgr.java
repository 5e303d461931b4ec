// Stand-in for the web-app runtime's manager interface: managers take events by type and number.
package io.dcloud.common.DHInterface;

public interface IMgr {

	enum MgrType {
		WindowMgr, AppMgr, FeatureMgr
	}

	/** Handles event pEvent of manager pType with its arguments; returns the event's result, if any. */
	Object processEvent(MgrType pType, int pEvent, Object pArgs);
}
