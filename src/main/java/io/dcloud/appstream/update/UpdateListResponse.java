package io.dcloud.appstream.update;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answer of the update-list request (check/update/list/v2):
 * {"status":{"code":0,"template_url":".."},"apps":[{"appid","status","url","type","sitemap"}]}.
 * An app status 0 means a newer package is served at its url; type "wgt" is a whole package,
 * "wgtu" an incremental one.
 */
public class UpdateListResponse {
	private UpdateStatus status;
	private ArrayList<UpdateAppEntry> apps = new ArrayList<UpdateAppEntry>();

	/**
	 * Returns null when the text is not a JSON object.
	 */
	public static UpdateListResponse parse(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			UpdateListResponse response = new UpdateListResponse();
			JSONObject st = jo.optJSONObject("status");
			if (st != null) {
				response.status = new UpdateStatus();
				response.status.code = st.optInt("code", -1);
				response.status.templateUrl = st.optString("template_url", null);
			}
			JSONArray array = jo.optJSONArray("apps");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject app = array.optJSONObject(i);
				if (app == null) {
					continue;
				}
				UpdateAppEntry entry = new UpdateAppEntry();
				entry.appId = app.optString("appid", null);
				entry.status = app.optInt("status", -1);
				entry.downloadUrl = app.optString("url", null);
				entry.packageType = app.optString("type", null);
				// the sitemap is kept as text: it is written to the sitemap file as it is
				Object sitemap = app.opt("sitemap");
				entry.siteMap = sitemap == null || sitemap == JSONObject.NULL ? null : sitemap.toString();
				response.apps.add(entry);
			}
			return response;
		} catch (Exception e) {
			return null;
		}
	}

	public UpdateStatus getStatus() {
		return status;
	}

	public ArrayList<UpdateAppEntry> getApps() {
		return apps;
	}

	public static class UpdateStatus {
		private int code;
		private String templateUrl;

		public int getCode() {
			return code;
		}

		public String getTemplateUrl() {
			return templateUrl;
		}
	}

	public static class UpdateAppEntry {
		private String appId;
		private int status;
		private String downloadUrl;
		private String packageType;
		private String siteMap;

		public String getAppId() {
			return appId;
		}

		public int getStatus() {
			return status;
		}

		public String getDownloadUrl() {
			return downloadUrl;
		}

		public String getPackageType() {
			return packageType;
		}

		public String getSiteMap() {
			return siteMap;
		}
	}
}
