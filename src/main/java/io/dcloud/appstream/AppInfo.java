/*
 * Holds the stored metadata of one installed web app and converts it to and from a JSONObject.
 * parseFromJson fills an instance from a JSON string under a caller-supplied id, and toJson builds
 * the object form. The two methods do not use identical keys, so a round trip keeps only the
 * fields both of them handle.
 */
package io.dcloud.appstream;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo implements Serializable {
    public String appId;
    public int installState;
    public long installTime;
    public long lastVisitTime;
    public String lastRunDate;
    public String localVersion;
    public String name;
    public String sortIndex;
    public long runtimes;
    public long size;
    public String summary;
    public boolean storeUp;
    public String url;
    public String version;
    public int iconv = 0;

    /**
     * Returns null when the string is not valid JSON. Missing keys fall back to the optX defaults,
     * such as an empty string or 0, and iconv explicitly defaults to 0. The fields url,
     * installState and lastVisitTime are never read here.
     */
    public static AppInfo parseFromJson(String appid, String json) {
        AppInfo info = null;
        try {
            JSONObject jo = new JSONObject(json);
            info = new AppInfo();
            info.appId = appid;
            info.name = jo.optString("name");
            info.summary = jo.optString("summary");
            info.version = jo.optString("version");
            info.storeUp = jo.optBoolean("StoreUp");
            info.installTime = jo.optLong("installdata");
            info.runtimes = jo.optLong("runtimes");
            info.lastRunDate = jo.optString("LastRunDate");
            info.sortIndex = jo.optString("sortindex");
            info.localVersion = jo.optString("localVersion");
            info.size = jo.optLong("size");
            info.iconv = jo.optInt("iconv", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Writes appId under both "appid" and "id" and adds url and InstallState, which parseFromJson
     * ignores. Returns null if any put throws.
     */
    public JSONObject toJson() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("appid", this.appId);
            jo.put("id", this.appId);
            jo.put("name", this.name);
            jo.put("summary", this.summary);
            jo.put("version", this.version);
            jo.put("url", this.url);
            jo.put("InstallState", this.installState);
            jo.put("installdata", this.installTime);
            jo.put("runtimes", this.runtimes);
            jo.put("StoreUp", this.storeUp);
            jo.put("LastRunDate", this.lastRunDate);
            jo.put("sortindex", this.sortIndex);
            jo.put("size", this.size);
            jo.put("iconv", this.iconv);
            // A missing local version is written as "0" rather than as a null entry.
            if (this.localVersion != null) {
                jo.put("localVersion", this.localVersion);
            } else {
                jo.put("localVersion", "0");
            }
            return jo;
        } catch (Exception e) {
            return null;
        }
    }
}
