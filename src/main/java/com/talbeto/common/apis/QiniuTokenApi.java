/*
 * Requests an upload token for an input key and extension by posting a QiniuTokenReq to the mapi
 * base URL plus a fixed path; the reply's result is parsed as a QiniuTokenResult.
 */
package com.talbeto.common.apis;

import com.talbeto.common.apis.entity.QiniuTokenReq;
import com.talbeto.common.apis.entity.QiniuTokenResult;
import com.talbeto.common.config.AppConfig;

public class QiniuTokenApi implements HttpService {

    private QiniuTokenReq req = new QiniuTokenReq();
    private static final String url = "/comic/qiniu_token";

    public QiniuTokenApi(String inputkey, String ext) {
        req.setInputkey(inputkey);
        req.setExt(ext);
    }

    @Override
    public void sendRequest(Response response) {
        // The uid is read when sending, not at construction; the overload below posts the caller's
        // object without setting it.
        req.setUid(AppConfig.getUid());
        HttpUtils.post(req, QiniuTokenResult.class ,ApiUtils.getMapiBaseUrl()+url, response);
    }

    @Override
    public <T> void sendRequest(T req, Response response) {
        HttpUtils.post(req, QiniuTokenResult.class ,ApiUtils.getMapiBaseUrl()+url, response);
    }
}
