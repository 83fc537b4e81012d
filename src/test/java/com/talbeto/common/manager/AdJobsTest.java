/*
 * Robolectric tests of the ad bridge in WebViewActivity. Each test launches the activity through
 * the shared harness and calls a page bridge method: displayAd, bannerControl or infoAdControl. It
 * then advances the main looper with tick and checks four things: the reply script, the view
 * placed last into the activity_main layout, the events recorded by the fake server, and the
 * counters kept in AppConfig. Static SDK stubs such as AdError.failNextLoad and ATAdInfo.testEcpm
 * steer load failures and ecpm values, and they are reset before every test.
 */
package com.talbeto.common.manager;

import static com.talbeto.common.utils.TrackingHelperTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.*;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.*;
import com.anythink.nativead.api.ATNativeAdView;
import com.bytedance.applog.AppLog;
import com.talbeto.comic.R;
import com.talbeto.common.*;
import com.talbeto.common.activity.WebViewActivity;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.utils.*;
import com.umeng.commonsdk.service.UMGlobalContext;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest extends AppHarness {
    @Before
    public void reset() throws Exception {
        // Reuses TrackingHelperTest's clearing of static state (tracking flag, stub event lists,
        // VideoAdManager maps) so ads and events from earlier tests don't leak in.
        new TrackingHelperTest().reset();
    }

    /**
     * Waits until RedLimitHelper holds a red-limit result and then runs 10 ms of looper, so ad
     * code that reads server config sees the fake server's answers.
     */
    ActivityController<WebViewActivity> go() {
        ActivityController<WebViewActivity> c = launchController();
        TrackingHelperTest.settle();
        return c;
    }

    /**
     * Reads the payload between the first '(' and the last ')' of the latest script and returns
     * data[0]; a reply like f({data:[{name:'reward',display:true}]}) yields
     * {name:'reward',display:true}.
     */
    static JSONObject adresult(Activity a, String pos) {
        call(a, "displayAd", pos, null);
        // 10 ms of main-looper time lets the posted display and callback work run before the reply
        // is read.
        tick(10);
        String js = lastJs(a);
        return JSON.parseObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONArray("data").getJSONObject(0);
    }

    /**
     * New ad views are added as the last child of activity_main, so the last child is the one just
     * placed; cast throws ClassCastException if something else was added after it.
     */
    static <T extends View> T placed(Activity a, Class<T> cls) {
        RelativeLayout main = a.findViewById(R.id.activity_main);
        return cls.cast(main.getChildAt(main.getChildCount() - 1));
    }

    static RelativeLayout.LayoutParams lp(View v) {
        return (RelativeLayout.LayoutParams) v.getLayoutParams();
    }

    Map<String, String> event() {
        // The fake server records events off the test thread, so this waits for at least one
        // before taking the first.
        waitFor(() -> !server.events.isEmpty());
        return server.events.get(0);
    }

    /**
     * Counts distinct __s values of videoerror rows in umeng's local ua.db; the sleep gives its
     * writer a head start, and a missing file counts as zero.
     */
    static long videoerrors() throws Exception {
        Thread.sleep(100);
        File f = UMGlobalContext.getAppContext().getDatabasePath("ua.db");
        return !f.exists() ? 0 : DatabaseUtils.longForQuery(SQLiteDatabase.openDatabase(f.getPath(), null, 0),
                "select count(distinct __s) from __et where __e='videoerror'", null);
    }

    @Test
    public void displayAdPlaysPreparedRewardedVideo() {
        // With reg_count 1, the single rewarded play below is expected to send the register event
        // asserted at the end.
        server.redLimit = "{reg_count:1}";
        // Group counter r1 starts at "3"; one play must step it to "4".
        AppConfig.setAdgruop("r1", "3");
        WebViewActivity web = go().get();
        JSONObject r = adresult(web, "reward");
        assertEquals("reward", r.getString("name"));
        assertTrue(r.getBoolean("display") && r.getJSONObject("result").getBoolean("reward"));
        assertEquals(1, AppConfig.getVideoCount());
        assertEquals("4", AppConfig.getAdgruop("r1"));
        assertTrue(AppLog.events.contains("onEventV3:grown_attribution_event_register"));
    }

    @Test
    public void displayAdRules() throws Exception {
        // Four positions: a (CSJ inspire, startIndex 2), b (TopOn inspire), f (TopOn full video)
        // and Pos_Red_Banner (banner code only); after one display each, x reads "3" and y reads
        // "1".
        server.sysConfig = "{position:{a:{name:'a',adconfig:[{code:'x',sub_type:'CSJMsdk_Inspire',startIndex:2}]},"
                + "b:{adconfig:[{code:'y',sub_type:'TopOn_Inspire'}]},f:{adconfig:[{code:'z',sub_type:'TopOn_FullVideo'}]},"
                + "Pos_Red_Banner:{name:'c',adconfig:[{code:'b1'}]}}}";
        ActivityController<WebViewActivity> c = go();
        WebViewActivity web = c.get();
        assertTrue(adresult(web, "a").getBoolean("display"));
        assertTrue(adresult(web, "b").getBoolean("display"));
        assertTrue(adresult(web, "f").getBoolean("display"));
        assertEquals("3", AppConfig.getAdgruop("x"));
        assertEquals("1", AppConfig.getAdgruop("y"));
        // Baseline taken because ua.db may already hold rows; the two refused displays below must
        // add exactly two.
        long before = videoerrors();
        assertFalse(adresult(web, "nope").getBoolean("display"));
        assertFalse(adresult(web, "Pos_Red_Banner").getBoolean("display"));
        // After changing the channel and setting the dictionary flag on the red-limit result, the
        // same unknown position is displayed.
        AppApplication.runtimeConfig.setChannel("90137");
        RedLimitHelper.redLimitResult.setDictionary(true);
        assertTrue(adresult(web, "nope").getBoolean("display"));
        // Flushes umeng; the loop then advances the looper a second at a time for up to 15 s until
        // both rows appear.
        com.umeng.analytics.MobclickAgent.onKillProcess(web);
        // umeng stores events on its own worker, which can lag by seconds.
        long end = System.currentTimeMillis() + 15000;
        while (videoerrors() < before + 2 && System.currentTimeMillis() < end) {
            tick(1000);
        }
        assertEquals(before + 2, videoerrors());
    }

    @Test
    public void bannerShownAtBottomAndHidden() {
        AppApplication.runtimeConfig.setBannerBottomMargin(7);
        WebViewActivity web = go().get();
        call(web, "bannerControl", JSON.parse("{show:true,bottom:true}"), null);
        tick(10);
        ATBannerView b = placed(web, ATBannerView.class);
        int w = web.getResources().getDisplayMetrics().widthPixels;
        assertEquals(w, lp(b).width);
        // Banner height is width / 6.4, so a 320 px wide screen gives a 50 px banner.
        assertEquals((int) (w / 6.4f), lp(b).height);
        assertEquals(RelativeLayout.TRUE, lp(b).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(7, lp(b).bottomMargin);
        // Show event carries banner code b1 and sub_type TopOn_Banner from the default config.
        assertEquals(Map.of("action", "show", "code", "b1", "pos", "Pos_Red_Banner", "sub_type", "TopOn_Banner"), event());
        call(web, "bannerControl", JSON.parse("{show:false}"), null);
        tick(10);
        // Hiding must detach the same view instance.
        assertNull(b.getParent());
    }

    @Test
    public void bannerRules() {
        AppApplication.runtimeConfig.setBannerTopMargin(9);
        WebViewActivity web = go().get();
        // The first banner load fails, so at 4900 ms the view is placed at the top with no show
        // event; the show comes from a load that lands within the next 200 ms.
        AdError.failNextLoad = true;
        call(web, "bannerControl", JSON.parse("{show:true}"), null);
        tick(4900);
        ATBannerView b = placed(web, ATBannerView.class);
        assertEquals(RelativeLayout.TRUE, lp(b).getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(9, lp(b).topMargin);
        assertTrue(server.events.isEmpty());
        tick(200);
        assertEquals("show", event().get("action"));
    }

    @Test
    public void infoAdPlacedWithStyleAndImpressionReported() {
        // Stub ecpm 1.5 must come back in the event as advalue {"cpm":"1.5"}.
        ATAdInfo.testEcpm = 1.5;
        WebViewActivity web = go().get();
        call(web, "infoAdControl", JSON.parse("{enable:true,bottomH:50}"), null);
        tick(10);
        ATNativeAdView v = placed(web, ATNativeAdView.class);
        // The default info ad is 300x200 dp, and bottomH 50 becomes a 50 dp bottom margin.
        assertEquals(ScreenUtil.dp2px(web, 300), lp(v).width);
        assertEquals(ScreenUtil.dp2px(web, 200), lp(v).height);
        assertEquals(ScreenUtil.dp2px(web, 50), lp(v).bottomMargin);
        assertEquals(Map.of("action", "show", "code", "n1", "pos", "Pos_Red_Info", "sub_type", "TopOn_Native",
                "advalue", "{\"cpm\":\"1.5\"}"), event());
        assertTrue(AppLog.events.contains("onEventV3:event_1"));
        call(web, "infoAdControl", JSON.parse("{enable:false}"), null);
        tick(10);
        assertNull(v.getParent());
    }

    @Test
    public void infoAdRules() {
        server.sysConfig = "{position:{Pos_Red_Info:{name:'i',adconfig:[{code:'n2'}]}}}";
        AdError.failNextLoad = true;
        WebViewActivity web = go().get();
        // The launch load fails first. Each of the next ten failures is followed by another load
        // within 2000 + 2000k ms (4 s for k = 1, 22 s for k = 10), which consumes the flag. After
        // that, no load happens within 30 s, so the flag stays set.
        for (int k = 1; k <= 11; k++) {
            AdError.failNextLoad = true;
            tick(k == 11 ? 30000 : 2000 + 2000 * k);
            assertEquals(k == 11, AdError.failNextLoad);
        }
        AdError.failNextLoad = false;
        // percentH 40 centres the 284 dp view at 40% of the screen height from the top:
        // bottomMargin = h − 0.4h − ih/2, e.g. h=2000, ih=568 gives 916.
        call(web, "infoAdControl", JSON.parse("{enable:true,percentH:40}"), null);
        tick(1000);
        ATNativeAdView v = placed(web, ATNativeAdView.class);
        int h = ScreenUtil.getScreenHeight(web), ih = ScreenUtil.dp2px(web, 284);
        assertEquals(ScreenUtil.dp2px(web, 375), lp(v).width);
        assertEquals(ih, lp(v).height);
        assertEquals(h - 40 * h / 100 - ih / 2, lp(v).bottomMargin);
    }
}
