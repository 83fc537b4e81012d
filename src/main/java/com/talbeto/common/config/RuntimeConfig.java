/*
 * Plain bean that fastjson fills from the runtime config asset, with a getter and a setter for
 * each field. The debug flag chooses between a debug and a release host for each of four services:
 * api, web, login and boot. The other fields are identifiers, two service keys, screen options and
 * banner layout numbers. A field missing from the asset keeps its Java default, so a missing debug
 * reads false and a missing host stays null.
 */
package com.talbeto.common.config;

/**
 * Settings read from the runtime config asset at start. Hosts come in a debug and a release
 * variant; ApiUtils picks one by getDebug() on every call.
 */
public class RuntimeConfig {
    /**
     * False when the asset omits it or fails to load, since AppApplication then falls back to a
     * new RuntimeConfig that holds only Java defaults.
     */
    private boolean debug;
    /**
     * Four host pairs follow, one Debug and one Release field for each service; each stays null
     * unless the asset names it.
     */
    private String apiHostDebug;
    private String apiHostRelease;
    private String webHostDebug;
    private String webHostRelease;
    private String loginHostDebug;
    private String loginHostRelease;
    private String bootHostDebug;
    private String bootHostRelease;
    /**
     * gtype, versionName and channel are plain text from the asset; AppConfig.getChannel returns
     * channel unchanged, null included.
     */
    private String gtype;
    private String versionName;
    private String channel;
    /**
     * Two service keys read from the asset, each null when missing.
     */
    private String trackingioKey;
    private String umengKey;
    /**
     * These screen flags default to false when missing, so a config without them turns none of
     * these modes on.
     */
    private boolean fullScreen;
    private boolean screenPortrait;
    private boolean showLoading;
    /**
     * The banner ratio and both margins default to 0 when the asset leaves them out.
     */
    private float bannerRation;
    private int bannerTopMargin;
    private int bannerBottomMargin;

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getApiHostDebug() {
        return apiHostDebug;
    }

    public void setApiHostDebug(String apiHostDebug) {
        this.apiHostDebug = apiHostDebug;
    }

    public String getApiHostRelease() {
        return apiHostRelease;
    }

    public void setApiHostRelease(String apiHostRelease) {
        this.apiHostRelease = apiHostRelease;
    }

    public String getWebHostDebug() {
        return webHostDebug;
    }

    public void setWebHostDebug(String webHostDebug) {
        this.webHostDebug = webHostDebug;
    }

    public String getWebHostRelease() {
        return webHostRelease;
    }

    public void setWebHostRelease(String webHostRelease) {
        this.webHostRelease = webHostRelease;
    }

    public String getLoginHostDebug() {
        return loginHostDebug;
    }

    public void setLoginHostDebug(String loginHostDebug) {
        this.loginHostDebug = loginHostDebug;
    }

    public String getLoginHostRelease() {
        return loginHostRelease;
    }

    public void setLoginHostRelease(String loginHostRelease) {
        this.loginHostRelease = loginHostRelease;
    }

    public String getBootHostDebug() {
        return bootHostDebug;
    }

    public void setBootHostDebug(String bootHostDebug) {
        this.bootHostDebug = bootHostDebug;
    }

    public String getBootHostRelease() {
        return bootHostRelease;
    }

    public void setBootHostRelease(String bootHostRelease) {
        this.bootHostRelease = bootHostRelease;
    }

    public String getGtype() {
        return gtype;
    }

    public void setGtype(String gtype) {
        this.gtype = gtype;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getTrackingioKey() {
        return trackingioKey;
    }

    public void setTrackingioKey(String trackingioKey) {
        this.trackingioKey = trackingioKey;
    }

    public String getUmengKey() {
        return umengKey;
    }

    public void setUmengKey(String umengKey) {
        this.umengKey = umengKey;
    }

    public boolean getFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean getScreenPortrait() {
        return screenPortrait;
    }

    public void setScreenPortrait(boolean screenPortrait) {
        this.screenPortrait = screenPortrait;
    }

    public boolean getShowLoading() {
        return showLoading;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public float getBannerRation() {
        return bannerRation;
    }

    public void setBannerRation(float bannerRation) {
        this.bannerRation = bannerRation;
    }

    public int getBannerTopMargin() {
        return bannerTopMargin;
    }

    public void setBannerTopMargin(int bannerTopMargin) {
        this.bannerTopMargin = bannerTopMargin;
    }

    public int getBannerBottomMargin() {
        return bannerBottomMargin;
    }

    public void setBannerBottomMargin(int bannerBottomMargin) {
        this.bannerBottomMargin = bannerBottomMargin;
    }
}
