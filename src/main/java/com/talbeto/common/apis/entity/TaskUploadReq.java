/*
 * Write-only request body of a uid and a boxed tid.
 */
package com.talbeto.common.apis.entity;

public class TaskUploadReq {
    private String uid;
    private Long tid;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }
}
