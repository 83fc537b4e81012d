/*
 * Holds a reply's status code and parsed payload; createBySuccess builds one with code 200 around
 * the given data.
 */
package com.talbeto.common.apis;

public class ResponseResult {
    private int code;
    private Object data;

    public static ResponseResult createBySuccess(Object data) {
        ResponseResult result = new ResponseResult();
        result.code = 200;
        result.data = data;
        return result;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
