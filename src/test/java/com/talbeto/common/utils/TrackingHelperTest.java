/*
 * Robolectric tests of TrackingHelper's SDK start gate, its local-to-target event mapping and its
 * retention checks. The AppLog and Tracking stubs record each call as a string in static lists, so
 * tests assert exact sequences. reset uses reflection to clear TrackingHelper's private inited
 * field and VideoAdManager's private slots and pendingGroups maps, and it also clears the other
 * static state; AdJobsTest calls it as well. tick and settle are shared helpers that advance the
 * main looper and wait for the red-limit result.
 */
package com.talbeto.common.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.anythink.core.api.*;
import com.bytedance.applog.AppLog;
import com.reyun.tracking.sdk.Tracking;
import com.talbeto.common.*;
import com.talbeto.common.activity.WebViewActivity;
import com.talbeto.common.apis.entity.RedLimitResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.manager.VideoAdManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TrackingHelperTest extends AppHarness {
    static final String INIT = "onEventV3:", REG = INIT + "grown_attribution_event_register";

    @Before
    public void reset() throws Exception {
        Field f = TrackingHelper.class.getDeclaredField("inited");
        f.setAccessible(true);
        // Reflection on the private static field so the next check re-runs the SDK start decision.
        f.set(null, null);
        TrackingHelper.extraMap.clear();
        TrackingHelper.lastPayAmount = null;
        RedLimitHelper.redLimitResult = null;
        AppLog.events.clear();
        Tracking.events.clear();
        AdError.failNextLoad = false;
        ATAdInfo.testEcpm = 0;
        // Private maps on the shared VideoAdManager; cleared so no ad state survives between
        // tests.
        for (String n : new String[]{"slots", "pendingGroups"}) {
            f = VideoAdManager.class.getDeclaredField(n);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(VideoAdManager.shared())).clear();
        }
    }

    public static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void settle() {
        waitFor(() -> RedLimitHelper.redLimitResult != null);
        tick(10);
    }

    static long count(String e) {
        return Collections.frequency(AppLog.events, e);
    }

    static void limit(String json) {
        RedLimitHelper.redLimitResult = JSON.parseObject(json, RedLimitResult.class);
    }

    @Test
    public void rewardedVideoWithFirstCpmStartsSdks() {
        server.redLimit = "{first_cpm:'1.23',active_count:1}";
        // ecpm 1.239 against first_cpm 1.23: neither SDK starts at launch, only after the rewarded
        // display.
        ATAdInfo.testEcpm = 1.239;
        WebViewActivity web = launchController().get();
        settle();
        assertTrue(Tracking.events.isEmpty());
        call(web, "displayAd", "reward", null);
        tick(10);
        assertEquals(Arrays.asList("init:TRACKINGIO_KEY:_default_"), Tracking.events);
        assertEquals(Arrays.asList("init:YOUR_APPLOG_APP_ID:official"), AppLog.events);
        assertNotNull(AppConfig.getActiveTime());
    }

    @Test
    public void gateRules() throws Exception {
        android.content.Context app = AppApplication.getInstance();
        // Gate sequence: a null result, a first_cpm with no stored cpm, a stored 1.229 below 1.23,
        // and active_count 2 with a count of 1 all leave the SDK unstarted, and the event before
        // start is dropped.
        TrackingHelper.checkSdkInit(app, null, 9);
        limit("{first_cpm:'1.23'}");
        TrackingHelper.checkSdkInit(app, RedLimitHelper.redLimitResult, 9);
        AppConfig.setFirstCpm(new BigDecimal("1.229"));
        TrackingHelper.checkSdkInit(app, RedLimitHelper.redLimitResult, 9);
        AppConfig.setFirstCpm(new BigDecimal("1.23"));
        limit("{first_cpm:'1.23',active_count:2}");
        TrackingHelper.checkSdkInit(app, RedLimitHelper.redLimitResult, 1);
        TrackingHelper.triggerEvent("e");
        assertTrue(Tracking.events.isEmpty() && AppConfig.getActiveTime() == null);
        TrackingHelper.checkSdkInit(app, RedLimitHelper.redLimitResult, 2);
        // A second call with count 2 must not start the SDK again; the list ends with a single
        // init entry.
        TrackingHelper.checkSdkInit(app, RedLimitHelper.redLimitResult, 2);
        TrackingHelper.triggerEvent("e");
        assertEquals(Arrays.asList("init:TRACKINGIO_KEY:_default_", "setEvent:e"), Tracking.events);
        // After reset, a stored active time alone starts the SDK even with a null result, and that
        // time is kept.
        AppConfig.setActiveTime("5");
        reset();
        TrackingHelper.checkSdkInit(app, null, 0);
        assertEquals(1, Tracking.events.size());
        assertEquals("5", AppConfig.getActiveTime());
    }

    @Test
    public void trackMapFromRedLimitFiresOnStart() {
        // track_map arrives as a JSON string inside the reply.
        server.redLimit = "{track_map:\"[{local:'start',target:'register'}]\"}";
        launchController();
        settle();
        assertEquals(1, count(REG));
    }

    @Test
    public void mappingRules() {
        // The first up sends purchase and the second sends register (count 2). Only the last d
        // call with money 6 sends key_behavior; 5.999 and null add nothing. The pay mapping also
        // records a 0.01 payment on Tracking.
        TrackingHelper.buildExtraMap("[{local:'start',target:'active'},{local:'up',target:'pay'},"
                + "{local:'up',target:'register',count:2},{local:'d',target:'key',money:'6'}]");
        TrackingHelper.filterExtraMap("d", new BigDecimal("6"));
        TrackingHelper.filterExtraMap("start", null);
        TrackingHelper.filterExtraMap("up", null);
        assertEquals(0, count(REG));
        TrackingHelper.filterExtraMap("up", null);
        TrackingHelper.filterExtraMap("d", new BigDecimal("5.999"));
        TrackingHelper.filterExtraMap("d", null);
        TrackingHelper.filterExtraMap("d", new BigDecimal("6"));
        assertEquals(Arrays.asList("init:YOUR_APPLOG_APP_ID:official", INIT + "grown_attribution_event_purchase",
                REG, INIT + "grown_attribution_event_key_behavior"), AppLog.events);
        assertTrue(Tracking.events.contains("setPayment:weixinpay:CNY:0.01"));
    }

    @Test
    public void onCheckRules() {
        AppConfig.setActiveTime("1");
        // Video counts 1 through 11 with an active time set: register, login and key_behavior each
        // appear exactly once.
        for (int i = 1; i <= 11; i++) {
            AppConfig.setVideoCount(i);
            TrackingHelper.onCheck(null);
        }
        assertEquals(Arrays.asList("init:YOUR_APPLOG_APP_ID:official", REG, INIT + "login",
                INIT + "grown_attribution_event_key_behavior"), AppLog.events);
        waitFor(() -> RedLimitHelper.redLimitResult != null);
        // pay_limit 10: 9.999 sends no payment, while 10 sends setPayment ... 10.0.
        limit("{login_count:3,pay_limit:'10'}");
        AppConfig.setVideoCount(3);
        TrackingHelper.onCheck(new BigDecimal("9.999"));
        TrackingHelper.onCheck(new BigDecimal("10"));
        assertEquals(Arrays.asList("init:TRACKINGIO_KEY:_default_", "setRegisterWithAccountID:",
                "setLoginSuccessBusiness:", "setEvent:event_12", "setLoginSuccessBusiness:",
                "setLoginSuccessBusiness:", "setPayment:weixinpay:CNY:10.0"), Tracking.events);
        TrackingHelper.buildExtraMap("[{local:'diamond',target:'register'}]");
        TrackingHelper.lastPayId = 8;
        TrackingHelper.lastPayAmount = "2";
        TrackingHelper.onPaySucceed();
        // Repeating onPaySucceed for the same lastPayId counts once: total pay stays 2 and
        // register rises to only 2.
        TrackingHelper.onPaySucceed();
        assertEquals(0, new BigDecimal("2").compareTo(AppConfig.getTotalPay()));
        assertEquals(2, count(REG));
    }

    @Test
    public void retentionAfterRelaunch() {
        // Active 25 hours ago, so a relaunch must send ciliu24h within 3 s.
        AppConfig.setActiveTime(String.valueOf(System.currentTimeMillis() - 25 * 3600000L));
        launchController();
        tick(3000);
        assertEquals(1, count(INIT + "ciliu24h"));
    }

    @Test
    public void intervalRules() throws InterruptedException {
        long h = 3600000L, day = 24 * h;
        // The app's day numbers change at UTC midnight; start well clear of it.
        if (day - System.currentTimeMillis() % day < 10000) {
            Thread.sleep(11000);
        }
        long now = System.currentTimeMillis();
        TrackingHelper.intervalCheck();
        // Active 23 h and 49 h ago must send neither ciliu24h nor ciliu7.
        for (long ago : new long[]{23 * h, 49 * h}) {
            AppConfig.setActiveTime(String.valueOf(now - ago));
            TrackingHelper.checkSdkInit(AppApplication.getInstance(), null, 0);
            TrackingHelper.intervalCheck();
        }
        tick(3000);
        assertEquals(0, count(INIT + "ciliu24h") + count(INIT + "ciliu7"));
        AppConfig.setActiveTime(String.valueOf(now - 168 * h));
        TrackingHelper.intervalCheck();
        // (now / day − 1) * day is midnight UTC of the previous day; with now at 2.5 days in ms it
        // gives the start of day 1.
        AppConfig.setActiveTime(String.valueOf((now / day - 1) * day));
        // After the 168 h case and 97 s of looper time, ciliu7, ciliu and ciliu24h are each sent
        // exactly once.
        tick(97000);
        TrackingHelper.intervalCheck();
        assertEquals(1, count(INIT + "ciliu7"));
        assertEquals(1, count(INIT + "ciliu"));
        assertEquals(1, count(INIT + "ciliu24h"));
    }
}
