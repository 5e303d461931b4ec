/*
 * Keeps two separate collections of AppInfo records keyed by app id: listed or installed apps, and
 * apps opened for reading. Each collection pairs an ordered id list with a map from id to record,
 * so index lookups go through the list and id lookups go through the map. addApp drops an id from
 * the list before putAppEntry re-inserts it, so re-adding does not duplicate it. removeApp also
 * touches the read collection, because the same id can be in both.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;

import io.dcloud.common.util.BaseInfo;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class AppInfoRegistry
{
	private int position = 0;

	private ArrayList<String> appIds;
	private HashMap<String, AppInfo> apps;

	private ArrayList<String> readIds;
	private HashMap<String, AppInfo> readApps = new HashMap<String, AppInfo>();

	public int getPosition()
	{
		return position;
	}

	public AppInfo getReadAppByIndex(int i)
	{
		if(readApps != null){
			String id = getIdAt(i);
			if( id != null ){
				return readApps.get(id);
			}
		}
		return null;
	}
	
	/**
	 * Index i counts into appIds, so index 0 is the most recently added "install" entry; i must
	 * lie within the list, and appIds exists whenever apps does, since addApp creates both.
	 */
	public AppInfo getAppByIndex(int i)
	{
		if(apps != null){
			String id = appIds.get(i);
			if( id != null ){
				return apps.get(id);
			}
		}
		return null;
	}

	public int getAppCount()
	{
		return apps != null ? apps.size():0;
	}
	
	public ArrayList<AppInfo> getAppList(){
		if( appIds != null && apps != null ){
			ArrayList<AppInfo> listApps = new ArrayList<AppInfo>(appIds.size());
			for(String id : appIds){
				listApps.add(apps.get(id));
			}
			return listApps;
		}
		return null;
	}
	
	public void setPosition(int position)
	{
		this.position = position;
	}
	
	
	@SuppressLint("DefaultLocale")
	public void addReadApp(String id, AppInfo app)
	{
		putReadApp(id, app);
	}

	public String getIdAt(int i)
	{
		return readIds.get(i);
	}

	/**
	 * For example, adding id "a" again with status "read" removes "a" from its old list position
	 * and appends it at the end, replacing its map entry; with any status other than "install" or
	 * "read" the id stays only in the map.
	 */
	public void addApp(String id, AppInfo app,String status)
	{
		if (appIds == null)
		{
			appIds = new ArrayList<String>();
		}

		if (apps == null)
		{
			apps = new HashMap<String, AppInfo>();
		}

		if (appIds.contains(id))
		{
			appIds.remove(id);
		}

		putApp(id, app, status);
	}

	public AppInfo getReadAppById(String id)
	{
		if(readApps != null)
		{
			return readApps.get(id);
		}
		return null;
	}
	
	public AppInfo getAppById(String id)
	{
		return apps != null ? apps.get(id) : null;
	}
	
	public void clearReadApps()
	{
		if (readApps != null && readIds != null)
		{
			readIds.clear();
		}
		
		if (readApps != null)
		{
			readApps.clear();
		}
	}
	
	public int getReadCount()
	{
		return readApps != null ? readApps.size():0;
	}
	
	
	private void putApp(String id, AppInfo app,String status)
	{
		if (appIds == null)
		{
			appIds = new ArrayList<String>();
		}

		if (appIds.size() == 0)
		{
			putAppEntry(appIds, id, app, status);
		}
		else
		{
			putAppEntry(appIds, id, app, status);
		}
	}

	
	public void removeApp(String id)
	{
		if (appIds != null && apps != null)
		{
			appIds.remove(id);
			apps.remove(id);
			if(readIds != null){
				if(readIds.contains(id)){
					// The record stays in the read collection; only its installState is reset to
					// 0.
					readApps.get(id).installState = 0;//如果应用在做为文档查阅中，则移除时只改变其installState状态
				}
			}
		}
	}
	
	
	private void putReadEntry(ArrayList<String> readIds, String id, AppInfo app)
	{
		readApps.put(id, app);
		readIds.add(id);
	}
	
	
	private void putReadApp(String id, AppInfo app)
	{
		if (readIds == null)
		{
			readIds = new ArrayList<String>();
		}
		
		if (readApps == null)
		{
			readApps = new HashMap<String, AppInfo>();
		}
		
		putReadEntry(readIds, id, app);
	}
	
	/**
	 * "install" puts the id at the front of the list and "read" at the end. Ids that BaseInfo
	 * reports as test apps also get a marker in the shared BaseInfo.sAppIsTests map.
	 */
	private void putAppEntry(ArrayList<String> appIds, String id, AppInfo app,String status)
	{
		apps.put(id, app);
		if(BaseInfo.checkAppIsTest(id)){
			BaseInfo.sAppIsTests.put(id, "__am=t");
		}
		
		if("install".equals(status)){
			appIds.add(0, id);
		}else if("read".equals(status)){
			appIds.add(id);
		}
		
	}
}
