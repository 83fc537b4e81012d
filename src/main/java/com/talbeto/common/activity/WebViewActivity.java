/*
 * Hosts the app's web page in a WebView and gates use of the app behind real-name verification and
 * a play-time limit. onCreate reads the page address from the launch intent and keeps only one of
 * the two WebView widgets, chosen by WEBVIEW_X5. It then points FakeWebServer at the web host's
 * fileserver path and calls init. doLoadUrl and doLoadOk override base-class hooks: the first
 * starts the spinner and loads the URL, the second hides it and starts the real-name check. That
 * check can end in a blocking dialog that exits the process.
 */
package com.talbeto.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.talbeto.comic.R;
import com.talbeto.common.AppApplication;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.dialog.RealNameDialog;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.RealNameHelper;
import com.talbeto.common.utils.RedLimitHelper;
import com.talbeto.common.utils.TrackingHelper;
import com.talbeto.common.web.FakeWebServer;
import com.wang.avi.AVLoadingIndicatorView;

public class WebViewActivity extends BaseActivity {
    public static final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * Intent extra keys: MAIN_URL carries the page to load, and PAY_RESULT carries an int payment
     * result that onNewIntent reads.
     */
    public static final String MAIN_URL = "MAIN_URL";
    public static final String NEED_LOGIN = "NEED_LOGIN";
    public static final String PAY_RESULT = "PAY_RESULT";
    public static final String WX_CODE = "code";
    private AVLoadingIndicatorView avi;
    /**
     * Set in onCreate to the most recently created activity and read by the static logout; nothing
     * in this class clears it.
     */
    public static WebViewActivity instance;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace(TAG, "onCreate");

        setContentView(R.layout.activity_web_view);

        instance = this;
        // With no MAIN_URL the activity hands off to SplashActivity and finishes. The early return
        // skips WebView setup and init, so nothing after it has run in that case.
        url = getIntent().getStringExtra(MAIN_URL);
        if (TextUtils.isEmpty(url)) {
            Intent intent = new Intent(this, SplashActivity.class);
            Logger.trace(TAG, "from schema, goto splash first");
            startActivity(intent);
            this.finish();
            overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
            return;
        }

        mWebView_x5 = findViewById(R.id.x5_webview);
        mWebView_nox5 = findViewById(R.id.webview);
        // Only one WebView is kept: the other is hidden and its field set to null, so later code
        // reaches only the selected widget.
        if (WEBVIEW_X5) {
            mWebView_nox5.setVisibility(View.GONE);
            mWebView_nox5 = null;
        } else {
            mWebView_x5.setVisibility(View.GONE);
            mWebView_x5 = null;
        }
        // Set before init so the file server address exists before any page loads. No slash is
        // inserted, so a host ending in '/' gives host/fileserver and one without gives
        // hostfileserver.
        FakeWebServer.setFileServerUrl(ApiUtils.getWebHostUrl() + "fileserver");
        this.init(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshStatusBarColor();
        // Unknown is the default when the extra is absent, so intents without a payment result
        // skip the web callback. Any other value goes to the page's onPayResult handler as a
        // string, and only Succeed is also tracked.
        int pay_result = intent.getIntExtra(PAY_RESULT, CommonConsts.PayResult.Unknown.getKey());
        if (pay_result != CommonConsts.PayResult.Unknown.getKey()) {
            Logger.error(TAG, "--------------lalalal pay result:" + pay_result);

            mWebView.callHandler("onPayResult", new Object[]{"" + pay_result});

            if (pay_result == CommonConsts.PayResult.Succeed.getKey()) {
                TrackingHelper.onPaySucceed();
            }
        }
    }

    @Override
    protected void doLoadOk() {
        // The 1 ms delay moves hiding the spinner and the real-name flow into a later handler
        // message instead of running them inside the load callback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hiddenLoadingDialog();
                continueWithRealName();
            }
        }, 1);
    }

    /**
     * 开始加载
     */
    protected void showLoadingDialog() {
        if (avi != null) {
            avi.setIndicatorColor(Color.RED);
            avi.smoothToShow();
        }
    }

    /**
     * 加载结束
     */
    protected void hiddenLoadingDialog() {
        if (avi != null) {
            avi.hide();
        }
    }


    /**
     * Shows a non-cancelable notice whose only button finishes the activity and ends the process.
     * The text is a fixed prompt unless RedLimitHelper holds a fetched young_game_prompt.
     */
    private void showIndulgeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("应用温馨提示");
        String prompt = "根据国家防沉迷通知的相关要求，由于您是未成年人，仅能在周五、周六、周日以及法定节假日20时至21时进入应用。";
        if (RedLimitHelper.redLimitResult != null && RedLimitHelper.redLimitResult.getYoung_game_prompt() != null) {
            prompt = RedLimitHelper.redLimitResult.getYoung_game_prompt();
        }
        builder.setMessage(prompt);
        builder.setCancelable(false);
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WebViewActivity.this.finish();
                System.exit(0);
            }
        });
        AlertDialog adialog = builder.create();
        adialog.show();
    }

    protected void showReal() {
        Logger.trace("RealNameDialog", "onload ok");
        // Marks the real-name flow as done, so a later continueWithRealName returns at once.
        if (!real) {
            real = true;
        }
    }

    /**
     * Does nothing unless shouldBeLimited is true. isPlayTime is treated as seconds left: 0 or
     * less shows the limit dialog now, and 90 schedules it after 90000 ms.
     */
    private void checkRealAuthTime() {
        if (RealNameHelper.shouldBeLimited()) {
            int playTime = RealNameHelper.isPlayTime();
            if (playTime <= 0) {
                showIndulgeDialog();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showIndulgeDialog();
                    }
                }, playTime * 1000);
            }
        }
    }

    /**
     * Runs at most once per process because real is static and set before any dialog appears. If
     * verification is required, the time check waits for RealNameDialog's success callback;
     * otherwise it runs directly.
     */
    private void continueWithRealName() {
        if (real) {
            return;
        }
        real = true;
        if (RealNameHelper.shouldRealAuth()) {
            new RealNameDialog(mContext, handler, new RealNameDialog.RealNameDialogListener() {
                @Override
                public void onSuccessAuth() {
                    checkRealAuthTime();
                }
            }).show();
        } else {
            checkRealAuthTime();
        }
    }

    /**
     * Static, so every instance shares it for the life of the process.
     */
    private static boolean real;

    @Override
    public void doLoadUrl() {
        // The spinner is looked up here, not in onCreate; the show and hide helpers do nothing
        // while it is null. runtimeConfig's showLoading decides whether it spins during the load.
        avi = findViewById(R.id.avi);
        if (avi != null) {
            if (AppApplication.runtimeConfig.getShowLoading()) {
                showLoadingDialog();
            } else {
                hiddenLoadingDialog();
            }
        }
        Logger.trace(TAG, "loading url:" + url);
        mWebView.loadUrl(url);
    }

    public void _logout(DbHelper.OpComplete jshandler) {
        this.doQuit(jshandler);
    }

    /**
     * The check and exitApp run on the activity's handler. A url containing '/login' after its
     * first character makes the call do nothing; a url starting with '/login' (index 0) still
     * exits.
     */
    public static void logout() {
        if (WebViewActivity.instance != null) {
            WebViewActivity.instance.handler.post(() -> {
                if (WebViewActivity.instance.url.indexOf("/login") > 0) {
                    return;
                }
                WebViewActivity.instance.exitApp();
            });
        }
    }

    /**
     * The flag change is posted to handler instead of being applied on the caller's thread.
     */
    public void keepScreenOn(boolean xon) {
        handler.post(() -> {
            if (xon)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }
}
