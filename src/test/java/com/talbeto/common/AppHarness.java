package com.talbeto.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.talbeto.comic.R;
import com.talbeto.common.activity.SplashActivity;
import com.talbeto.common.activity.WebViewActivity;
import com.talbeto.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import wendu.dsbridge.BridgeCore;

/**
 * Shared by the tests: starts the backend stand-in, points the runtime config at it, launches the
 * app from SplashActivity, plays the page through the bridge and reads what the page received.
 */
public abstract class AppHarness {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer().start();
        AppApplication.runtimeConfig.setApiHostRelease(server.url());
        AppApplication.runtimeConfig.setWebHostRelease(server.url() + "/web/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until cond holds (10 s at most). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches SplashActivity and follows it into the main web activity. */
    protected WebViewActivity launch() {
        return launchController().get();
    }

    /** As launch(), giving the main web activity's controller (newIntent, pause, stop). */
    protected ActivityController<WebViewActivity> launchController() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        return start(WebViewActivity.class, main);
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    protected static WebView webView(Activity activity) {
        wendu.x5dsbridge.DWebView x5 = activity.findViewById(R.id.x5_webview);
        return (WebView) x5.getView();
    }

    /** Calls a bridge method as the page does; cb names the page's callback of an async call. */
    protected static String call(Activity activity, String method, Object data, String cb) {
        BridgeCore bridge = (BridgeCore) shadowOf(webView(activity)).getJavascriptInterface("_dsbridge");
        com.alibaba.fastjson.JSONObject arg = new com.alibaba.fastjson.JSONObject();
        arg.put("data", data);
        if (cb != null) {
            arg.put("_dscbstub", cb);
        }
        return bridge.call(method, arg.toJSONString());
    }

    /** The last JavaScript the page received, URL-decoded. */
    protected static String lastJs(Activity activity) {
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        try {
            return js == null ? "" : java.net.URLDecoder.decode(js.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return js;
        }
    }
}
