package com.talbeto.common.manager.vo;

import java.util.List;

/**
 * An ad position of the system config: its name and its ad units, in the order they are tried.
 */
public class Pos {
    private String name;
    private List<AdParams> adconfig;

    public interface AdShowHandler {
        boolean show(Pos pos, AdParams adConfig);
    }

    public enum AdAction {
        Click("click"),
        Show("show");

        private String key;

        AdAction(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public enum AdSubType {
        TopOn_Inspire("TopOn_Inspire"),
        TopOn_FullVideo("TopOn_FullVideo"),
        CSJMsdk_FullVideo("CSJMsdk_FullVideo"),
        CSJMsdk_Inspire("CSJMsdk_Inspire");

        private String key;

        AdSubType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AdParams> getAdconfig() {
        return adconfig;
    }

    public void setAdconfig(List<AdParams> adconfig) {
        this.adconfig = adconfig;
    }

    /**
     * Offers the ad units to h in order and stops at the first one it shows. False when none shows.
     */
    public boolean doAdShow(AdShowHandler h) {
        if (adconfig == null) {
            return false;
        }
        for (AdParams one : adconfig) {
            if (h.show(this, one)) {
                return true;
            }
        }
        return false;
    }
}
