/*
 * Write-only request body: a uid, a numeric type, an old value as Long, a duration and a thumb
 * string. Every number field is boxed, so any field left unset stays null.
 */
package com.talbeto.common.apis.entity;

public class TaskPrepareReq {
    private String uid;
    private Integer type;
    private Long old;
    private Integer duration;
    private String thumb;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setOld(Long old) {
        this.old = old;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
