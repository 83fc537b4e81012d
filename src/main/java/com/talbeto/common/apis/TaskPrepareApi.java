/*
 * Sends a prepare request with type, old, duration and thumb through the encoded post and reads
 * the reply's result as a Long.
 */
package com.talbeto.common.apis;

import com.talbeto.common.apis.entity.TaskPrepareReq;
import com.talbeto.common.config.AppConfig;

public class TaskPrepareApi implements HttpService {

    private TaskPrepareReq req = new TaskPrepareReq();

    public TaskPrepareApi(int type, Long old, Integer duration, String thumb) {
        req.setType(type);
        req.setOld(old);
        req.setDuration(duration);
        req.setThumb(thumb);
    }

    @Override
    public void sendRequest(Response response) {
        // The uid is set when sending. HttpUtils skips fields that are null, so a null old or
        // duration is not sent.
        req.setUid(AppConfig.getUid());
        HttpUtils.post(req, Long.class,ApiUtils.getTaskPrepareUrl(), response);
    }

    @Override
    public <T> void sendRequest(T req, Response response) {
        HttpUtils.post(req, Long.class,ApiUtils.getTaskPrepareUrl(), response);
    }
}
