package com.talbeto.common.apis.entity;

public class TaskUploadReq {
    private String uid;
    private Long tid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Long getTid() {
        return tid;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }
}
