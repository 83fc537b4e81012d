package com.talbeto.common.apis.entity;

public class TaskPrepareReq {
    private String uid;
    private Integer type;
    private Long old;
    private Integer duration;
    private String thumb;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getOld() {
        return old;
    }

    public void setOld(Long old) {
        this.old = old;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
