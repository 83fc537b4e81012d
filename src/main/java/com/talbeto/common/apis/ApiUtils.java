/*
 * Builds the app's server and page URLs from AppApplication.runtimeConfig, choosing the debug or
 * release host on each call from getDebug(). REST endpoints are the API host plus a fixed
 * '/api/v1/...' path. The main, login and boot page URLs go through getUrlWithEnvParam, which
 * appends the user's uid and token, status and bottom bar heights in dp, the channel and a
 * timestamp, then an optional hash route. The WebSocket and pre-upload URLs are literal strings
 * per environment rather than config hosts. Nothing is cached, so config or login changes show up
 * on the next call.
 */
package com.talbeto.common.apis;

import android.app.Activity;
import android.text.TextUtils;

import com.talbeto.common.AppApplication;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.ScreenUtil;

public class ApiUtils {
    /**
     * Base of the versioned REST API; it gives the same value as getMapiPrefix.
     */
    public static String getMapiBaseUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1";
    }

    /**
     * Each endpoint getter repeats the same choice: with getDebug() true and debug API host H,
     * this returns H + '/api/v1/user/echo'.
     */
    public static String getEchoUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/user/echo";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/user/echo";
    }
    public static String getEventUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/multigames/event";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/multigames/event";
    }
    public static String getRealNameUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/user/real_auth";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/user/real_auth";
    }
    public static String getSeqUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/multigames/seq";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/multigames/seq";
    }
    public static String getSystemCfgUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/multigames/sys_config";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/multigames/sys_config";
    }

    /**
     * Returns the OAuth session API endpoint; the two-argument getLoginUrl instead builds the
     * login web page on a separate login host.
     */
    public static String getLoginUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/sessions/create_oauth2";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/sessions/create_oauth2";
    }
    /**
     * Returned as configured with nothing appended, so callers that add a path such as
     * 'fileserver' depend on the host's own trailing slash.
     */
    public static String getWebHostUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getWebHostDebug();
        }
        return AppApplication.runtimeConfig.getWebHostRelease();
    }


    /**
     * Chooses the separator before the parameters. With no '?', one is added. With a '?' followed
     * later by '=', an '&' joins the existing query. With a '?' and no '=' after it, the
     * parameters follow the '?' directly. For example, 'h?' gives 'h?uid=...', and 'h?a=1' gives
     * 'h?a=1&uid=...'.
     */
    private static String getUrlWithEnvParam(String url, String hashParam, Activity activity) {
        StringBuilder stringBuilder = new StringBuilder(url);
        int queryStart = url.indexOf("?");
        if (queryStart < 0) {
            stringBuilder.append("?");
        } else {
            int firstEquals = url.indexOf("=", queryStart);
            if (firstEquals > 0) {
                stringBuilder.append("&");
            }
        }
        // Values are concatenated as-is, with no URL encoding. Bar heights are measured in pixels
        // and converted to dp, and the activity is used only for the bottom bar height. tm is the
        // current epoch milliseconds, so each built URL differs.
        stringBuilder.append("uid=" + AppConfig.getUid() +
                "&token=" + AppConfig.getToken() +
                "&statusBarH=" + CommonUtils.px2dip(AppApplication.getInstance(), ScreenUtil.getStatusHeight(AppApplication.getInstance())) +
                "&bottomBarH=" + CommonUtils.px2dip(AppApplication.getInstance(), ScreenUtil.getBottomStatusHeight(AppApplication.getInstance(), activity)) +
                "&syncContact=true" + "&appchannel=" + CommonUtils.getChannel() + "&tm=" + System.currentTimeMillis());
        // The page path goes after the query, as the URL's hash.
        if (!TextUtils.isEmpty(hashParam)) {
            stringBuilder.append("#").append(hashParam);
        }

        return stringBuilder.toString();
    }

    /**
     * path becomes the hash route, not a URL path: 'home' gives host?uid=...&tm=...#home. A null
     * or empty path adds no hash.
     */
    public static String getMainUrl(String path, Activity activity) {
        if (AppApplication.runtimeConfig.getDebug()) {
            return getUrlWithEnvParam(AppApplication.runtimeConfig.getWebHostDebug() + "?", path, activity);
        } else {
            return getUrlWithEnvParam(AppApplication.runtimeConfig.getWebHostRelease() + "?", path, activity);
        }
    }

    /**
     * Same building as getMainUrl but on the configured login host, with path again placed after
     * '#'.
     */
    public static String getLoginUrl(String path, Activity activity) {
        if (AppApplication.runtimeConfig.getDebug()) {
            return getUrlWithEnvParam(AppApplication.runtimeConfig.getLoginHostDebug() + "?", path, activity);
        } else {
            return getUrlWithEnvParam(AppApplication.runtimeConfig.getLoginHostRelease() + "?", path, activity);
        }
    }

    /**
     * String.format inserts uid, token, gtype, version name and channel as text with no encoding,
     * and the socket host is fixed per environment. The channel comes from AppConfig here, but
     * from CommonUtils in the page URLs.
     */
    public static String getWssUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return String.format("%s?uid=%s&token=%s&gtype=%s&ver=%s&channel=%s", "wss://testmapi.comicapp.example/websock_m/comicapp", AppConfig.getUid(), AppConfig.getToken(), AppApplication.runtimeConfig.getGtype(), AppApplication.runtimeConfig.getVersionName(), AppConfig.getChannel());
        } else {
            return String.format("%s?uid=%s&token=%s&gtype=%s&ver=%s&channel=%s", "wss://mapi.comicapp.example/websock_m/comicapp", AppConfig.getUid(), AppConfig.getToken(), AppApplication.runtimeConfig.getGtype(), AppApplication.runtimeConfig.getVersionName(), AppConfig.getChannel());
        }
    }

    /**
     * Passes null as the hash, so the boot page URL ends with the tm parameter.
     */
    public static String getBootPageUrl(Activity activity) {
        if (AppApplication.runtimeConfig.getDebug()) {
            return getUrlWithEnvParam(AppApplication.runtimeConfig.getBootHostDebug() + "?", null, activity);
        }
        return getUrlWithEnvParam(AppApplication.runtimeConfig.getBootHostRelease() + "?", null, activity);
    }

    public static String getRedLimitUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/red/fetch_limit";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/red/fetch_limit";
    }

    public static String getWebVerUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/multigames/web_version";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/multigames/web_version";
    }
    public static String getAppVerUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/multigames/version_info";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/multigames/version_info";
    }

    public static String getDeviceUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/user/device";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/user/device";
    }

    public static String getBugReportUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/multigames/bug_report";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/multigames/bug_report";
    }

    public static String getImageCaptionUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/comicapp/img_rec";
        }
        return AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/comicapp/img_rec";
    }

    /**
     * Uses a fixed upload host per environment, unlike the upload_ok, prepare and upload_fail task
     * endpoints, which use the API host.
     */
    public static String getTaskUploadPreuploadUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return "https://testupload.comicapp.example/preupload";
        }
        return "https://upload.comicapp.example/preupload";
    }

    public static String getTaskUploadOkUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return  AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/comic/task/upload_ok";
        }
        return  AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/comic/task/upload_ok";
    }

    public static String getTaskPrepareUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return  AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/comic/task/prepare";
        }
        return  AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/comic/task/prepare";
    }
    public static String getTaskUploadFailUrl() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return  AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1/comic/task/upload_fail";
        }
        return  AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1/comic/task/upload_fail";
    }
    /**
     * Identical to getMapiBaseUrl: the API host followed by '/api/v1'.
     */
    public static String getMapiPrefix() {
        if (AppApplication.runtimeConfig.getDebug()) {
            return  AppApplication.runtimeConfig.getApiHostDebug() + "/api/v1";
        }
        return  AppApplication.runtimeConfig.getApiHostRelease() + "/api/v1";
    }
}
