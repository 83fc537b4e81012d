/*
 * Body of an ad event report: the position name, the ad code and sub type, the action key, and an
 * optional advalue JSON string with a price. It has setters only and is filled by EventApi.
 */
package com.talbeto.common.apis.entity;

public class EventReq {
    private String pos;
    private String code;
    private String sub_type;
    private String action;
    private String advalue;

    public void setPos(String pos) {
        this.pos = pos;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSub_type(String sub_type) {
        this.sub_type = sub_type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAdvalue(String advalue) {
        this.advalue = advalue;
    }
}
