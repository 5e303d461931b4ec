// Stand-in for the web-app runtime's frame (window) of a web page.
package io.dcloud.common.DHInterface;

public interface IFrameView {
	IApp obtainApp();
}
