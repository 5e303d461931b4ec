/*
 * Static helpers for opening a stream app from an intent. parseStreamIntent takes the intent's
 * data string, extracts the app id after "s/", and runs the query part through a chain of parse
 * methods. Each parse method moves one recognized "__" parameter into an intent extra and returns
 * the query with that parameter removed; the shortened text is then written back as the intent's
 * data URI. prepareCachedApp moves a complete app from the base apps path into the cache path. The
 * remaining methods are small display, label, log and flag helpers.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MobilePhoneModel;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

public class AppStreamUtils2 {

    /**
     * The result is truncated; for example, 3 dip at density 1.5 is 4.5, giving 4.
     */
    public static int dipToPx(Activity act, int dip) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return (int) (dip * dm.density);
    }

    /**
     * Appends whole seconds since the epoch, not milliseconds.
     */
    public static void logWithTimestamp(String message) {
        Logger.d("StreamApp_TimerLine", message + " TMSTP: " + new Long(System.currentTimeMillis() / 1000).toString());
    }

    /**
     * Encodes the text as UTF-8, reads those bytes back through a UnicodeInputStream given the
     * platform default charset name, and builds the result with the platform default charset. Null
     * input gives null; an IOException is logged and gives an empty string.
     */
    public static String readUnicodeString(String str) {
        if (str == null) {
            return null;
        }

        String ret = "";

        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (bis != null) {
            try {
                UnicodeInputStream uin = new UnicodeInputStream(bis, Charset.defaultCharset().name());
                ret = new String(IOUtil.getBytes(uin));
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e("parseConfig error=" + e.getMessage());
            }
        }

        return ret;
    }

    // 取url中 s/ 之后、? 及第一个 / 之前的部分作为appid
    public static String getAppIdFromUrl(String url) {
        // For "s/abc/index.html?x=1", "?" is at 16 and "s/" at 0, so the slice is
        // "abc/index.html", and cutting at the first "/" gives "abc". A slash at position 0 is
        // kept. Every caller in this class checks that "s/" is present before calling.
        int qmIndex = url.indexOf("?");
        int webNavigationIndex = url.indexOf("s/");
        String tempId = "";

        if (qmIndex > 0) {
            tempId = url.substring(webNavigationIndex + 2, qmIndex);
        } else {
            tempId = url.substring(webNavigationIndex + 2);
        }

        int firstSlash = tempId.indexOf("/");
        if (firstSlash > 0) {
            tempId = tempId.substring(0, firstSlash);
        }

        return tempId;
    }

    /**
     * Finds "__adurl=" (8 characters) and takes its value up to the next "&" or the end. The
     * URL-decoded value goes into "__first_web_url__", "__start_first_web__" is set, and the raw
     * "__adurl=value&" text is removed. For example, "__adurl=x%3D1&k=2" stores "x=1" and returns
     * "k=2". When the value is last, only the key and value are removed, so any "&" before them
     * stays. A decoding error is printed and the input is returned unchanged.
     */
    public static String parseAdUrl(Intent intent, String dataString) {
        String ret = dataString;

        if (dataString.contains("__adurl=")) {
            int adUrlIndex = dataString.indexOf("__adurl=");
            int adUrlIndexFW = adUrlIndex + 8;
            int adUrlEndIndex = dataString.indexOf("&", adUrlIndexFW);

            String adUrlValue = null;
            try {
                adUrlValue = dataString.substring(adUrlIndexFW, adUrlEndIndex == -1 || adUrlEndIndex < adUrlIndexFW ? dataString.length() : adUrlEndIndex);
                intent.putExtra("__first_web_url__", URLDecoder.decode(adUrlValue, "UTF-8"));
                intent.putExtra("__start_first_web__", true);
                ret = dataString.replace("__adurl=" + adUrlValue + (adUrlEndIndex == -1 ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Same scheme as parseAdUrl, with the 14-character key "__launch_path=". The decoded value
     * goes into "__launch_path__", and no other extra is set.
     */
    public static String parseLaunchPath(Intent intent, String dataString) {
        String ret = dataString;

        if (dataString.contains("__launch_path=")) {
            int launchPathIndex = dataString.indexOf("__launch_path=");
            int launchPathIndexFW = launchPathIndex + 14;
            int launchPathEndIndex = dataString.indexOf("&", launchPathIndexFW);

            String launchPathValue = null;
            try {
                launchPathValue = dataString.substring(launchPathIndexFW, launchPathEndIndex == -1 || launchPathEndIndex < launchPathIndexFW ? dataString.length() : launchPathEndIndex);
                intent.putExtra("__launch_path__", URLDecoder.decode(launchPathValue, "UTF-8"));
                ret = dataString.replace("__launch_path=" + launchPathValue + (launchPathEndIndex == -1 ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns the application label as the package manager resolves it from the application info.
     */
    public static String getAppLabel(Activity act) {
        PackageManager pm = act.getPackageManager();
        return act.getApplicationInfo().loadLabel(pm).toString();
    }

    /**
     * Returns true only when the cache copy's www directory exists and holds a non-empty
     * manifest.json. If there is no cache copy, but the base copy has a non-empty manifest and the
     * completion flag file, then www, the flag file and appstream.json are copied to the cache
     * path. The base files are then deleted on a new thread. That call still returns false; a
     * later call finds the cache copy. Any exception is printed and gives false.
     */
    public static boolean prepareCachedApp(String streamAppId) {
        boolean ret = false;

        try {
            String cacheDir = BaseInfo.sCacheFsAppsPath + streamAppId + "/www/";
            String baseDir = BaseInfo.sBaseFsAppsPath;

            // Checks the id against both apps directories before any path built from it is read,
            // copied or deleted.
            if (!isInsideDir(BaseInfo.sCacheFsAppsPath, streamAppId) || !isInsideDir(baseDir, streamAppId)) {
                return false;
            }

            File cacheDirFile = new File(cacheDir);
            if (cacheDirFile.exists()) {
                File flagManifestFile = new File(cacheDir + "/manifest.json");
                if (flagManifestFile.exists() && flagManifestFile.length() > 0) {
                    ret = true;
                }
            } else {
                File baseFlagManifestFile = new File(baseDir + streamAppId + "/www/manifest.json");
                File baseFlagCompleteFile = new File(baseDir + streamAppId + "/flag_complete.flag");
                if (baseFlagManifestFile.exists() && baseFlagManifestFile.length() > 0 && baseFlagCompleteFile.exists()) {
                    // 基础目录中的应用完整时，复制到缓存目录，再在后台删除原文件
                    DHFile.copyFile(baseDir + streamAppId + "/www/", BaseInfo.sCacheFsAppsPath + streamAppId + "/www/", false, true);
                    DHFile.copyFile(baseDir + streamAppId + "/flag_complete.flag", BaseInfo.sCacheFsAppsPath + streamAppId + "/flag_complete.flag", false, true);
                    DHFile.copyFile(baseDir + streamAppId + "/appstream.json", BaseInfo.sCacheFsAppsPath + streamAppId + "/appstream.json", false, true);

                    final String finalBaseDir = baseDir + streamAppId + "/www/";
                    final String finalBaseFlagCompleteFile = baseDir + streamAppId + "/flag_complete.flag";
                    final String finalBaseAppStreamConfig = baseDir + streamAppId + "/appstream.json";
                    // Deletion runs off the calling thread, and an IOException there is only
                    // printed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DHFile.deleteFile(finalBaseDir);
                                DHFile.deleteFile(finalBaseFlagCompleteFile);
                                DHFile.deleteFile(finalBaseAppStreamConfig);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * getCanonicalPath removes "." and ".." and resolves links. The child must then start with the
     * parent plus a separator and be longer than that prefix, which also rejects the parent
     * itself. With parent "/data/apps/", child "abc" resolves to "/data/apps/abc" and passes,
     * while "../etc" resolves to "/data/etc" and fails. The trailing separator stops a sibling
     * such as "/data/apps2" from matching. The child is appended without a separator, so the
     * parent path needs a trailing one.
     */
    private static boolean isInsideDir(String parentDir, String child) throws IOException {
        String parent = new File(parentDir).getCanonicalPath();
        String target = new File(parentDir + child).getCanonicalPath();
        String prefix = parent.endsWith(File.separator) ? parent : parent + File.separator;
        return target.startsWith(prefix) && target.length() > prefix.length();
    }

    /**
     * Same scheme as parseAdUrl, with the 10-character key "__appname=". The value is stored in
     * "__name__" as is, without URL decoding.
     */
    public static String parseAppName(Intent intent, String dataString) {
        String ret = dataString;

        try {
            if (dataString.contains("__appname=")) {
                int streamAppnameIndex = dataString.indexOf("__appname=");
                int streamAppnameIndexFW = streamAppnameIndex + 10;
                int streamAppnameEndIndex = dataString.indexOf("&", streamAppnameIndexFW);

                String appnameValue = dataString.substring(streamAppnameIndexFW, streamAppnameEndIndex == -1 || streamAppnameEndIndex < streamAppnameIndexFW ? dataString.length() : streamAppnameEndIndex);
                intent.putExtra("__name__", appnameValue);
                ret = dataString.replace("__appname=" + appnameValue + (streamAppnameEndIndex == -1 ? "" : "&"), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Checks the values in the order listed and handles only the first one found, storing it in
     * "__sc". Only the key=value text is cut out, not the "&" after it, so "__sc=none&k=1" returns
     * "&k=1". Keys such as "__scq=none" do not match here, because the "q" breaks the "__sc="
     * prefix. Each added number is the length of the matched text; for example, "__sc=none" is 9.
     */
    public static String parseScMode(Intent intent, String dataString) {
        String ret = dataString;

        try {
            if (dataString.contains("__sc=none")) {
                int streamscNoneIndex = dataString.indexOf("__sc=none");
                ret = dataString.substring(0, streamscNoneIndex)
                        + dataString.substring(streamscNoneIndex + 9);
                intent.putExtra("__sc", "none");
            } else if (dataString.contains("__sc=force")) {
                int streamscForceIndex = dataString.indexOf("__sc=force");
                ret = dataString.substring(0, streamscForceIndex)
                        + dataString.substring(streamscForceIndex + 10);
                intent.putExtra("__sc", "force");
            } else if (dataString.contains("__sc=auto")) {
                int streamscAutoIndex = dataString.indexOf("__sc=auto");
                ret = dataString.substring(0, streamscAutoIndex)
                        + dataString.substring(streamscAutoIndex + 9);
                intent.putExtra("__sc", "auto");
            } else if (dataString.contains("__sc=query")) {
                int streamscQueryIndex = dataString.indexOf("__sc=query");
                ret = dataString.substring(0, streamscQueryIndex)
                        + dataString.substring(streamscQueryIndex + 10);
                intent.putExtra("__sc", "query");
            } else if (dataString.contains("__sc=tipOnce")) {
                int streamScTipOnceIndex = dataString.indexOf("__sc=tipOnce");
                ret = dataString.substring(0, streamScTipOnceIndex)
                        + dataString.substring(streamScTipOnceIndex + 12);
                intent.putExtra("__sc", "tipOnce");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Works like parseScMode for the "__scq" extra. The matched lengths are 10, 15 and 11.
     */
    public static String parseScqMode(Intent intent, String dataString) {
        String ret = dataString;

        try {
            if (dataString.contains("__scq=none")) {
                int streamscqNoneIndex = dataString.indexOf("__scq=none");
                ret = dataString.substring(0, streamscqNoneIndex)
                        + dataString.substring(streamscqNoneIndex + 10);
                intent.putExtra("__scq", "none");
            } else if (dataString.contains("__scq=queryOnce")) {
                // queryOnce 以 query 开头，须先判断
                int streamscQueryOnceIndex = dataString.indexOf("__scq=queryOnce");
                ret = dataString.substring(0, streamscQueryOnceIndex)
                        + dataString.substring(streamscQueryOnceIndex + 15);
                intent.putExtra("__scq", "queryOnce");
            } else if (dataString.contains("__scq=query")) {
                int streamscqQueryIndex = dataString.indexOf("__scq=query");
                ret = dataString.substring(0, streamscqQueryIndex)
                        + dataString.substring(streamscqQueryIndex + 11);
                intent.putExtra("__scq", "query");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns null when the data string has no "s/". With a "?", the slice from "s/" through the
     * "?" goes to getAppIdFromUrl. Without one, the id is the text after "s/" up to its first "/";
     * for example, "s/abc/page" gives "abc".
     */
    public static String getAppIdFromIntent(Intent intent) {
        String dataString = intent.getDataString();

        int qmIndex = dataString.indexOf("?");
        int webNavigationIndex = dataString.indexOf("s/");
        String tempId = null;
        if (webNavigationIndex >= 0) {
            if (qmIndex > 0) {
                tempId = dataString.substring(webNavigationIndex, qmIndex + 1);
                tempId = AppStreamUtils2.getAppIdFromUrl(tempId);
            } else {
                tempId = dataString.substring(webNavigationIndex + 2);
                int firstSlash = tempId.indexOf("/");
                if (firstSlash > 0) {
                    tempId = tempId.substring(0, firstSlash);
                }
            }
        }

        return tempId;
    }

    /**
     * Width of the default display in pixels, returned as text.
     */
    public static String getScreenWidth(Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);

        return String.valueOf(dm.widthPixels);
    }

    /**
     * Cuts out the 6-character "__am=t" and sets the boolean extra "__am"; any surrounding "&"
     * stays.
     */
    public static String parseAmFlag(Intent intent, String dataString) {
        String ret = dataString;

        try {
            if (dataString.contains("__am=t")) {
                int streamAmTIndex = dataString.indexOf("__am=t");
                ret = dataString.substring(0, streamAmTIndex)
                        + dataString.substring(streamAmTIndex + 6);

                intent.putExtra("__am", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same scheme as parseAdUrl, with the 14-character key "__direct_page=". The decoded value
     * goes into "direct_page". "__start_first_web__" is set only when BaseInfo treats the app id
     * as a wap2app id.
     */
    public static String parseDirectPage(Intent intent, String dataString, String appId) {
        String ret = dataString;

        if (dataString.contains("__direct_page=")) {
            int directPageIndex = dataString.indexOf("__direct_page=");
            int directPageIndexFW = directPageIndex + 14;
            int directPageEndIndex = dataString.indexOf("&", directPageIndexFW);

            String directPageValue = null;
            try {
                directPageValue = dataString.substring(directPageIndexFW, directPageEndIndex == -1 || directPageEndIndex < directPageIndexFW ? dataString.length() : directPageEndIndex);
                intent.putExtra("direct_page", URLDecoder.decode(directPageValue, "UTF-8"));
                if (BaseInfo.isWap2AppAppid(appId)) {
                    intent.putExtra("__start_first_web__", true);
                }
                ret = dataString.replace("__direct_page=" + directPageValue + (directPageEndIndex == -1 ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns null and leaves the intent untouched when the data has no "s/". Otherwise, the app
     * id comes from the "s/" segment, and the text after "?" (empty if there is none) passes
     * through the parsers below.
     */
    public static String parseStreamIntent(Intent intent) {
        String dataString = intent.getDataString();
        String appId = null;
        int qmIndex = dataString.indexOf("?");
        int webNavigationIndex = dataString.indexOf("s/");

        if (webNavigationIndex >= 0) {
            String tempId = "";
            String commonArgs = "";
            if (qmIndex > 0) {
                commonArgs = dataString.substring(qmIndex + 1);
                tempId = dataString.substring(webNavigationIndex, qmIndex + 1);
                appId = AppStreamUtils2.getAppIdFromUrl(tempId);
            } else {
                tempId = dataString.substring(webNavigationIndex + 2);
                int firstSlash = tempId.indexOf("/");
                if (firstSlash > 0) {
                    tempId = tempId.substring(0, firstSlash);
                }
                appId = tempId;
            }

            // Each parser receives what the previous one left; a value ends at the first "&" after
            // its key.
            commonArgs = AppStreamUtils2.parseAmFlag(intent, commonArgs);
            commonArgs = AppStreamUtils2.parseScMode(intent, commonArgs);
            commonArgs = AppStreamUtils2.parseScqMode(intent, commonArgs);
            commonArgs = AppStreamUtils2.parseAdUrl(intent, commonArgs);
            commonArgs = AppStreamUtils2.parseDirectPage(intent, commonArgs, appId);
            commonArgs = AppStreamUtils2.parseLaunchPath(intent, commonArgs);
            commonArgs = AppStreamUtils2.parseAppName(intent, commonArgs);

            // The new data is the text before "s/" followed by whatever the parsers left, so the
            // "s/..." path and the "?" are dropped. For data ending in "s/abc?__am=t&k=1", the id
            // is "abc" and the new data ends in "&k=1".
            Uri uri = Uri.parse(dataString.substring(0, webNavigationIndex) + commonArgs);
            intent.setData(uri);

            intent.putExtra("__start_from__", 6);
        }

        return appId;
    }

    /**
     * App id of a clipboard command such as "streamapp://s/<appid>?...", by the getAppIdFromUrl
     * rules; "" when the text has no "s/".
     */
    public static String parseAppIdFromCommand(String command) {
        // Whitespace at either end is trimmed before the "s/" check.
        String text = command.trim();
        return text.contains("s/") ? getAppIdFromUrl(text) : "";
    }

    /**
     * True when the base runs in test mode, that is when its test-open file exists.
     */
    public static boolean checkTestMode(Context context) {
        return BaseInfo.checkTestOpenFile();
    }

    public static boolean initGeolocationFlag(Context context) {
        // 设备不支持html5定位时注入定位js
        BaseInfo.injectionGeolocationJS = !MobilePhoneModel.checkDeviceHtml5Geo();
        // Returns the value just stored in BaseInfo, so the caller needs no second read.
        return BaseInfo.injectionGeolocationJS;
    }
}
