package com.talbeto.common.apis.entity;

public class QiniuTokenReq {
    private String uid;
    private String inputkey;
    private String ext;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getInputkey() {
        return inputkey;
    }

    public void setInputkey(String inputkey) {
        this.inputkey = inputkey;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
