package io.dcloud.feature.oauth;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;

/**
 * One sign-in provider of the OAuth feature. Each call gets the JS arguments as sent:
 * [serviceId, callbackId, options...], and answers through the callback id.
 */
public abstract class BaseOAuthService {
	public abstract void login(IWebview pWebview, JSONArray array);

	public abstract void logout(IWebview pWebview, JSONArray array);

	public abstract void authorize(IWebview pWebview, JSONArray array);

	public abstract void getUserInfo(IWebview pWebview, JSONArray array);

	public abstract void addPhoneNumber(IWebview pWebview, JSONArray array);
}
