/*
 * Robolectric tests that drive WebViewActivity, its child NewWebViewActivity and SplashActivity
 * through the page bridge. They use the harness helper call(activity, method, data, callbackName)
 * and the harness fake server, then read the outcome from shadows: the last loaded URL, the last
 * evaluated JavaScript, started intents, dialogs and toasts. Each test builds its activity with
 * launch() or launchController(), and the latter keeps the controller so lifecycle steps can be
 * driven by hand. Process-wide state (AppConfig, static fields on WebViewActivity,
 * ForegroundCallbacks and TrackingHelper) carries results between steps. waitFor and settle let
 * background and looper work finish before asserting.
 */
package com.talbeto.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeto.comic.R;
import com.talbeto.common.AppApplication;
import com.talbeto.common.AppHarness;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.dialog.RealNameDialog;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.ForegroundCallbacks;
import com.talbeto.common.utils.RealNameHelper;
import com.talbeto.common.utils.TrackingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest extends AppHarness {

    @Before
    public void resetOncePerProcess() throws Exception {
        // Static fields outlive one test in the same JVM, so the private static flag is set back
        // to false before every test; otherwise a value set by an earlier test would change what
        // loadOk does in a later one.
        Field real = WebViewActivity.class.getDeclaredField("real");
        real.setAccessible(true);
        real.set(null, false);
    }

    @Test
    public void serverDownSchemeLinkAndShowSplash() {
        // The server is stopped first, yet the main page URL is still built and loaded as
        // server.url() + "/web/?uid=...".
        server.stop();
        WebViewActivity web = launch();
        assertTrue(shadowOf(webView(web)).getLastLoadedUrl().startsWith(server.url() + "/web/?uid="));

        // A bare ACTION_VIEW intent, as a scheme link would send, makes the new WebViewActivity
        // finish at once and hand over to SplashActivity.
        WebViewActivity fromLink = start(WebViewActivity.class, new Intent(Intent.ACTION_VIEW)).get();
        assertTrue(fromLink.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(fromLink).getNextStartedActivity().getComponent().getClassName());

        call(web, "showSplash", null, null);
        // showSplash starts the splash asynchronously, so the test waits with peek, which leaves
        // the intent queued for getNextStartedActivity on the next line.
        waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        Activity splash = start(SplashActivity.class, shadowOf(web).getNextStartedActivity()).get();
        assertFalse(splash.isFinishing());
        // Idling the main looper for 2 seconds runs the splash's delayed step; it finishes and
        // starts no further activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void loginMapsUserFilesAndQuitClearsSession() throws Exception {
        WebViewActivity web = launch();
        // The bridge data is a fastjson object, and login copies its uid and token into AppConfig
        // and triggers two red/fetch_limit requests.
        call(web, "login", com.alibaba.fastjson.JSON.parse("{\"uid\":\"u9\",\"token\":\"tk\"}"), null);
        assertEquals("u9", AppConfig.getUid());
        assertEquals("tk", AppConfig.getToken());
        waitFor(() -> server.requests("red/fetch_limit").size() == 2);

        // A file written into the per-user file-server folder is served when the page asks for
        // /web/fileserver/fileserver/<name>; its MIME type follows the extension (a.txt gives
        // text/plain) and its first byte is 'h'.
        File file = new File(CommonUtils.getFileServerForUser(web), "a.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes());
        }
        String fileUrl = server.url() + "/web/fileserver/fileserver/a.txt";
        WebResourceResponse res = shadowOf(webView(web)).getWebViewClient().shouldInterceptRequest(webView(web), fileUrl);
        assertEquals("text/plain", res.getMimeType());
        assertEquals('h', res.getData().read());
        // Other /web paths get null from the interceptor, so the WebView loads them over the
        // network as usual.
        assertNull(shadowOf(webView(web)).getWebViewClient().shouldInterceptRequest(webView(web), server.url() + "/web/x.js"));

        // quit blanks uid and token to empty strings and then calls the page callback named
        // quitCb.
        call(web, "quit", null, "quitCb");
        waitFor(() -> lastJs(web).contains("quitCb("));
        assertEquals("", AppConfig.getUid());
        assertEquals("", AppConfig.getToken());

        // With the current URL on a login page, logout leaves the activity running; the second
        // call covers logout with no current instance and only has to return.
        web.url = "https://web.comicapp.example/login?x=1";
        WebViewActivity.logout();
        settle();
        assertFalse(web.isFinishing());
        WebViewActivity.instance = null;
        WebViewActivity.logout();
    }

    /** Runs what should end the process and returns the exit status it asked for. */
    private static int exitStatusOf(Runnable job) {
        // The replacement manager allows every permission but turns System.exit(status) into a
        // SecurityException whose message is the status, for example exit(0) gives "0" and parses
        // back to 0.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // The empty override is needed because the default check would refuse the
            // setSecurityManager call in finally and any other guarded operation the job makes.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("" + status);
            }
        });
        try {
            job.run();
            // The exit may come from work posted to the main looper after job returns, so settle
            // runs that work inside the try.
            settle();
            // AssertionError is not a SecurityException, so the catch below lets it through and
            // the test fails when nothing exits.
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            return Integer.parseInt(e.getMessage());
        } finally {
            // Restoring the old manager keeps the exit trap from leaking into later tests.
            System.setSecurityManager(old);
        }
    }

    @Test
    public void exitAppAndLogoutEndTheApp() {
        WebViewActivity web = launch();
        // exitApp finishes the activity and exits with status 0; logout while this activity is
        // current also ends the process with 0.
        assertEquals(0, exitStatusOf(() -> call(web, "exitApp", null, null)));
        assertTrue(web.isFinishing());
        assertEquals(0, exitStatusOf(WebViewActivity::logout));
    }

    @Test
    public void loadOkAsksRealNameThenLimitsMinorOnce() {
        // The red/fetch_limit reply supplies young_game_prompt, which later becomes the text of
        // the limit dialog.
        server.redLimit = "{\"young_game_prompt\":\"prompt from server\"}";
        WebViewActivity web = launch();
        // The avi loading view stays visible until the page reports loadOk.
        View avi = web.findViewById(R.id.avi);
        assertEquals(View.VISIBLE, avi.getVisibility());
        call(web, "loadOk", null, null);
        settle();
        assertEquals(View.GONE, avi.getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RealNameDialog);

        // Submitting with empty fields only shows a toast; no real_auth request is sent.
        dialog.findViewById(R.id.real_submit).performClick();
        assertEquals("请输入姓名和身份证号", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests("user/real_auth").isEmpty());

        ((EditText) dialog.findViewById(R.id.real_name)).setText("张三");
        // The ID number is a 6-digit prefix, a yyyyMMdd birth date ten years before today and 4
        // more characters, 18 in all, so the holder is a minor and
        // RealNameHelper.shouldBeLimited() turns true.
        String birth = LocalDate.now().minusYears(10).format(DateTimeFormatter.BASIC_ISO_DATE);
        ((EditText) dialog.findViewById(R.id.real_id_number)).setText("110101" + birth + "1234");
        dialog.findViewById(R.id.real_submit).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("张三", server.requests("user/real_auth").get(0).fields.get("name"));
        assertTrue(RealNameHelper.shouldBeLimited());
        // Past the end of the minors' play window, should the run fall in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3601));
        // After that wait the newest dialog is the limit prompt, and it shows the server's text.
        Dialog indulge = ShadowDialog.getLatestDialog();
        assertTrue(indulge.isShowing());
        assertEquals("prompt from server", ((TextView) indulge.findViewById(android.R.id.message)).getText().toString());

        indulge.dismiss();
        // The latest dialog is still the dismissed one after a second loadOk, so the limit dialog
        // is raised only once.
        call(web, "loadOk", null, null);
        settle();
        assertTrue(ShadowDialog.getLatestDialog() == indulge);
    }

    @Test
    public void adultGoesOnWithoutDialogs() {
        // With a stored real age of 30, loadOk opens neither the real-name dialog nor the limit
        // dialog.
        AppConfig.setRealAge(30);
        WebViewActivity web = launch();
        call(web, "loadOk", null, null);
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedLoadShows404AndRefreshReloads() {
        WebViewActivity web = launch();
        String failing = server.url() + "/web/broken";
        // A load error on the page URL swaps in the bundled go404.html asset, while refresh
        // reloads the URL that failed rather than the asset.
        shadowOf(webView(web)).getWebViewClient().onReceivedError(webView(web), -2, "down", failing);
        assertEquals("file:///android_asset/go404.html", shadowOf(webView(web)).getLastLoadedUrl());
        call(web, "refresh", null, null);
        settle();
        assertEquals(failing, shadowOf(webView(web)).getLastLoadedUrl());
    }

    @Test
    public void newUrlOpensChildWhoseCloseReturnsToParent() {
        WebViewActivity web = launch();
        // newUrl starts CommonConsts.NewWebClass for a result; the child loads the given url, and
        // hasad=false leaves needAd false.
        call(web, "newUrl", com.alibaba.fastjson.JSON.parse("{\"url\":\"https://child.example/p\",\"hasad\":false,\"x5\":false}"), null);
        Intent intent = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(CommonConsts.NewWebClass.getName(), intent.getComponent().getClassName());
        NewWebViewActivity child = start(NewWebViewActivity.class, intent).get();
        assertEquals("https://child.example/p", shadowOf(webView(child)).getLastLoadedUrl());
        assertFalse(child.needAd);

        // close finishes the child with RESULT_OK; handing that result to the parent makes it post
        // childViewClose to its page.
        call(child, "close", null, null);
        settle();
        assertTrue(child.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        shadowOf(web).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(lastJs(web).contains("\"method\":\"childViewClose\""));

        // goMainWeb starts a fresh activity with MAIN_URL set to the main page URL and finishes
        // the current one.
        call(web, "goMainWeb", null, null);
        Intent main = shadowOf(web).getNextStartedActivity();
        assertTrue(main.getStringExtra(WebViewActivity.MAIN_URL).startsWith(server.url() + "/web/?uid="));
        assertTrue(web.isFinishing());
    }

    @Test
    public void backAsksPageOrQuitsOnSecondPress() {
        WebViewActivity web = launch();
        // When the page has claimed back, a back press is passed to it as onBack. Without that
        // claim, the first press shows a toast and a second press finishes the activity.
        call(web, "setCanBack", true, null);
        web.onBackPressed();
        assertTrue(lastJs(web).contains("\"method\":\"onBack\""));
        assertFalse(web.isFinishing());

        call(web, "setCanBack", false, null);
        web.onBackPressed();
        assertEquals("2秒内再操作一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void pageUtilitiesAndLifecycleNotifications() {
        ActivityController<WebViewActivity> ctl = launchController();
        WebViewActivity web = ctl.get();
        call(web, "setLightStatusBar", false, null);
        settle();
        assertFalse(web.isDarkStatusBar);
        // getScreenParam answers with a JSON string holding screenHeight from the display metrics,
        // and isUsingX5 answers code 0 with data false.
        assertTrue(call(web, "getScreenParam", null, null).contains("\"screenHeight\":" + web.getResources().getDisplayMetrics().heightPixels));
        assertEquals("{\"code\":0,\"data\":false}", call(web, "isUsingX5", null, null));
        call(web, "keepScreenOn", true, null);
        settle();
        assertTrue((web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call(web, "keepScreenOn", false, null);
        settle();
        assertEquals(0, web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Pause posts WillResignActive and resume posts DidBecomeActive. Moving lastBackground
        // 11000 ms into the past makes the restart look like a long absence, so playBackAd is
        // posted without waiting in real time.
        ctl.pause();
        assertTrue(lastJs(web).contains("[\"WillResignActive\"]"));
        ctl.stop();
        ForegroundCallbacks.lastBackground = System.currentTimeMillis() - 11000;
        ctl.restart();
        assertTrue(lastJs(web).contains("[\"playBackAd\"]"));
        ctl.resume();
        assertTrue(lastJs(web).contains("[\"DidBecomeActive\"]"));
    }

    @Test
    public void payResultReachesPageAndTracksSuccessOnce() {
        ActivityController<WebViewActivity> ctl = launchController();
        WebViewActivity web = ctl.get();
        // pay stores the order id in TrackingHelper.lastPayId. The result comes back as a new
        // intent carrying PAY_RESULT: Succeed reaches the page as onPayResult with "1" and adds
        // 6.5 to the total paid.
        call(web, "pay", com.alibaba.fastjson.JSON.parse("{\"id\":8,\"amount\":\"6.5\"}"), null);
        assertEquals(Integer.valueOf(8), TrackingHelper.lastPayId);
        Intent paid = new Intent().putExtra(WebViewActivity.PAY_RESULT, CommonConsts.PayResult.Succeed.getKey());
        ctl.newIntent(paid);
        assertTrue(lastJs(web).contains("\"method\":\"onPayResult\",\"data\":[\"1\"]"));
        // compareTo is used because BigDecimal.equals also compares scale, so 6.5 and 6.50 would
        // differ.
        assertEquals(0, new BigDecimal("6.5").compareTo(AppConfig.getTotalPay()));
        // Delivering the same success intent again leaves the total at 6.5, so each success is
        // counted once.
        ctl.newIntent(paid);
        assertEquals(0, new BigDecimal("6.5").compareTo(AppConfig.getTotalPay()));

        call(web, "setLightStatusBar", true, null);
        settle();
        // Taken after settle, this snapshot shows that an intent without PAY_RESULT and one with
        // the Unknown key evaluate no JavaScript.
        String before = shadowOf(webView(web)).getLastEvaluatedJavascript();
        ctl.newIntent(new Intent());
        ctl.newIntent(new Intent().putExtra(WebViewActivity.PAY_RESULT, CommonConsts.PayResult.Unknown.getKey()));
        assertEquals(before, shadowOf(webView(web)).getLastEvaluatedJavascript());
    }

    @Test
    public void weixinCodeAndShareReachThePage() {
        ActivityController<WebViewActivity> ctl = launchController();
        WebViewActivity web = ctl.get();
        // After registration, a WX_CODE broadcast reaches the page as weixinAuthCode. An empty
        // code is dropped, so the last script still holds code42.
        call(web, "registerWeixinReceiver", null, null);
        web.sendBroadcast(new Intent(CommonConsts.WX_CODE).putExtra(CommonConsts.WX_CODE, "code42"));
        settle();
        assertTrue(lastJs(web).contains("\"method\":\"weixinAuthCode\",\"data\":[\"code42\"]"));
        web.sendBroadcast(new Intent(CommonConsts.WX_CODE).putExtra(CommonConsts.WX_CODE, ""));
        settle();
        assertTrue(lastJs(web).contains("code42"));

        // share opens a chooser that wraps a send intent carrying the text. shareCb fires on the
        // next resume and is not repeated on the one after.
        call(web, "share", com.alibaba.fastjson.JSON.parse("{\"title\":\"t\",\"text\":\"see this\"}"), "shareCb");
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("see this", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        ctl.pause().resume();
        assertTrue(lastJs(web).contains("shareCb("));
        ctl.pause().resume();
        assertFalse(lastJs(web).contains("shareCb("));
    }

    @Test
    public void cachedUrlsAreServedFromCacheForBothKinds() {
        WebViewActivity web = launch();
        String url = server.url() + "/files/pic.png";
        server.files.put("pic.png", new byte[]{1, 2, 3});
        com.talbeto.common.web.FakeWebServer.addCacheUrl(server.url() + "/files/");
        // The first request under a registered cache prefix returns null, so the WebView fetches
        // it, while the file is downloaded to its cache path in the background. Once that file
        // exists, the same URL is served from it with a MIME type taken from the extension.
        assertNull(shadowOf(webView(web)).getWebViewClient().shouldInterceptRequest(webView(web), url));
        waitFor(() -> new File(com.talbeto.common.web.FakeWebServer.getCacheDest(url)).isFile());
        WebResourceResponse res = shadowOf(webView(web)).getWebViewClient().shouldInterceptRequest(webView(web), url);
        assertEquals("image/png", res.getMimeType());
        // Passing true selects the X5 variant, which returns the X5 WebResourceResponse type with
        // data attached.
        Object x5 = com.talbeto.common.web.FakeWebServer.filterWithFakeWeb(AppApplication.getInstance(), url, true);
        assertTrue(x5 instanceof com.tencent.smtt.export.external.interfaces.WebResourceResponse);
        assertNotNull(((com.tencent.smtt.export.external.interfaces.WebResourceResponse) x5).getData());
    }
}
