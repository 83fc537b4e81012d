/*
 * Launcher screen that starts two requests at once, the server system config and the red limit,
 * and opens the main web when the config request ends, whether it succeeded or not. A returned
 * config is saved through AppConfig before the main web opens. The red limit fetch runs on its
 * own, and its callback filters the local start event through TrackingHelper. Started with
 * EXTRA_ONLY_SHOW, it makes no requests and closes itself after a short delay.
 */
package com.talbeto.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talbeto.comic.R;
import com.talbeto.common.CommonConsts;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.apis.HttpUtils;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.apis.entity.SystemConfigResult;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.RedLimitHelper;
import com.talbeto.common.utils.TrackingHelper;

/**
 * The launcher. It loads the system config and the red limit, then opens the main web. With
 * EXTRA_ONLY_SHOW it only shows itself for a moment and returns to the page.
 */
public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";
    public static final String EXTRA_ONLY_SHOW = "EXTRA_ONLY_SHOW";
    private static final long ONLY_SHOW_TIME = 1500;
    /**
     * Static flag set on each creation, which other code can read to learn that the splash has
     * been shown in this process.
     */
    public static boolean splashShowed = false;
    /**
     * Guards openMainWeb so that each splash instance starts the main web at most once.
     */
    private boolean mainOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashShowed = true;
        getWindow().setBackgroundDrawableResource(android.R.color.white);
        if (getIntent().getBooleanExtra(EXTRA_ONLY_SHOW, false)) {
            // Finishes after ONLY_SHOW_TIME, 1500 ms, with no network work, and returns to
            // whatever lies underneath.
            new Handler().postDelayed(this::finish, ONLY_SHOW_TIME);
            return;
        }
        HttpUtils.post(new Object(), SystemConfigResult.class, ApiUtils.getSystemCfgUrl(), new Response() {
            @Override
            public void onSuccess(ResponseResult data) {
                // A success without data leaves the stored config untouched, so any config saved
                // earlier stays in use.
                if (data.getData() != null) {
                    AppConfig.setSystemConfig((SystemConfigResult) data.getData());
                }
                openMainWeb();
            }

            @Override
            public void onError(Integer errCode, String errMsg) {
                Logger.error(TAG, "system config error:" + errCode + " " + errMsg);
                // A failed config request still opens the main web, so a network failure never
                // leaves the app stuck on the splash.
                openMainWeb();
            }
        });
        RedLimitHelper.fetchRedLimit(() -> TrackingHelper.filterExtraMap(TrackingHelper.LOCAL_EVENT_START, null));
    }

    private void openMainWeb() {
        // isFinishing covers a user who left the splash before the config request returned.
        if (mainOpened || isFinishing()) {
            return;
        }
        mainOpened = true;
        Intent intent = new Intent(this, CommonConsts.WebViewClass);
        intent.putExtra(WebViewActivity.MAIN_URL, ApiUtils.getMainUrl(null, this));
        startActivity(intent);
        finish();
        // overridePendingTransition takes effect only after startActivity and finish, so it is the
        // last step.
        overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
    }
}
