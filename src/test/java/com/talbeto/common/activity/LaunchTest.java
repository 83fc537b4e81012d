/*
 * Checks the launch path. The splash screen fetches the system config once, then opens the main
 * web activity. That activity's URL is built from the stored uid, token and channel, and it has a
 * registered JavaScript bridge. The first-launch flag for the current version is cleared when the
 * activity is destroyed.
 */
package com.talbeto.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.talbeto.common.AppHarness;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppHarness {

    @Test
    public void splashLoadsConfigAndOpensMainWeb() {
        // Set before launch so the main URL carries them, and the assertion below expects them as
        // the first two query parameters.
        AppConfig.setUid("u1");
        AppConfig.setToken("t1");
        ActivityController<WebViewActivity> main = launchController();
        WebViewActivity web = main.get();
        // Exactly one request shows the splash screen fetched the config only once.
        assertEquals(1, server.requests("multigames/sys_config").size());
        assertTrue(AppConfig.getSystemConfig().getPos("reward") != null);
        Uri loaded = Uri.parse(shadowOf(webView(web)).getLastLoadedUrl());
        assertTrue(loaded.toString().startsWith(server.url() + "/web/?uid=u1&token=t1"));
        assertEquals("official", loaded.getQueryParameter("appchannel"));
        assertTrue(shadowOf(webView(web)).getJavascriptInterface("_dsbridge") != null);
        // The first launch of a version ends when the main web closes.
        String version = CommonUtils.getSoftwareVersionName(web);
        assertTrue(AppConfig.isFirstEnterApp(version));
        // Only driving the controller through pause, stop and destroy clears the first-launch
        // flag.
        main.pause().stop().destroy();
        assertFalse(AppConfig.isFirstEnterApp(version));
    }
}
