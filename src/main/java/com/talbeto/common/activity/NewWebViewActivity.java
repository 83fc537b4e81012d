package com.talbeto.common.activity;

import android.os.Bundle;
import android.view.View;

import com.talbeto.comic.R;

import wendu.x5dsbridge.DWebView;

/**
 * A child web page opened by the page's newUrl. Its close returns to the parent, which then tells
 * its page childViewClose.
 */
public class NewWebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        url = getIntent().getStringExtra("url");
        WEBVIEW_X5 = getIntent().getBooleanExtra("x5", true);
        mWebView_x5 = (DWebView) findViewById(R.id.x5_webview);
        mWebView_nox5 = (wendu.dsbridge.DWebView) findViewById(R.id.webview);
        if (WEBVIEW_X5) {
            mWebView_nox5.setVisibility(View.GONE);
            mWebView_nox5 = null;
        } else {
            mWebView_x5.setVisibility(View.GONE);
            mWebView_x5 = null;
        }
        init(getIntent().getBooleanExtra("needad", true));
    }

    @Override
    protected void doClose() {
        setResult(RESULT_OK);
        finish();
    }
}
