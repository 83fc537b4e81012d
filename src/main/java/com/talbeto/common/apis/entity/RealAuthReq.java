/*
 * Real-name check body of uid, name and ID number, set once in the constructor.
 */
package com.talbeto.common.apis.entity;

public class RealAuthReq {
    private String uid;
    private String name;
    private String idcard;

    public RealAuthReq(String uid, String name, String idcard) {
        this.uid = uid;
        this.name = name;
        this.idcard = idcard;
    }
}
