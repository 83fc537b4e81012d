package com.talbeto.common.utils;

import com.talbeto.common.AppApplication;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.apis.HttpUtils;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.apis.entity.RedLimitResult;
import com.talbeto.common.config.AppConfig;

/**
 * Fetches the server's red limits, which decide when the tracking SDKs start and what they report.
 */
public class RedLimitHelper {
    private static final String TAG = "RedLimitHelper";
    public static RedLimitResult redLimitResult;

    public static void fetchRedLimit() {
        fetchRedLimit(null);
    }

    /** onLoaded runs once the reply has built the tracking map and passed the SDK gate. */
    public static void fetchRedLimit(Runnable onLoaded) {
        HttpUtils.post(new Object(), RedLimitResult.class, ApiUtils.getRedLimitUrl(), new Response() {
            @Override
            public void onSuccess(ResponseResult data) {
                if (data.getData() == null) {
                    return;
                }
                redLimitResult = (RedLimitResult) data.getData();
                TrackingHelper.buildExtraMap(redLimitResult.getTrack_map());
                TrackingHelper.checkSdkInit(AppApplication.getInstance(), redLimitResult, AppConfig.getVideoCount());
                if (onLoaded != null) {
                    onLoaded.run();
                }
            }

            @Override
            public void onError(Integer errCode, String errMsg) {
                Logger.error(TAG, "fetch red limit failed:" + errCode + " " + errMsg);
            }
        });
    }
}
