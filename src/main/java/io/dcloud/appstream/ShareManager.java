/*
 * Offers a share sheet for a stream app. At construction, it checks which share manager classes
 * can be loaded and fills two lists in the same order: the share types, and the menu JSON for
 * ActionSheetDialog, both ending with the MORE entry. showShareSheet shows that menu and maps a
 * tapped row back to its type. Sharing then goes through the matching class's send(Activity,
 * String) by reflection, or for MORE through the system chooser.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import io.dcloud.feature.ui.nativeui.NativeUIR;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareManager {
    public enum ShareType {
        QQTYPE, WEIXIN, WEIXIN_QUAN, MORE, SINA
    }
    /**
     * Whether these three classes can be loaded decides which entries appear; invokeShareApi later
     * calls into the same class names.
     */
    private String qqManagerClassName = "io.dcloud.share.qq.QQApiManager";
    private String sinaManagerClassName = "io.dcloud.share.sina.SinaWeiboApiManager";
    private String weixinManagerClassName = "io.dcloud.share.mm.WeiXinApiManager";
    private ArrayList<ShareType> shareTypes;
    private JSONArray menuJson;
    /**
     * The menu and types are built once here and read by showShareSheet and getShareTypes.
     */
    public ShareManager(StreamAppManager sam) {
        buildShareMenu();
    }

    /**
     * Entries are added in a fixed order: SINA, the two WEIXIN entries, QQ, then MORE. Position k
     * of shareTypes matches position k of menuJson, and showShareSheet relies on that.
     */
    private void buildShareMenu() {
        if (shareTypes == null) {
            shareTypes = new ArrayList<>();
        }

        if (menuJson == null) {
            menuJson = new JSONArray();
        }
        shareTypes.clear();

        if (isAppInstalled(sinaManagerClassName)) {
            shareTypes.add(ShareType.SINA);
            JSONObject sinaItem = new JSONObject();
            try {
                sinaItem.put("title", "新浪微博");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            menuJson.put(sinaItem);
        }
        if (isAppInstalled(weixinManagerClassName)) {
            // 朋友圈 is added before 好友 in both lists.
            shareTypes.add(ShareType.WEIXIN_QUAN);
            shareTypes.add(ShareType.WEIXIN);

            JSONObject momentsItem = new JSONObject();
            JSONObject friendsItem = new JSONObject();
            try {
                momentsItem.put("title", "微信朋友圈");
                friendsItem.put("title", "微信好友");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            menuJson.put(momentsItem);
            menuJson.put(friendsItem);
        }
        if (isAppInstalled(qqManagerClassName)) {
            shareTypes.add(ShareType.QQTYPE);
            JSONObject qqItem = new JSONObject();
            try {
                qqItem.put("title", "QQ");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            menuJson.put(qqItem);
        }

        JSONObject moreItem = new JSONObject();
        try {
            moreItem.put("title", "更多分享");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        menuJson.put(moreItem);
        shareTypes.add(ShareType.MORE);


    }

    public JSONArray getMenuJson() {
        return menuJson;
    }

    /**
     * Loads the class by name, creates an instance with its no-argument constructor, and calls its
     * public send(Activity, String) with the JSON text. Any failure, such as a missing class or
     * method, is printed and ignored.
     */
    private void invokeShareApi(Activity activity, String json, String className) {
        try {
            Class<?> shareClass = Class.forName(className);
            Object shareObject = shareClass.newInstance();
            Method sendMethod = shareClass.getMethod("send", Activity.class, String.class);
            sendMethod.invoke(shareObject, activity, json);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the share text once. WEIXIN_QUAN and WEIXIN go to the same class and differ only in
     * the "flag" value. MORE builds the JSON again and passes the title, plus the content and link
     * joined without a separator, to the system chooser.
     */
    private void shareByType(ShareType type, Activity activity, String appid, String appName, int inviteFlag) {
        String json = buildShareJsonString(activity, appid, appName, inviteFlag);
        switch (type) {
            case QQTYPE:
                invokeShareApi(activity, json, qqManagerClassName);
                break;
            case WEIXIN_QUAN:
            case WEIXIN:
                invokeShareApi(activity, json, weixinManagerClassName);
                break;
            case SINA:
                invokeShareApi(activity, json, sinaManagerClassName);
                break;
            case MORE:
                JSONObject jsonObject = buildShareJson(activity, appid, appName, inviteFlag);
                startSystemShare(activity, jsonObject.optString("title"), jsonObject.optString("content") + jsonObject.optString("href"), jsonObject.optString("thumbs"));
                break;
        }
    }

    /**
     * Has the same fields as buildShareJsonString but returns the object: title, flag, content, a
     * link carrying the app id, and the icon path from StorageUtils.
     */
    private JSONObject buildShareJson(Activity activity, String appid, String appName, int inviteFlag) {
        JSONObject sj = new JSONObject();

        try {
            sj.put("title", "推荐 - " + appName);
            sj.put("flag", inviteFlag);
            sj.put("content", "“" + appName + "”是个很赞的App，如果你有流应用引擎还能省流量秒装，快来体验吧。" );
            sj.put("href", "http://apps.example/s/" + appid + "?__f=d2&__streamapp");
            sj.put("thumbs", StorageUtils.getAppIconPath(activity, appid));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sj;
    }

    /**
     * Same dispatch as shareByType, but with caller-supplied JSON; for MORE it reads "title",
     * "content" and "href".
     */
    public void shareJsonByType(ShareType type, Activity activity, JSONObject shareJson) {
        switch (type) {
            case QQTYPE:
                invokeShareApi(activity, shareJson.toString(), qqManagerClassName);
                break;
            case WEIXIN_QUAN:
            case WEIXIN:
                invokeShareApi(activity, shareJson.toString(), weixinManagerClassName);
                break;
            case SINA:
                invokeShareApi(activity, shareJson.toString(), sinaManagerClassName);
                break;
            case MORE:
                startSystemShare(activity, shareJson.optString("title"), shareJson.optString("content") + shareJson.optString("href"), shareJson.optString("thumbs"));
                break;
        }
    }

    /**
     * The ActionSheet theme is set on the activity before the dialog is built, because the
     * dialog's constructor reads its style from that theme. The cancel and title text are set
     * before setItemsFromJson, which builds the rows from them.
     */
    public void showShareSheet(final Activity activity, final String appId, final String appName) {
        // 构造全屏actionsheet
        ActionSheetDialog as = null;
        if (shareTypes.size() == 0) {
            return;
        }
        activity.setTheme(NativeUIR.ACTS_STYLE_ActionSheetStyleIOS7);

        // From Lollipop on, the default-theme constructor is used. Below that, the themed
        // constructor is used, which also dims the overlay and pads all four sides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            as = new ActionSheetDialog(activity);
        } else {
            as = new ActionSheetDialog(activity,
                    android.R.style.Theme_Light_NoTitleBar);
        }

        as.setCancelText("取消");
        as.setTitleText("分享");
        as.setItemsFromJson(menuJson);
        as.setListener(new ActionSheetDialog.ActionSheetListener() {
            @Override
            public void onItemSelected(int index) {
                // 取消按钮为0，遮罩及返回为-1
                if (index > 0) {
                    // Item rows report positions starting at 1, so index 1 is shareTypes entry 0.
                    // For example, with SINA present, index 2 is WEIXIN_QUAN.
                    final ShareType type = shareTypes.get(index - 1);
                    int inviteFlag = 0;
                    // Only WEIXIN_QUAN sets flag 1; every other type sends 0.
                    if (type == ShareType.WEIXIN_QUAN) {
                        inviteFlag = 1;
                    }

                    shareByType(type, activity, appId, appName, inviteFlag);
                }
            }
        });
        // A tap on the overlay closes the sheet and reports -1, which the listener above ignores.
        as.setOverlayClickable(true);
        as.showDialog();
    }

    public ArrayList<ShareType> getShareTypes() {
        return shareTypes;
    }

    /**
     * Only checks that the class can be loaded in this process. Any exception, such as
     * ClassNotFoundException, is printed and gives false.
     */
    private boolean isAppInstalled(String className) {
        boolean ret = false;

        try {
            Class.forName(className);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same content as buildShareJson, serialized to a string for the reflective send call.
     */
    private String buildShareJsonString(Activity activity, String appid, String appName, int inviteFlag) {
        JSONObject sj = new JSONObject();

        try {
            sj.put("title", "推荐 - " + appName);
            sj.put("flag", inviteFlag);
            sj.put("content", "“" + appName + "”是个很赞的App，如果你有流应用引擎还能省流量秒装，快来体验吧。" );
            sj.put("href", "http://apps.example/s/" + appid + "?__f=d2&__streamapp");
            sj.put("thumbs", StorageUtils.getAppIconPath(activity, appid));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sj.toString();
    }

    /**
     * Sends plain text through a chooser titled with the share title. FLAG_ACTIVITY_NEW_TASK is
     * set on the inner send intent.
     */
    public void startSystemShare(Activity activity, String title, String content, String thumbnailFile) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(shareIntent, title));
    }
}
