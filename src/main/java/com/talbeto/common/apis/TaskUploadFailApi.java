package com.talbeto.common.apis;

import com.talbeto.common.apis.entity.TaskUploadReq;
import com.talbeto.common.config.AppConfig;

/**
 * Tells the server that the upload for task tid failed; the reply is parsed as a Boolean.
 */
public class TaskUploadFailApi implements HttpService {

    private TaskUploadReq req = new TaskUploadReq();

    public TaskUploadFailApi(Long tid) {
        req.setTid(tid);
    }

    @Override
    public void sendRequest(Response response) {
        // uid is set at send time. The overload below sends the caller's object without one.
        req.setUid(AppConfig.getUid());
        HttpUtils.post(req, Boolean.class,ApiUtils.getTaskUploadFailUrl(), response);
    }

    @Override
    public <T> void sendRequest(T req, Response response) {
        HttpUtils.post(req, Boolean.class,ApiUtils.getTaskUploadFailUrl(), response);
    }
}
