package com.talbeto.common.manager;

/**
 * The price and ad unit of one shown ad, handed to TrackingHelper.
 */
public class AdInfo {
    private double ecpm;
    private String placementId;

    public AdInfo(double ecpm, String placementId) {
        this.ecpm = ecpm;
        this.placementId = placementId;
    }

    public double getEcpm() {
        return ecpm;
    }
}
