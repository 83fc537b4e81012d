/*
 * Decides when to start two attribution SDKs, AppLog and Tracking, and which conversion events to
 * report to them. It bases these choices on reward counts, payment amounts and server-supplied
 * thresholds. onCheck and onPaySucceed are the entry points: they read limits from RedLimitHelper,
 * call checkSdkInit, and fire login, register, key and pay events when counts or amounts match
 * those limits. buildExtraMap loads a server list that maps local events to target events, and
 * filterExtraMap walks that list to forward matches through triggerMappedEvent. Each trigger
 * method sends only after innerInitSdk has set inited and otherwise just logs; intervalCheck then
 * repeats to send retention events.
 */
package com.talbeto.common.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.IDataObserver;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.alink.IALinkListener;
import com.talbeto.common.AppApplication;
import com.talbeto.common.apis.entity.RedLimitResult;
import com.talbeto.common.apis.entity.TrackMapItem;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.manager.AdInfo;
import com.reyun.tracking.sdk.Tracking;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TrackingHelper {

    private static String register_time;
    /**
     * Set by callers before a payment; onPaySucceed reads it to choose the extra diamond or
     * subscribe mapping and never clears it.
     */
    public static volatile Integer lastPayId;
    /**
     * Amount of the payment in progress, as a decimal string; onPaySucceed consumes and nulls it
     * so a second call for the same payment does nothing.
     */
    public static volatile String lastPayAmount;
    /**
     * Null until innerInitSdk finishes, then the init timestamp; every send path checks it for
     * null.
     */
    private static Long inited = null;
    private static final String TAG = "TrackingHelper";
    private static final String TARGET_EVENT_PAY = "pay";
    private static final String TARGET_EVENT_REGISTER = "register";
    private static final String TARGET_EVENT_ACTIVE = "active";
    private static final String TARGET_EVENT_KEY = "key";
    public static final String LOCAL_EVENT_PAY = "pay";
    public static final String LOCAL_EVENT_DIAMOND = "diamond";
    public static final String LOCAL_EVENT_SUBSCRIBE = "subscribe";
    public static final String LOCAL_EVENT_START = "start";
    public static final String LOCAL_EVENT_UPLOADFINISH = "uploadfinish";
    /**
     * Keyed by local event name (TrackMapItem.getLocal); each list holds that event's mapping
     * rules in the order the server sent them.
     */
    public static Map<String, List<TrackMapItem>> extraMap = new ConcurrentHashMap<>();

    public static void checkSdkInit(Context context, RedLimitResult retLimit,
                                    int red_count) {
        //防止重复init
        if (inited != null) {
            // Unlocked fast path; innerInitSdk checks again under the class lock, so a race here
            // at most calls it twice without double init.
            return;
        }

        boolean active = false;
        // A stored active time means the SDK was started in an earlier run, so the thresholds
        // below are skipped.
        String active_time = AppConfig.getActiveTime();
        BigDecimal cpm = AppConfig.getFirstCpm();
        if (TextUtils.isEmpty(active_time)) {
            if (retLimit == null) {
                return;
            }

            //首次cpm达到要求才激活
            if (!TextUtils.isEmpty(retLimit.getFirst_cpm())) {
                if (cpm == null) {
                    return;
                }
                BigDecimal need = null;
                try {
                    need = new BigDecimal(retLimit.getFirst_cpm());
                } catch (Exception e) {
                }
                // Both sides are compared as whole hundredths: cpm 0.35 gives 35 and a first_cpm
                // of "0.3" gives 30, so init may go on; a first_cpm that does not parse also
                // blocks init.
                if (need == null || cpm.multiply(new BigDecimal(100)).intValue()
                        < need.multiply(new BigDecimal(100)).intValue()) {
                    return;
                }
            }

            // A null or zero active_count means no reward count is needed. With active_count 3,
            // red_count 2 stays inactive and red_count 3 activates.
            active = retLimit.getActive_count() == null || retLimit.getActive_count() == 0
                    || red_count >= retLimit.getActive_count();
        } else {
            //为了重触发sdk
            active = true;
        }

        if (active) {
            innerInitSdk();
        }
    }

    private static void innerInitSdk() {
        synchronized (TrackingHelper.class) {
            if (inited != null) {
                return;
            }

            Tracking.setDebugMode(AppApplication.runtimeConfig.getDebug());
            Tracking.initWithKeyAndChannelId(AppApplication.getInstance(),
                    AppApplication.runtimeConfig.getTrackingioKey(), "_default_");

            CsjSdkInit();

            // Set after both SDKs are initialised, so the trigger methods never see inited without
            // the SDKs being started.
            inited = System.currentTimeMillis();
            // The active time is written only the first time, so retention days in intervalCheck
            // count from the first activation, not from this run.
            if (TextUtils.isEmpty(AppConfig.getActiveTime()))
                AppConfig.setActiveTime(String.valueOf(System.currentTimeMillis()));
            // Starts the intervalCheck loop 3000 ms after init; new Handler() binds to the calling
            // thread's Looper, so this must run on a thread that has one.
            new Handler().postDelayed(() -> intervalCheck(), 30 * 100);
            Logger.error(TAG, "sdk inited");
        }
    }

    public static void buildExtraMap(String extra) {
        Logger.trace(TAG, "buildExtraMap with:" + extra);
        synchronized (TrackingHelper.class) {
            // Cleared first so each call replaces the whole mapping; a null or empty extra leaves
            // no rules.
            extraMap.clear();

            if (!TextUtils.isEmpty(extra)) {
                List<TrackMapItem> entityList = JSON.parseArray(extra, TrackMapItem.class);
                //list拆成map
                if (entityList != null && !entityList.isEmpty()) {
                    for (TrackMapItem tmp : entityList) {
                        List<TrackMapItem> values = extraMap.get(tmp.getLocal());
                        if (values == null) {
                            values = new ArrayList<>();
                        }

                        values.add(tmp);
                        // Several items with the same local name are appended to one list and are
                        // all checked by filterExtraMap.
                        extraMap.put(tmp.getLocal(), values);
                    }
                }
            }
        }
    }

    /**
     * target事件转跳
     */
    private static void triggerMappedEvent(String target, BigDecimal amt) {
        if (TARGET_EVENT_ACTIVE.equals(target)) {
            // An "active" target can start the SDK without the cpm and count checks in
            // checkSdkInit; innerInitSdk is idempotent.
            innerInitSdk();
        } else if (inited == null) {
            // Not marked as sent, so a later occurrence after init still reports it.
            Logger.error(TAG, "sdk not inited");
        } else if (TARGET_EVENT_REGISTER.equals(target)) {
            // Each target is wrapped in a one-shot key, so register, key and pay fire at most once
            // through mappings even if several rules match.
            triggerUnduplicatedEvent(TARGET_EVENT_REGISTER, () -> triggerRegister());
        } else if (TARGET_EVENT_KEY.equals(target)) {
            triggerUnduplicatedEvent(TARGET_EVENT_KEY, () -> triggerKeyEvent());
        } else if (TARGET_EVENT_PAY.equals(target)) {
            triggerUnduplicatedEvent(TARGET_EVENT_PAY, () -> {
                //amount 为空直接传0.01
                triggerPayEvent(amt == null ? new BigDecimal("0.01") : amt);
            });
        }
    }

    /**
     * 从多tag列表中判断应该触发的event
     */
    public static void filterExtraMap(String event, BigDecimal amt) {
        Logger.trace(TAG, "filterExtraMap:" + event);
        synchronized (TrackingHelper.class) {
            // No rules for this event means nothing is forwarded.
            List<TrackMapItem> list = extraMap.get(event);
            if (list == null) {
                return;
            }

            int local_times = 0;
            for (TrackMapItem item : list) {
                boolean meet_cond_1 = true;
                if (!TextUtils.isEmpty(item.getMoney())) {
                    // A money value that is not a number throws here and stops checking the
                    // remaining rules.
                    BigDecimal need = new BigDecimal(item.getMoney());

                    //金额判断用分比较
                    meet_cond_1 = amt == null ? false :
                            CommonUtils.amount2Cent(amt) >= CommonUtils.amount2Cent(need);
                }

                boolean meet_cond_2 = true;
                if (meet_cond_1) {
                    // Reads the stored count for this event lazily, once per call, and only if
                    // some rule passes the money check; a stored count of 0 is fetched again for
                    // the next rule.
                    if (local_times == 0) local_times = AppConfig.countLocalEvent(event);

                    // Example: a rule with money "6" and count 2, given amt 6.00 and a local count
                    // of 3, passes both checks and triggers its target.
                    meet_cond_2 = item.getCount() == null || local_times >= item.getCount();
                }

                if (meet_cond_1 && meet_cond_2) {
                    // Runs while holding the class lock; innerInitSdk takes the same lock, and the
                    // lock is reentrant, so an "active" target does not deadlock.
                    triggerMappedEvent(item.getTarget(), amt);
                }
            }
        }
    }

    /**
     * csj sdk初始化
     */
    private static void CsjSdkInit() {
        InitConfig config = new InitConfig("YOUR_APPLOG_APP_ID", AppConfig.getChannel());
        config.setUriConfig(0);
        AppLog.setEncryptAndCompress(true);
        config.setLogEnable(AppApplication.runtimeConfig.getDebug());

        // Listeners and observers are registered before AppLog.init below, so they are in place
        // when the SDK starts.
        AppLog.setALinkListener(new IALinkListener() {
            @Override
            public void onALinkData(Map<String, String> map, Exception e) {
                //通过承接页唤醒时的回调
            }

            @Override
            public void onAttributionData(Map<String, String> map, Exception e) {
                //服务端匹配后的归因信息
            }
        });

        AppLog.addDataObserver(new IDataObserver() {
            // 请求数据和ssid成功后会回调该方法
            @Override
            public void onRemoteIdGet(boolean isNewUser, String deviceId, String installId,
                                      String ssid, String clientUdid, String openUdid, String aBDeviceId) {
                AppLog.getDid();
            }

            // sdk请求abtest对应的配置参数，成功后回调
            @Override
            public void onRemoteAbConfigGet(boolean isNewUser, JSONObject sdkConfig) {
                //ab实验命中信息
                Logger.trace("---测试---返回全部进组信息", sdkConfig.toString());
            }

            @Override
            public void onRemoteConfigGet(boolean b, JSONObject jsonObject) {

            }

            @Override
            public void onAbVidsChange(String s, String s1) {

            }

            @Override
            public void onIdLoaded(String deviceId, String installId, String ssId) {

            }

        });

        config.setAutoStart(true);
        config.setAutoTrackEnabled(false);

        config.enableDeferredALink();

        // Needs the InitConfig fully set up first; settings changed on config after this call are
        // not part of the init.
        AppLog.init(AppApplication.getInstance(), config);

        AppLog.setHeaderInfo("csj_attribution", 1);
    }

    public static void onPaySucceed() {
        if (TextUtils.isEmpty(lastPayAmount)) {
            return;
        }

        // A non-numeric amount throws here before the field is cleared, so the same value will
        // fail again on the next call.
        BigDecimal amount = new BigDecimal(lastPayAmount);

        lastPayAmount = null;

        // The running total is updated before onCheck, so any later reader of the total sees this
        // payment.
        AppConfig.setTotalPay(AppConfig.getTotalPay().add(amount));
        TrackingHelper.onCheck(amount);
        filterExtraMap(LOCAL_EVENT_PAY, amount);

        if (lastPayId != null) {
            // Pay id 8 also counts as a diamond purchase and 9 as a subscription; both still go
            // through the plain pay mapping above.
            if (lastPayId == 8) {
                filterExtraMap(LOCAL_EVENT_DIAMOND, amount);
            } else if (lastPayId == 9) {
                filterExtraMap(LOCAL_EVENT_SUBSCRIBE, amount);
            }
        }

    }

    /**
     * 触发各种延迟命令
     */
    public static void onCheck(BigDecimal amount) {
        int red_count = AppConfig.getInspireCount();

        BigDecimal pay_limit = null;
        // Defaults used when no limit result is loaded or a field is null.
        int login_count = 5;
        int reg_count = 2;
        int key_count = 10;

        RedLimitResult limitResult = RedLimitHelper.redLimitResult;
        if (null != limitResult) {
            if (!TextUtils.isEmpty(RedLimitHelper.redLimitResult.getPay_limit())) {
                pay_limit = new BigDecimal(RedLimitHelper.redLimitResult.getPay_limit());
            }

            if (RedLimitHelper.redLimitResult.getLogin_count() != null) {
                login_count = RedLimitHelper.redLimitResult.getLogin_count();
            }

            if (RedLimitHelper.redLimitResult.getReg_count() != null) {
                reg_count = RedLimitHelper.redLimitResult.getReg_count();
            }

            if (RedLimitHelper.redLimitResult.getKey_count() != null) {
                key_count = RedLimitHelper.redLimitResult.getKey_count();
            }

        } else {
            // The fetch result is not waited for, so this call passes a null result to
            // checkSdkInit, which then starts the SDK only if an active time was stored earlier.
            RedLimitHelper.fetchRedLimit();
        }

        //检查sdk初始化
        checkSdkInit(AppApplication.getInstance(), RedLimitHelper.redLimitResult, red_count);

        // Equality tests fire each event only on the exact count, but without a one-shot key, so
        // repeated calls at the same count send again.
        if (red_count == login_count) {
            triggerLogin();
        }

        if (red_count == reg_count) {
            triggerRegister();
        }

        if (red_count == key_count) {
            triggerKeyEvent();
        }

        // Compared in hundredths: amount 12.5 gives 1250 against a pay_limit of "10" giving 1000,
        // so the pay event is sent; with no pay_limit it never is.
        if (amount != null && pay_limit != null &&
                amount.multiply(new BigDecimal(100)).intValue() >=
                        pay_limit.multiply(new BigDecimal(100)).intValue()) {
            triggerPayEvent(amount);
        }
    }

    public static void intervalCheck() {
        try {
            String active_time = AppConfig.getActiveTime();
            if (TextUtils.isEmpty(active_time)) {
                return;
            }

            Long active = Long.parseLong(active_time);
            Long now = System.currentTimeMillis();
            // Divides epoch milliseconds by 86,400,000, giving day numbers on UTC day boundaries.
            // Activation at 23:00 UTC and a check at 01:00 the next UTC day already count as one
            // day apart.
            Long day_active = active / (1000 * 60 * 60 * 24);
            Long day_now = now / (1000 * 60 * 60 * 24);

            //按自然日判断次留/七留
            if (day_now - day_active == 1) {
                triggerUnduplicatedEvent("ciliu", () -> {
                    triggerEvent("ciliu");
                });
            } else if (day_now - day_active == 7) {
                triggerUnduplicatedEvent("ciliu7", () -> {
                    triggerEvent("ciliu7");
                });
            }

            //按激活后满24小时判断
            long diff = now - active;
            // Unlike the day numbers above, this counts whole elapsed days, so ciliu24h fires only
            // when 24 to 48 hours have passed.
            long diff_day = diff / (1000 * 60 * 60 * 24);
            if (diff_day == 1) {
                triggerUnduplicatedEvent("ciliu24h", () -> {
                    triggerEvent("ciliu24h");
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "intervalCheck error:" + e.getMessage());
        }
        // Rescheduled after the try block, so the loop keeps running every 100 seconds even after
        // an exception or with no active time.
        new Handler().postDelayed(() -> intervalCheck(), 100 * 1000);
    }

    /**
     * 一次性数据事件
     */
    public static void triggerUnduplicatedEvent(String event, Runnable runnable) {
        // The stored value marks the event as already handled; an empty value means it has not run
        // yet.
        String date = AppConfig.getUndupEvent(event);
        if (TextUtils.isEmpty(date)) {
            if (runnable != null) {
                runnable.run();
            }
            // Marked after the runnable runs, whether or not the runnable actually sent anything.
            AppConfig.setUndupEvent(event);
        }
    }

    public static void triggerRegister() {
        if (inited != null) {
            AppLog.onEventV3(EventType.REGISTER);
            // Attributes the register to the current user id as a string.
            Tracking.setRegisterWithAccountID(String.valueOf(AppConfig.getUid()));

            Logger.trace(TAG, "send register event");
        } else {
            Logger.error(TAG, "sdk not inited");
        }
    }

    public static void triggerKeyEvent() {
        if (inited != null) {
            AppLog.onEventV3(EventType.KEY_BEHAVIOR);
            Tracking.setEvent("event_12");

            Logger.trace(TAG, "send key event");
        } else {
            Logger.error(TAG, "sdk not inited");
        }
    }

    public static void triggerLogin() {
        if (inited != null) {
            AppLog.onEventV3("login");
            Tracking.setLoginSuccessBusiness(String.valueOf(AppConfig.getUid()));

            Logger.trace(TAG, "send login event");
        } else {
            Logger.error(TAG, "sdk not inited");
        }
    }

    public static void onChat() {

    }

    public static void tenjinOnResume(Context context) {

    }

    public static void triggerPayEvent(BigDecimal amount) {
        if (inited != null) {
            AppLog.onEventV3(EventType.PURCHASE);
            // Each call uses a fresh random order id. The amount is floored to two decimals before
            // becoming a float, so 9.999 is reported as 9.99.
            Tracking.setPayment(UUID.randomUUID().toString(), "weixinpay", "CNY",
                    amount.setScale(2, RoundingMode.FLOOR).floatValue());

            Logger.trace(TAG, "send pay event: " + amount.toPlainString());
        } else {
            Logger.error(TAG, "sdk not inited");
        }
    }

    public static void triggerEvent(String event_name) {
        if (inited != null) {
            AppLog.onEventV3(event_name);
            Tracking.setEvent(event_name);

            Logger.trace(TAG, "send event:" + event_name);
        } else {
            Logger.error(TAG, "sdk not inited");
        }
    }

    public static void triggerSpecialEvent(AdInfo adInfo) {

    }

    /**
     * AppLog event names used by triggerRegister, triggerKeyEvent and triggerPayEvent.
     */
    private class EventType {
        private static final String REGISTER = "grown_attribution_event_register"; // 注册事件
        private static final String AUTHORIZATION = "grown_attribution_event_authorization"; // 登录/授权事件
        private static final String FORM_SUBMIT = "grown_attribution_event_form_submit"; // 表单提交事件
        private static final String ADD_TO_CART = "grown_attribution_event_add_to_cart"; // 加购事件
        private static final String PURCHASE = "grown_attribution_event_purchase"; // 购买事件
        private static final String CUSTOM_REGISTER = "grown_attribution_event_custom_register"; // 自定义注册事件
        private static final String CUSTOM_ACTIVITION =
                "grown_attribution_event_custom_activition"; // 自定义激活事件
        private static final String RETENTION_2D =
                "grown_attribution_event_retention_2d"; // 2日留存
        private static final String AD_PURCHASE = "grown_attribution_event_ad_purchase"; // 广告付费次留事件
        private static final String DOWNLOAD = "grown_attribution_event_download"; // app下载事件
        private static final String DEEPLINK = "grown_attribution_event_deelink"; // 深层链接到达事件
        private static final String APP_RE_ACTIVE_WAKE_UP =
                "grown_attribution_event_app_re_active_wake_up"; // app 重新激活/唤活事件
        private static final String ORDER = "grown_attribution_event_order"; // 订单事件
        private static final String KEY_BEHAVIOR =
                "grown_attribution_event_key_behavior"; // 关键行为事件
    }
}
