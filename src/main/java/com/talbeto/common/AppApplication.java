/*
 * Sets up process-wide state when the app starts: it keeps a static handle to itself, parses the
 * bundled runtime config asset into a RuntimeConfig, initializes xUtils, and registers the
 * callbacks that track the activity in front. Other classes read this state through the static
 * instance and runtimeConfig fields, so both are null until onCreate has run.
 */
package com.talbeto.common;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.talbeto.common.config.RuntimeConfig;
import com.talbeto.common.utils.ForegroundCallbacks;
import com.talbeto.common.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.xutils.x;

public class AppApplication extends Application {
    private static final String TAG = "AppApplication";
    private static final String RUNTIME_CONFIG_ASSET = "runtime_config.json";
    private static AppApplication instance;
    public static RuntimeConfig runtimeConfig;
    /**
     * The listener of the activity in front; ForegroundCallbacks reports to it.
     */
    public static ForegroundCallbacks.Listener foregroundCallbacksListener;

    public static AppApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The config is loaded first in onCreate so later steps and other classes can read
        // runtimeConfig.
        runtimeConfig = loadRuntimeConfig();
        x.Ext.init(this);
        registerActivityLifecycleCallbacks(new ForegroundCallbacks());
    }

    private RuntimeConfig loadRuntimeConfig() {
        try (InputStream in = getAssets().open(RUNTIME_CONFIG_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies the asset in 4096-byte chunks until read reports no more bytes.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), RuntimeConfig.class);
        } catch (Exception e) {
            Logger.error(TAG, "load runtime config error:" + e);
            return new RuntimeConfig();
        }
    }
}
