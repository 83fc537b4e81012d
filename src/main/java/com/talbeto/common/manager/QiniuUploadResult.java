/*
 * Holds one upload outcome. buildErr sets only the error message and buildSuccess only the storage
 * key, leaving the other field null, so whichever field is set shows which case happened.
 */
package com.talbeto.common.manager;

public class QiniuUploadResult {
    private String err;
    private String key;

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public static QiniuUploadResult buildErr(String err) {
        QiniuUploadResult ret = new QiniuUploadResult();
        ret.setErr(err);
        return ret;
    }

    public static QiniuUploadResult buildSuccess(String key) {
        QiniuUploadResult ret = new QiniuUploadResult();
        ret.setKey(key);
        return ret;
    }
}
