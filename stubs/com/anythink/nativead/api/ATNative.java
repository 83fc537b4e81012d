// Stand-in for the TopOn (AnyThink) SDK's native ad loader: every request fills and caches one ad.
package com.anythink.nativead.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;

import java.util.Map;

public class ATNative {

    private final String placementId;
    private final ATNativeNetworkListener listener;
    private Map<String, Object> localExtra;
    private boolean loading;
    private boolean ready;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public void makeAdRequest() {
        loading = true;
        final AdError error = AdError.takeLoadFailure();
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            if (error != null) {
                listener.onNativeAdLoadFail(error);
            } else {
                ready = true;
                listener.onNativeAdLoaded();
            }
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loading, ready);
    }

    /** Hands out the cached ad, which is then used up; null when none is ready. */
    public NativeAd getNativeAd() {
        if (!ready) {
            return null;
        }
        ready = false;
        return new NativeAd(placementId);
    }
}
