// Stand-in for the Bytedance AppLog (Ocean Engine attribution) SDK's init settings.
package com.bytedance.applog;

/**
 * AppLog.init in these stubs reads only appId and channel; the other settings change nothing.
 */
public class InitConfig {

    final String appId;
    final String channel;
    int uriConfig;
    boolean logEnable;
    boolean autoStart;
    boolean autoTrackEnabled;
    boolean deferredALink;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setAutoTrackEnabled(boolean autoTrackEnabled) {
        this.autoTrackEnabled = autoTrackEnabled;
    }

    public void enableDeferredALink() {
        this.deferredALink = true;
    }
}
