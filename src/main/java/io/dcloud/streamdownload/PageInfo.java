/*
 * Holds one page's resources, href references and zip urls, and works out its download status.
 * getStatus returns a status set from outside if there is one; otherwise it derives the status
 * from the resources' states. tryStart uses that status to fire once per page. getChildPages needs
 * setAppInfo to have been called, because it matches refers against the app's page list by href.
 */
package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a stream app (appstream.json "index", an entry of "pages", or the "idle" group):
 * its resources, the pages it refers to and its zips. Status 0 pending, 1 done, 2 failed; unless
 * set, it follows the resources.
 */
public class PageInfo {
    private final String pageUrl;
    private final String href;
    private final String appId;
    private final List<ResourceInfo> resources = new ArrayList<ResourceInfo>();
    private final List<String> refers = new ArrayList<String>();
    private String name;
    private AppInfo appInfo;
    /**
     * -1 means no priority was given; getPriority then falls back to level.
     */
    private int priority = -1;
    private int level;
    private boolean index;
    private String zipUrl;
    private String pagesZipUrl;
    private String idleZipUrl;
    /**
     * At 0, getStatus derives the value from the resources. Any nonzero value set through
     * markFinished or setStatus takes precedence.
     */
    private int status;
    private boolean started;

    public PageInfo(String url, String href, String appId) {
        this.pageUrl = url;
        this.href = href;
        this.appId = appId;
    }

    public void addResource(ResourceInfo res) {
        resources.add(res);
    }

    public List<ResourceInfo> getResources() {
        return resources;
    }

    /**
     * Returns both pending (0) and failed (2) resources, that is, everything not done.
     */
    public List<ResourceInfo> getPendingResources() {
        List<ResourceInfo> list = new ArrayList<ResourceInfo>();
        for (ResourceInfo res : resources) {
            if (res.getState() != 1) {
                list.add(res);
            }
        }
        return list;
    }

    public void addRefer(String href) {
        refers.add(href);
    }

    /** The app's pages whose href this page refers to. */
    public List<PageInfo> getChildPages() {
        List<PageInfo> list = new ArrayList<PageInfo>();
        if (appInfo != null) {
            for (PageInfo p : appInfo.getPages()) {
                // Pages are matched by href string equality. A page listed twice in refers still
                // appears once here, in the app's page order.
                if (refers.contains(p.href)) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    /** The json's priority; a page given none (the idle group) runs at its level. */
    public int getPriority() {
        // For example, priority -1 with level 4 gives 4, while priority 0 gives 0 even when a
        // level is set.
        return priority < 0 ? level : priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public String getAppId() {
        return appId;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getFilePath() {
        // Built from the appid on each call, with href appended as given.
        return AppidUtils.getWWWFilePathByAppid(appId) + "/" + href;
    }

    public boolean isMainPage() {
        return index;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    public String getIndexZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public String getPagesZipUrl() {
        return pagesZipUrl;
    }

    public void setPagesZipUrl(String pagesZipUrl) {
        this.pagesZipUrl = pagesZipUrl;
    }

    public String getIdleZipUrl() {
        return idleZipUrl;
    }

    public void setIdleZipUrl(String idleZipUrl) {
        this.idleZipUrl = idleZipUrl;
    }

    public int getStatus() {
        // Any failed resource fails the page at once. Otherwise the page is done only when every
        // resource is done: states {1,0} give 0, {1,2} give 2, and an empty list gives 1.
        if (status == 0) {
            boolean done = true;
            for (ResourceInfo res : resources) {
                if (res.getState() == 2) {
                    return 2;
                }
                done &= res.getState() == 1;
            }
            return done ? 1 : 0;
        }
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void markFinished() {
        status = 1;
    }

    /**
     * True once, when the page first has a final status (1 or 2); with force, whenever it has one.
     */
    public boolean tryStart(boolean force) {
        // A page still pending never starts. Once started, later calls return false unless force
        // is set.
        if (getStatus() == 0 || (started && !force)) {
            return false;
        }
        started = true;
        return true;
    }
}
