package com.talbeto.common.utils;

import android.app.Application;

import com.talbeto.common.AppApplication;
import com.talbeto.common.config.AppConfig;
import com.umeng.commonsdk.UMConfigure;

/**
 * Starts the umeng SDK: preInit before the user has agreed to the privacy terms, init once after.
 */
public class ThirdPartySDKHelper {
    private static boolean inited = false;

    public static void initNoPrivacy(Application app) {
        UMConfigure.preInit(app, AppApplication.runtimeConfig.getUmengKey(), AppConfig.getChannel());
    }

    public static void init(Application app) {
        if (inited) {
            return;
        }
        inited = true;
        UMConfigure.init(app, AppApplication.runtimeConfig.getUmengKey(), AppConfig.getChannel(),
                UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
