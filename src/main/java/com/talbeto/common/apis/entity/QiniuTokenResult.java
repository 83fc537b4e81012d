/*
 * Reply holder for a key and a token string, each with a getter and a setter.
 */
package com.talbeto.common.apis.entity;

public class QiniuTokenResult {
    private String key;
    private String token;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
