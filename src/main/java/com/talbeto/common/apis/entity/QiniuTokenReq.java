/*
 * Write-only request body: three string fields set through setters, with no getters to read them
 * back.
 */
package com.talbeto.common.apis.entity;

public class QiniuTokenReq {
    private String uid;
    private String inputkey;
    private String ext;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setInputkey(String inputkey) {
        this.inputkey = inputkey;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
