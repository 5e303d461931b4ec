// Stand-in for the web-app runtime's smart update interface and the parsed answer of an update check.
package io.dcloud.common.DHInterface;

import org.json.JSONException;
import org.json.JSONObject;

public interface ISmartUpdate {

	void checkUpdate();

	void update(SmartUpdateCallbackParams callbackParams);

	void reload();

	/** The update check's answer: a JSON object whose keys are these field names. */
	class SmartUpdateCallbackParams {
		public boolean needUpdate;
		public int mode;
		public String url;
		/** 0: a full package (wgt), 1: a difference package (wgtu). */
		public int type;
		public String splash_url;
		public String wap2app_url;
		public JSONObject sitemap;
		public String icon_url;
		public String oldVersion;
		public String updateVersion;

		public SmartUpdateCallbackParams(String json) {
			try {
				JSONObject o = new JSONObject(json);
				needUpdate = o.optBoolean("needUpdate");
				mode = o.optInt("mode");
				url = o.optString("url", null);
				type = "wgtu".equals(o.optString("type")) ? 1 : 0;
				splash_url = o.optString("splash_url", null);
				wap2app_url = o.optString("wap2app_url", null);
				sitemap = o.optJSONObject("sitemap");
				icon_url = o.optString("icon_url", null);
				oldVersion = o.optString("oldVersion", null);
				updateVersion = o.optString("updateVersion", null);
			} catch (JSONException e) {
				// not an answer: nothing to update
			}
		}
	}
}
