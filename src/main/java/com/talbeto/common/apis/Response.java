/*
 * Callback for parsed replies: a ResponseResult on success, or an error code and message.
 */
package com.talbeto.common.apis;

public interface Response {
    void onSuccess(ResponseResult data);

    void onError(Integer errCode, String errMsg);
}
