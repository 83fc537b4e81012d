// Stand-in for the TopOn (AnyThink) SDK's AdError. Also holds the one test switch of the ad
// stand-ins: failNextLoad makes the next load of any ad type fail once.
package com.anythink.core.api;

public class AdError {

    /** Only a test sets this; the next load of any ad fails and the switch goes back to false. */
    public static boolean failNextLoad = false;

    private final String desc;

    public AdError(String desc) {
        this.desc = desc;
    }

    /** Called by the ad stand-ins on each load: the error to report, or null when the load fills. */
    public static synchronized AdError takeLoadFailure() {
        if (!failNextLoad) {
            return null;
        }
        failNextLoad = false;
        return new AdError("no fill (test)");
    }

    @Override
    public String toString() {
        return "AdError{desc=" + desc + "}";
    }
}
