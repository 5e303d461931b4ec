package io.dcloud.appstream;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Hands a downloaded base-update answer ({"appid":..,"version":<int>}, the "BaseUpdata" file
 * AppStreamServiceOperator reads) to the start activity's streamBaseNeedUpdate.
 */
public class StreamApp_Updataer {

	public void handleUpdateResponse(String response, Activity activity) {
		try {
			JSONObject json = new JSONObject(response);
			if (activity instanceof StreamAppMainActivity && json.has("version")) {
				((StreamAppMainActivity) activity).streamBaseNeedUpdate(json.optString("appid"), json.getInt("version"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
