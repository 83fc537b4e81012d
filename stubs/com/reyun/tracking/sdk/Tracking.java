// Stand-in for the Reyun TrackingIO SDK: the init and each event are logged and kept in events;
// nothing is sent anywhere.
package com.reyun.tracking.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracking {

    private static final String TAG = "Tracking";

    /** Everything recorded, oldest first, e.g. "init:<key>:<channel>", "setPayment:weixinpay:CNY:6.78". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private static volatile boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
        record("init:" + appKey + ":" + channelId);
    }

    public static void setRegisterWithAccountID(String accountId) {
        record("setRegisterWithAccountID:" + accountId);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        record("setLoginSuccessBusiness:" + accountId);
    }

    public static void setEvent(String eventName) {
        record("setEvent:" + eventName);
    }

    /** The transaction id is logged but left out of the recorded string. */
    public static void setPayment(String transactionId, String paymentType, String currencyType,
                                  float amount) {
        Log.i(TAG, "payment transaction " + transactionId);
        record("setPayment:" + paymentType + ":" + currencyType + ":" + amount);
    }

    private static void record(String event) {
        Log.i(TAG, event);
        events.add(event);
    }
}
