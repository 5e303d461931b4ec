// Stand-in for a sign-in provider (none is rebuilt): signs the user in locally with a fresh token
// and answers each OAuth call through the same JS callbacks a real provider uses.
package io.dcloud.feature.oauth.standin;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.StringUtil;
import io.dcloud.feature.oauth.BaseOAuthService;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one random openid per instance. Login stores a new random token, logout clears it, and
 * getUserInfo fails until login has run. Each answer goes to the callback id at index 1 of the
 * arguments.
 */
public class StandInOAuthService extends BaseOAuthService {
	private final String openid = UUID.randomUUID().toString();
	private JSONObject authResult;

	@Override
	public void login(IWebview pWebview, JSONArray array) {
		try {
			authResult = new JSONObject().put("access_token", UUID.randomUUID().toString()).put("openid", openid);
			answer(pWebview, array, new JSONObject().put("authResult", authResult).put("userInfo", userInfo()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void logout(IWebview pWebview, JSONArray array) {
		authResult = null;
		answer(pWebview, array, new JSONObject());
	}

	@Override
	public void authorize(IWebview pWebview, JSONArray array) {
		try {
			answer(pWebview, array, new JSONObject().put("code", UUID.randomUUID().toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getUserInfo(IWebview pWebview, JSONArray array) {
		if (authResult == null) {
			fail(pWebview, array, "未登录");
			return;
		}
		try {
			answer(pWebview, array, new JSONObject().put("userInfo", userInfo()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addPhoneNumber(IWebview pWebview, JSONArray array) {
		fail(pWebview, array, "不支持绑定手机号");
	}

	private JSONObject userInfo() throws JSONException {
		return new JSONObject().put("openid", openid).put("nickname", "本地用户");
	}

	private void answer(IWebview pWebview, JSONArray array, JSONObject result) {
		JSUtil.execCallback(pWebview, array.optString(1), result.toString(), JSUtil.OK, false);
	}

	private void fail(IWebview pWebview, JSONArray array, String message) {
		String errorMsg = StringUtil.format("{code:%d,message:'%s'}", -1, message);
		JSUtil.execCallback(pWebview, array.optString(1), errorMsg, JSUtil.ERROR, false);
	}
}
