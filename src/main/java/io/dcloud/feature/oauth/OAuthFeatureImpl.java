/*
 * Exposes OAuth calls to scripts. Every action except getServices reads a service id from array
 * index 0, looks up the matching loaded module and hands it the whole argument array. When no
 * module matches, it sends an error to the callback id at index 1. getServices loads the modules
 * first and returns their list to the callback id at index 0.
 */
package io.dcloud.feature.oauth;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.StringUtil;

import org.json.JSONArray;

public class OAuthFeatureImpl extends StandardFeature {

	public void addPhoneNumber(IWebview pWebview, JSONArray array) throws Exception {
		// A module found under this id must be a BaseOAuthService or the cast throws; the service
		// receives the full array, including the id and the callback.
		BaseOAuthService bm = (BaseOAuthService) getBaseModuleById(array.getString(0));
		if (bm != null) {
			bm.addPhoneNumber(pWebview, array);
		} else {
			// Error code 19 is shared with authorize and login, while getUserInfo uses 21 and
			// logout uses 20, all with the same message text.
			String errorMsg = StringUtil.format("{code:%d,message:'%s'}", 19, "获取授权登录认证服务操作失败");
			JSUtil.execCallback(pWebview, array.getString(1), errorMsg, JSUtil.ERROR, false);
		}
	}

	public void authorize(IWebview pWebview, JSONArray array) throws Exception {
		BaseOAuthService bm = (BaseOAuthService) getBaseModuleById(array.getString(0));
		if (bm != null) {
			bm.authorize(pWebview, array);
		} else {
			String errorMsg = StringUtil.format("{code:%d,message:'%s'}", 19, "获取授权登录认证服务操作失败");
			JSUtil.execCallback(pWebview, array.getString(1), errorMsg, JSUtil.ERROR, false);
		}
	}

	public void getServices(IWebview pWebview, JSONArray array) throws Exception {
		// Modules are loaded here so the list is filled before toModuleJSONArray serializes it.
		loadModules();
		JSUtil.execCallback(pWebview, array.getString(0), toModuleJSONArray(), JSUtil.OK, false);
	}

	public void getUserInfo(IWebview pWebview, JSONArray array) throws Exception {
		BaseOAuthService bm = (BaseOAuthService) getBaseModuleById(array.getString(0));
		if (bm != null) {
			bm.getUserInfo(pWebview, array);
		} else {
			String errorMsg = StringUtil.format("{code:%d,message:'%s'}", 21, "获取授权登录认证服务操作失败");
			JSUtil.execCallback(pWebview, array.getString(1), errorMsg, JSUtil.ERROR, false);
		}

	}

	public void login(IWebview pWebview, JSONArray array) throws Exception {
		BaseOAuthService bm = (BaseOAuthService) getBaseModuleById(array.getString(0));
		if (bm != null) {
			bm.login(pWebview, array);
		} else {
			String errorMsg = StringUtil.format("{code:%d,message:'%s'}", 19, "获取授权登录认证服务操作失败");
			JSUtil.execCallback(pWebview, array.getString(1), errorMsg, JSUtil.ERROR, false);
		}
	}

	public void logout(IWebview pWebview, JSONArray array) throws Exception {
		BaseOAuthService bm = (BaseOAuthService) getBaseModuleById(array.getString(0));
		if (bm != null) {
			bm.logout(pWebview, array);
		} else {
			String errorMsg = StringUtil.format("{code:%d,message:'%s'}", 20, "获取授权登录认证服务操作失败");
			JSUtil.execCallback(pWebview, array.getString(1), errorMsg, JSUtil.ERROR, false);
		}
	}
}
