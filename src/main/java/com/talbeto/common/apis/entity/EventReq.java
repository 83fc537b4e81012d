package com.talbeto.common.apis.entity;

public class EventReq {
    private String pos;
    private String code;
    private String sub_type;
    private String action;
    private String advalue;

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSub_type() {
        return sub_type;
    }

    public void setSub_type(String sub_type) {
        this.sub_type = sub_type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAdvalue() {
        return advalue;
    }

    public void setAdvalue(String advalue) {
        this.advalue = advalue;
    }
}
