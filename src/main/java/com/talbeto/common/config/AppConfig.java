/*
 * Static accessors over one private SharedPreferences file, holding the user's token and id,
 * counters, one-time markers, the cached server config and the real-name age. Each call finds the
 * preferences through AppApplication's instance, so none of it works before the application's
 * onCreate. Writes use apply, which updates the values in memory at once and saves them to disk in
 * the background, so a read right after a write sees the new value. Decimals are stored as plain
 * strings and parsed back to BigDecimal.
 */
package com.talbeto.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.talbeto.common.AppApplication;
import com.talbeto.common.apis.entity.SystemConfigResult;

import java.math.BigDecimal;

/**
 * The app's persisted state, in one SharedPreferences file.
 */
public class AppConfig {
    private static final String PREFS = "app_config";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_UID = "uid";
    private static final String KEY_ACTIVE_TIME = "active_time";
    private static final String KEY_FIRST_CPM = "first_cpm";
    private static final String KEY_TOTAL_PAY = "total_pay";
    private static final String KEY_VIDEO_COUNT = "video_count";
    private static final String KEY_UNDUP_EVENT = "undup_event_";
    private static final String KEY_LOCAL_EVENT = "local_event_";
    private static final String KEY_ADGROUP = "adgroup_";
    private static final String KEY_SYSTEM_CONFIG = "system_config";
    private static final String KEY_ENTERED_VERSION = "entered_version";
    private static final String KEY_REAL_AGE = "real_age";

    /**
     * Looked up on each call instead of cached; the platform returns the same SharedPreferences
     * object for a given name.
     */
    private static SharedPreferences prefs() {
        return AppApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getToken() {
        // Gives an empty string, not null, when no token is saved; getUid below works the same
        // way.
        return prefs().getString(KEY_TOKEN, "");
    }

    public static void setToken(String token) {
        prefs().edit().putString(KEY_TOKEN, token).apply();
    }

    public static String getUid() {
        return prefs().getString(KEY_UID, "");
    }

    public static void setUid(String uid) {
        prefs().edit().putString(KEY_UID, uid).apply();
    }

    public static String getChannel() {
        // Comes from the runtime config loaded at start, not from preferences.
        return AppApplication.runtimeConfig.getChannel();
    }

    public static String getActiveTime() {
        return prefs().getString(KEY_ACTIVE_TIME, null);
    }

    public static void setActiveTime(String activeTime) {
        prefs().edit().putString(KEY_ACTIVE_TIME, activeTime).apply();
    }

    public static BigDecimal getFirstCpm() {
        String cpm = prefs().getString(KEY_FIRST_CPM, null);
        // Null means no first CPM has been recorded; VideoAdManager relies on this to save only
        // the first positive eCPM.
        return cpm == null ? null : new BigDecimal(cpm);
    }

    public static void setFirstCpm(BigDecimal cpm) {
        // toPlainString writes the digits without an exponent, so 1E+1 is stored as 10.
        prefs().edit().putString(KEY_FIRST_CPM, cpm.toPlainString()).apply();
    }

    public static BigDecimal getTotalPay() {
        // The default is "0", so before any payment this gives zero instead of null.
        return new BigDecimal(prefs().getString(KEY_TOTAL_PAY, "0"));
    }

    public static void setTotalPay(BigDecimal totalPay) {
        prefs().edit().putString(KEY_TOTAL_PAY, totalPay.toPlainString()).apply();
    }

    /**
     * The rewarded-video count; getVideoCount reads the same counter.
     */
    public static int getInspireCount() {
        return prefs().getInt(KEY_VIDEO_COUNT, 0);
    }

    public static int getVideoCount() {
        return getInspireCount();
    }

    public static void setVideoCount(int count) {
        prefs().edit().putInt(KEY_VIDEO_COUNT, count).apply();
    }

    public static String getUndupEvent(String event) {
        return prefs().getString(KEY_UNDUP_EVENT + event, null);
    }

    public static void setUndupEvent(String event) {
        // Stores the marking time in milliseconds; from then on getUndupEvent for that event is
        // non-null, which lets callers fire it only once.
        prefs().edit().putString(KEY_UNDUP_EVENT + event, String.valueOf(System.currentTimeMillis())).apply();
    }

    /**
     * Counts this occurrence of the event and returns how many there have been.
     */
    public static synchronized int countLocalEvent(String event) {
        // Reading, adding one and writing happen under the class lock, so concurrent calls each
        // get their own count: the first call returns 1, the next 2.
        int count = prefs().getInt(KEY_LOCAL_EVENT + event, 0) + 1;
        prefs().edit().putInt(KEY_LOCAL_EVENT + event, count).apply();
        return count;
    }

    public static String getAdgruop(String code) {
        return prefs().getString(KEY_ADGROUP + code, null);
    }

    public static void setAdgruop(String code, String group) {
        prefs().edit().putString(KEY_ADGROUP + code, group).apply();
    }

    public static SystemConfigResult getSystemConfig() {
        String json = prefs().getString(KEY_SYSTEM_CONFIG, null);
        // Null when nothing was ever saved; otherwise the JSON written by setSystemConfig is
        // parsed into a new object on each call.
        return json == null ? null : JSON.parseObject(json, SystemConfigResult.class);
    }

    public static void setSystemConfig(SystemConfigResult config) {
        prefs().edit().putString(KEY_SYSTEM_CONFIG, JSON.toJSONString(config)).apply();
    }

    public static boolean isFirstEnterApp(String versionName) {
        // String.valueOf turns a null versionName into "null", so equals never throws; with no
        // stored version the result is true.
        return !String.valueOf(versionName).equals(prefs().getString(KEY_ENTERED_VERSION, null));
    }

    public static void setEnteredApp(String versionName) {
        prefs().edit().putString(KEY_ENTERED_VERSION, versionName).apply();
    }

    /**
     * The age the real-name check gave, or -1 while the user has not passed it.
     */
    public static int getRealAge() {
        // -1 marks a user not yet verified; RealNameDialog stores 0 when a check passes with no
        // payload.
        return prefs().getInt(KEY_REAL_AGE, -1);
    }

    public static void setRealAge(int age) {
        prefs().edit().putInt(KEY_REAL_AGE, age).apply();
    }
}
