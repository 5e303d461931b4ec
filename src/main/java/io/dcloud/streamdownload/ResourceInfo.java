package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;

/**
 * One file of a stream app: its url on the server and its place under the app's www folder.
 * State 0 is pending, 1 done, 2 failed.
 */
public class ResourceInfo {
    private final String url;
    private final String href;
    private final String appId;
    private int state;
    private PageInfo page;

    public ResourceInfo(String url, String href, String appId) {
        this.url = url;
        this.href = href;
        this.appId = appId;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return AppidUtils.getWWWFilePathByAppid(appId) + "/" + href;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStatus(int status) {
        setState(status);
    }

    public int getPriority() {
        return page == null ? AppStreamUtils.PRIORITY_NORMAL : page.getPriority();
    }

    public PageInfo getPage() {
        return page;
    }

    public void setPage(PageInfo page) {
        this.page = page;
    }

    /**
     * Records a download result (callback status 1 = done, anything else = failed). Returns true
     * when it changed the resource's state, false when that result was already recorded.
     */
    public boolean matchesStatus(int callbackStatus) {
        int newState = callbackStatus == 1 ? 1 : 2;
        if (state == newState) {
            return false;
        }
        state = newState;
        return true;
    }
}
