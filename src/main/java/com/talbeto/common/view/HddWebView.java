package com.talbeto.common.view;

/**
 * What the app needs of either web view (system or x5): load a page and call one of the page's
 * registered handlers.
 */
public interface HddWebView {
    void loadUrl(String url);

    void callHandler(String method, Object[] args);
}
