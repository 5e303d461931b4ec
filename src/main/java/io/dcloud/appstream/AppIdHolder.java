/*
 * Process-wide singleton, built lazily through a nested holder class, that stores one app id and
 * matches later ids against it ignoring case; null or empty input never matches.
 */
package io.dcloud.appstream;

import android.text.TextUtils;

public class AppIdHolder {

	private static class InstanceHolder{
		public static final AppIdHolder INSTANCE = new AppIdHolder();
	}
	
	String appId;
	public static AppIdHolder getInstance(){
		return InstanceHolder.INSTANCE;
	}
	
	private AppIdHolder(){
		
	}
	
	public void setAppId(String appid){
		this.appId = appid;
	}
	
	public boolean isSameAppId(String appid){
		if(TextUtils.isEmpty(appid))
			return false;
		return appid.equalsIgnoreCase(appId);
	}
}
