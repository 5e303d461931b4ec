// Stand-in for the outside framework's JSUtil: hands callback results to the page as a script on the IWebview.
package io.dcloud.common.util;

import org.json.JSONArray;
import org.json.JSONObject;

import io.dcloud.common.DHInterface.IWebview;

public class JSUtil {
	public static final int OK = 1;
	public static final int ERROR = 2;

	/** Runs callback(callbackId, status, payload, keepCallback) in the page; payload is JS source. */
	private static void callback(IWebview webview, String callbackId, String payload, int status, boolean keepCallback) {
		if (webview == null) {
			return;
		}
		webview.executeScript("window.__callback && window.__callback(" + JSONObject.quote(callbackId) + "," + status + ","
				+ payload + "," + keepCallback + ");");
	}

	public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
		callback(webview, callbackId, JSONObject.quote(message), status, keepCallback);
	}

	public static void execCallback(IWebview webview, String callbackId, JSONArray message, int status, boolean keepCallback) {
		callback(webview, callbackId, String.valueOf(message), status, keepCallback);
	}

	public static void excCallbackSuccess(IWebview webview, String callbackId, String message) {
		execCallback(webview, callbackId, message, OK, false);
	}

	/** isJson: message is JSON text and goes in as an object, else as a string. */
	public static void excCallbackError(IWebview webview, String callbackId, String message, boolean isJson) {
		callback(webview, callbackId, isJson ? message : JSONObject.quote(message), ERROR, false);
	}
}
