// Stand-in for the TopOn (AnyThink) SDK's ATAdInfo: the info of one shown ad.
package com.anythink.core.api;

public class ATAdInfo {

    /** Ecpm given to new infos; only a test sets it. */
    public static double testEcpm = 0;

    private final double ecpm;
    private final String placementId;

    public ATAdInfo(String placementId) {
        this.ecpm = testEcpm;
        this.placementId = placementId;
    }

    public double getEcpm() {
        return ecpm;
    }

    public String getTopOnPlacementId() {
        return placementId;
    }

    @Override
    public String toString() {
        return "ATAdInfo{placementId=" + placementId + ", ecpm=" + ecpm + "}";
    }
}
