/*
 * Shared constants: the WeChat sign-in broadcast action, the web activity classes other code
 * launches, and two enums that each carry a fixed key.
 */
package com.talbeto.common;

import com.talbeto.common.activity.NewWebViewActivity;
import com.talbeto.common.activity.WebViewActivity;

public class CommonConsts {
    /**
     * Broadcast action of the WeChat sign-in code, and the name of its extra.
     */
    public static final String WX_CODE = "com.talbeto.comic.WX_CODE";
    /**
     * SplashActivity opens WebViewClass through this constant, so changing it here changes which
     * activity the launcher starts.
     */
    public static final Class<?> WebViewClass = WebViewActivity.class;
    public static final Class<?> NewWebClass = NewWebViewActivity.class;

    /**
     * Each result maps to a fixed int through getKey, from Unknown as 0 to Cancelled as 3.
     */
    public enum PayResult {
        Unknown(0),
        Succeed(1),
        Failed(2),
        Cancelled(3);

        private int key;

        PayResult(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }
    }

    /**
     * Each position's key is the same text as its constant name.
     */
    public enum AdPosition {
        Pos_Red_Banner("Pos_Red_Banner"),
        Pos_Red_Info("Pos_Red_Info");

        private String key;

        AdPosition(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
