// Stand-in for the Bytedance AppLog (Ocean Engine attribution) SDK: the init and each event are
// logged and kept in events; nothing is sent anywhere.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import com.bytedance.applog.alink.IALinkListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AppLog {

    private static final String TAG = "AppLog";
    private static final String DID = UUID.randomUUID().toString();

    /** Everything recorded, oldest first, e.g. "init:<appId>:<channel>", "onEventV3:login". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private static final List<IDataObserver> observers = new ArrayList<>();
    private static final Map<String, Object> headers = new ConcurrentHashMap<>();
    private static volatile InitConfig config;
    private static volatile IALinkListener aLinkListener;
    private static volatile boolean encryptAndCompress;

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        record("init:" + initConfig.appId + ":" + initConfig.channel);
    }

    public static void onEventV3(String event) {
        record("onEventV3:" + event);
    }

    public static void setEncryptAndCompress(boolean enable) {
        encryptAndCompress = enable;
    }

    public static void setALinkListener(IALinkListener listener) {
        aLinkListener = listener;
    }

    /**
     * Observers are kept but never called here, unlike AppLog, which reports ids and config to
     * them.
     */
    public static synchronized void addDataObserver(IDataObserver observer) {
        observers.add(observer);
    }

    /**
     * A random UUID per process here, not AppLog's server-issued device id.
     */
    public static String getDid() {
        return DID;
    }

    public static void setHeaderInfo(String key, Object value) {
        headers.put(key, value);
    }

    private static void record(String event) {
        Log.i(TAG, event);
        events.add(event);
    }
}
