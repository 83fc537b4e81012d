/*
 * Manages video ads from the ad SDK, one Slot per ad code, each holding a rewarded ad or an
 * interstitial chosen by the sub type's suffix. prepareAd creates the slot on first use and starts
 * a load, reporting the outcome once to an optional callback; displayVideoAd shows a ready ad and
 * records the listener for that display. SDK callbacks report impressions and clicks through
 * EventApi and pass prices to TrackingHelper. On close they tell the listener whether a reward was
 * earned, then start loading the next ad. setContext must be called before the first prepareAd.
 */
package com.talbeto.common.manager;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.talbeto.common.apis.EventApi;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.manager.vo.AdParams;
import com.talbeto.common.manager.vo.Pos;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.TrackingHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one rewarded (*_Inspire) or full-screen (*_FullVideo) video ad per ad code, loaded ahead,
 * and reports each display's outcome to the VideoAdInterface given to displayVideoAd.
 */
public class VideoAdManager {
    private static final String TAG = "VideoAdManager";
    private static final VideoAdManager instance = new VideoAdManager();

    public interface VideoAdInterface {
        void adResult(String pos, boolean display, Object result);
    }

    /**
     * One ad code's ad object and the position, params and listener of its current display.
     */
    private class Slot {
        String code;
        /**
         * Only one of rewardAd and fullAd is set, fixed when the slot is created; load, isReady
         * and show use whichever is non-null.
         */
        ATRewardVideoAd rewardAd;
        ATInterstitial fullAd;
        Pos pos;
        AdParams params;
        VideoAdInterface listener;
        /**
         * One-shot: loaded clears it before the call, so each prepareAd callback runs at most
         * once, and the reload after a close reports to no one.
         */
        DbHelper.OpComplete<Boolean> loadCb;
        /**
         * Reset on each display, set by the SDK's reward callback, and reported on close.
         */
        boolean rewarded;

        void load() {
            if (rewardAd != null) {
                rewardAd.load();
            } else {
                fullAd.load();
            }
        }

        boolean isReady() {
            return rewardAd != null ? rewardAd.isAdReady() : fullAd.isAdReady();
        }

        void show(Activity activity) {
            if (rewardAd != null) {
                rewardAd.show(activity);
            } else {
                fullAd.show(activity);
            }
        }

        void loaded(boolean ok) {
            // Clearing the field before the call lets cb call prepareAd again and register a new
            // callback without it being wiped.
            DbHelper.OpComplete<Boolean> cb = loadCb;
            loadCb = null;
            if (cb != null) {
                cb.complete(ok);
            }
        }
    }

    private Context context;
    private final Map<String, Slot> slots = new HashMap<>();
    /**
     * Last group per code, kept in memory; with no seed from setPendingGroup the first rewarded
     * close counts from 0.
     */
    private final Map<String, Integer> pendingGroups = new HashMap<>();
    private boolean displaying;

    public static VideoAdManager shared() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPendingGroup(String code, int group) {
        pendingGroups.put(code, group);
    }

    public void beginDisplayVideo() {
        displaying = true;
    }

    public void endDisplayVideo() {
        displaying = false;
    }

    /**
     * Loads the ad of code, creating it on first use. cb, when given, gets true once it is loaded
     * and false when the load fails (or subType is no video type).
     */
    public void prepareAd(String code, String subType, Pos pos, AdParams params, DbHelper.OpComplete<Boolean> cb) {
        Slot slot = slots.get(code);
        // An existing slot keeps its ad object and its first pos and params; later calls only
        // replace the callback and reload, so subType matters only on first use.
        if (slot == null) {
            slot = new Slot();
            slot.code = code;
            // The suffix picks the kind: a sub type ending in _Inspire makes a rewarded ad, one
            // ending in _FullVideo an interstitial.
            if (subType != null && subType.endsWith("_Inspire")) {
                slot.rewardAd = new ATRewardVideoAd(context, code);
                slot.rewardAd.setAdListener(rewardListener(slot));
            } else if (subType != null && subType.endsWith("_FullVideo")) {
                slot.fullAd = new ATInterstitial(context, code);
                slot.fullAd.setAdListener(fullListener(slot));
            } else {
                // A null or unknown sub type is never stored, so the next call with the same code
                // starts over.
                Logger.error(TAG, "not a video ad type:" + subType);
                if (cb != null) {
                    cb.complete(false);
                }
                return;
            }
            slots.put(code, slot);
            slot.pos = pos;
            slot.params = params;
        }
        // A second prepareAd before the first load ends replaces cb, so only the latest caller
        // hears the result.
        slot.loadCb = cb;
        slot.load();
    }

    /**
     * Shows the prepared ad of params' code. False, and a new load started, when it is not ready.
     */
    public boolean displayVideoAd(Activity activity, Pos pos, AdParams params, VideoAdInterface listener) {
        Slot slot = slots.get(params.getCode());
        // Not ready covers a code never prepared and one whose load is still running or has
        // failed; the fallback load has no callback, so the caller must try again later.
        if (slot == null || !slot.isReady()) {
            Logger.trace(TAG, "video ad not ready:" + params.getCode());
            prepareAd(params.getCode(), params.getSub_type(), pos, params, null);
            return false;
        }
        // Replaced on each display, so the SDK callbacks that follow report against the latest
        // display.
        slot.pos = pos;
        slot.params = params;
        slot.listener = listener;
        // Cleared so that a reward earned on an earlier display cannot carry into this one.
        slot.rewarded = false;
        slot.show(activity);
        return true;
    }

    private void onImpression(Slot slot, ATAdInfo info) {
        String advalue = null;
        // Only a positive eCPM counts: the first one is saved as the first CPM, and each one goes
        // out as advalue, so an eCPM of 2.25 gives {"cpm":"2.25"}.
        if (info.getEcpm() > 0) {
            if (AppConfig.getFirstCpm() == null) {
                AppConfig.setFirstCpm(BigDecimal.valueOf(info.getEcpm()));
            }
            JSONObject priceObj = new JSONObject();
            priceObj.put("cpm", String.valueOf(info.getEcpm()));
            advalue = priceObj.toJSONString();
        }
        EventApi.triggerEvent(slot.pos, slot.params, Pos.AdAction.Show, advalue);
        // TrackingHelper gets the price even when it is 0 or less, unlike the server event.
        TrackingHelper.triggerSpecialEvent(new AdInfo(info.getEcpm(), info.getTopOnPlacementId()));
    }

    private void onClose(Slot slot) {
        JSONObject result = new JSONObject();
        result.put("code", slot.code);
        // The result always carries the reward flag; interstitial closes report false, since only
        // the rewarded listener ever sets it.
        result.put("reward", slot.rewarded);
        if (slot.listener != null) {
            slot.listener.adResult(slot.pos.getName(), true, result);
        }
        // Starts the next load at once so the code is ready for its next display.
        slot.load();
    }

    private void onPlayFailed(Slot slot, AdError adError) {
        Logger.error(TAG, "video ad play failed:" + slot.code + " " + adError);
        // A failed play reports display false with no result and, unlike a close, starts no
        // reload.
        if (slot.listener != null) {
            slot.listener.adResult(slot.pos.getName(), false, null);
        }
    }

    private ATRewardVideoListener rewardListener(final Slot slot) {
        return new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                slot.loaded(true);
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                Logger.error(TAG, "rewarded video load failed:" + slot.code + " " + adError);
                slot.loaded(false);
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
                onImpression(slot, adInfo);
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
                onPlayFailed(slot, adError);
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
                // The count is saved before TrackingHelper.onCheck runs, so any read of it there
                // already includes this video.
                AppConfig.setVideoCount(AppConfig.getVideoCount() + 1);
                TrackingHelper.onCheck(null);
                Integer group = pendingGroups.get(slot.code);
                // Moves the group up by one, so null becomes 1 and a seeded 3 becomes 4; the new
                // value is saved as text and kept in memory for the next close.
                int next = (group == null ? 0 : group) + 1;
                AppConfig.setAdgruop(slot.code, String.valueOf(next));
                pendingGroups.put(slot.code, next);
                onClose(slot);
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
                EventApi.triggerEvent(slot.pos, slot.params, Pos.AdAction.Click);
            }

            @Override
            public void onReward(ATAdInfo adInfo) {
                // Only marks the slot; the reward is reported when the ad closes.
                slot.rewarded = true;
            }
        };
    }

    private ATInterstitialListener fullListener(final Slot slot) {
        return new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                slot.loaded(true);
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                Logger.error(TAG, "full video load failed:" + slot.code + " " + adError);
                slot.loaded(false);
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo adInfo) {
                EventApi.triggerEvent(slot.pos, slot.params, Pos.AdAction.Click);
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo adInfo) {
                // Interstitials record their impression when shown, while rewarded ads do so at
                // play start.
                onImpression(slot, adInfo);
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo adInfo) {
                // Unlike a rewarded close, this leaves the video count and the ad group unchanged.
                onClose(slot);
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo adInfo) {
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo adInfo) {
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                // A video error in an interstitial takes the same failure path as a failed
                // rewarded play.
                onPlayFailed(slot, adError);
            }
        };
    }
}
