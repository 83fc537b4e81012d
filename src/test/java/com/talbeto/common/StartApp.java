/*
 * A test that only reports and asserts nothing. It launches the app from its splash screen against
 * the local BackendServer and prints the server URL and every request the backend recorded with
 * its fields. It also prints the URL the main web view loaded and whether the _dsbridge interface
 * was registered.
 */
package com.talbeto.common;

import static org.robolectric.Shadows.shadowOf;

import com.talbeto.common.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: the app launched under Robolectric against the backend stand-in,
 * printing what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {

    @Test
    public void start() {
        System.out.println("backend stand-in at " + server.url());
        WebViewActivity web = launch();
        server.requests.forEach(r -> System.out.println("backend got " + r.path + " " + r.fields));
        System.out.println("main web loaded " + shadowOf(webView(web)).getLastLoadedUrl());
        System.out.println("bridge registered: " + (shadowOf(webView(web)).getJavascriptInterface("_dsbridge") != null));
    }
}
