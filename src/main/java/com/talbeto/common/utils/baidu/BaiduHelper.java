/*
 * POSTs the image file at path together with the user's uid and hands the callback the reply's
 * result text. The callback completes once for each reply. It gets the result when the JSON reply
 * has code 200, and null for any other code, an unparseable reply or a transport error.
 */
package com.talbeto.common.utils.baidu;

import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.apis.HttpUtils;
import com.talbeto.common.apis.PlainResponse;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Image recognition: the image goes to the server's img_rec, whose result text is handed on
 * (null on failure).
 */
public class BaiduHelper {
    private static final String TAG = "BaiduHelper";

    public static void ocr(String path, DbHelper.OpComplete<String> cb) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppConfig.getUid());
        HttpUtils.post(params, null, ApiUtils.getImageCaptionUrl(), path, new PlainResponse() {
            @Override
            public void onSuccess(String data) {
                String result = null;
                try {
                    JSONObject reply = JSONObject.parseObject(data);
                    // getIntValue gives 0 when code is missing, so such a reply counts as a
                    // failure and result stays null.
                    if (reply.getIntValue("code") == 200) {
                        result = reply.getString("result");
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "ocr reply error:" + e);
                }
                // Sits outside the try, so a parse failure still completes the callback, with
                // null.
                cb.complete(result);
            }

            @Override
            public void onError(String err) {
                Logger.error(TAG, "ocr error:" + err);
                cb.complete(null);
            }
        });
    }
}
