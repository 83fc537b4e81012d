/*
 * Builds an EventReq from an ad position, its params and an action key, and posts it to the event
 * URL. Callers get no outcome: success is ignored, and a failure is only logged with the action
 * key.
 */
package com.talbeto.common.apis;

import com.talbeto.common.apis.entity.EventReq;
import com.talbeto.common.manager.vo.AdParams;
import com.talbeto.common.manager.vo.Pos;
import com.talbeto.common.utils.Logger;

/**
 * Reports an ad show or click to the server. advalue, when given, is JSON such as {"cpm":"1.5"}.
 */
public class EventApi {
    private static final String TAG = "EventApi";

    public static void triggerEvent(Pos pos, AdParams params, Pos.AdAction action) {
        // Shortcut for reports without a price; advalue is sent as null.
        triggerEvent(pos, params, action, null);
    }

    public static void triggerEvent(Pos pos, AdParams params, Pos.AdAction action, String advalue) {
        EventReq req = new EventReq();
        req.setPos(pos.getName());
        req.setCode(params.getCode());
        req.setSub_type(params.getSub_type());
        req.setAction(action.getKey());
        req.setAdvalue(advalue);
        // The result class is null because nothing is read from the reply.
        HttpUtils.post(req, null, ApiUtils.getEventUrl(), new Response() {
            @Override
            public void onSuccess(ResponseResult data) {
            }

            @Override
            public void onError(Integer errCode, String errMsg) {
                Logger.error(TAG, "event " + action.getKey() + " failed:" + errCode + " " + errMsg);
            }
        });
    }
}
