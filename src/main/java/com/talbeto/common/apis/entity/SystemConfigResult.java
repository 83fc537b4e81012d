package com.talbeto.common.apis.entity;

import com.talbeto.common.manager.vo.Pos;

import java.util.Map;

/**
 * The system config from the server: the ad positions by name.
 */
public class SystemConfigResult {
    private Map<String, Pos> position;

    public Map<String, Pos> getPosition() {
        return position;
    }

    public void setPosition(Map<String, Pos> position) {
        this.position = position;
    }

    /**
     * The named position, or null when the config has none by that name.
     */
    public Pos getPos(String key) {
        return position == null ? null : position.get(key);
    }
}
