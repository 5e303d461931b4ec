// Stand-in for the runtime's base of a JS feature: the services ("modules") of a feature come from
// the small table MODULES below, built by reflection when loaded.
package io.dcloud.common.DHInterface;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardFeature {
	/** Configured services: feature class, service id, service class, description. */
	static final String[][] MODULES = {
			{"io.dcloud.feature.oauth.OAuthFeatureImpl", "standin", "io.dcloud.feature.oauth.standin.StandInOAuthService", "本地登录服务"},
	};
	private final Map<String, Object> modules = new LinkedHashMap<String, Object>();
	private final Map<String, String> descriptions = new LinkedHashMap<String, String>();

	/** Builds each configured service of this feature not built yet; a class that fails to load is skipped. */
	public void loadModules() {
		for (String[] m : MODULES) {
			if (!m[0].equals(getClass().getName()) || modules.containsKey(m[1])) {
				continue;
			}
			try {
				modules.put(m[1], Class.forName(m[2]).newInstance());
				descriptions.put(m[1], m[3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The service with this id, or null when none is configured. */
	public Object getBaseModuleById(String id) {
		loadModules();
		return modules.get(id);
	}

	/** [{"id":..., "description":...}] for each loaded service. */
	public JSONArray toModuleJSONArray() {
		JSONArray array = new JSONArray();
		try {
			for (String id : modules.keySet()) {
				array.put(new JSONObject().put("id", id).put("description", descriptions.get(id)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
}
