// Stand-in for the TopOn (AnyThink) SDK's banner view: every load fills and is shown at once.
package com.anythink.banner.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public class ATBannerView extends FrameLayout {

    private String placementId;
    private ATBannerListener listener;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    /**
     * Puts no ad view inside the banner and reports a show right after each fill, unlike the SDK,
     * which shows its ad within this view.
     */
    public void loadAd() {
        final AdError error = AdError.takeLoadFailure();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                listener.onBannerFailed(error);
            } else {
                listener.onBannerLoaded();
                listener.onBannerShow(new ATAdInfo(placementId));
            }
        });
    }
}
