/*
 * Write-only request body that pairs a uid and a tid with a file name; tid stays null until set.
 */
package com.talbeto.common.apis.entity;

public class TaskUploadOkReq {
    private String uid;
    private Long tid;
    private String fname;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }
}
