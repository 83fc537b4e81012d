// Stand-in for the TopOn (AnyThink) SDK's loaded native ad: an express ad that reports its
// impression once it is prepared in a container.
package com.anythink.nativead.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.anythink.core.api.ATAdInfo;

public class NativeAd {

    private final ATAdInfo adInfo;
    private ATNativeDislikeListener dislikeListener;
    private ATNativeEventListener eventListener;

    NativeAd(String placementId) {
        this.adInfo = new ATAdInfo(placementId);
    }

    public void setDislikeCallbackListener(ATNativeDislikeListener listener) {
        this.dislikeListener = listener;
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        this.eventListener = listener;
    }

    public boolean isNativeExpress() {
        return true;
    }

    /** Puts the ad's content (the given view, or a blank one) into the container. */
    public void renderAdContainer(ATNativeAdView container, View content) {
        container.removeAllViews();
        container.addView(content != null ? content : new View(container.getContext()));
    }

    public void prepare(final ATNativeAdView view, ATNativePrepareExInfo info) {
        new Handler(Looper.getMainLooper()).post(() -> eventListener.onAdImpressed(view, adInfo));
    }
}
