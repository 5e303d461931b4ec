package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A stream app as its appstream.json describes it: the main (index) page, the other pages and the
 * idle group. Its status (0 pending, 1 ready, 2 failed) follows the main page, which is what the
 * app needs to start; the other pages come later or on demand.
 */
public class AppInfo {
    private String appId;
    private PageInfo mainPage;
    private final List<PageInfo> pages = new ArrayList<PageInfo>();
    private boolean valid;
    private int status;
    private boolean reported;

    public AppInfo(String rootUrl, String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setIndexPage(PageInfo page) {
        mainPage = page;
    }

    public PageInfo getMainPage() {
        return mainPage;
    }

    public void addPage(PageInfo page) {
        pages.add(page);
    }

    /** The pages besides the main one, the idle group included. */
    public List<PageInfo> getPages() {
        return pages;
    }

    /** Every page's resources, the main page's first. */
    public List<ResourceInfo> getResources() {
        List<ResourceInfo> list = new ArrayList<ResourceInfo>();
        if (mainPage != null) {
            list.addAll(mainPage.getResources());
        }
        for (PageInfo p : pages) {
            list.addAll(p.getResources());
        }
        return list;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getStatus() {
        return status;
    }

    /** The "name" of the app's manifest.json, or the appid while it has none. */
    public String getName() {
        try {
            File manifest = new File(StorageUtils.getAppManifestPath(appId));
            if (manifest.exists()) {
                return new JSONObject(new String(Files.readAllBytes(manifest.toPath()), "UTF-8")).optString("name", appId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appId;
    }

    /**
     * Recomputes the status from the main page (all pages when there is none). Returns true when
     * it is final and was not reported yet, or, with force, whenever it is final.
     */
    public boolean tryUpdate(boolean force) {
        if (mainPage != null) {
            status = mainPage.getStatus();
        } else {
            status = 1;
            for (PageInfo p : pages) {
                int s = p.getStatus();
                if (s == 2 || (s == 0 && status == 1)) {
                    status = s;
                }
            }
        }
        if (!valid || status == 0 || (reported && !force)) {
            return false;
        }
        reported = true;
        return true;
    }
}
