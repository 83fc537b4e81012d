/*
 * Reports a finished upload for task tid with file name fname through the encoded post and reads
 * the result as a Boolean.
 */
package com.talbeto.common.apis;

import com.talbeto.common.apis.entity.TaskUploadOkReq;
import com.talbeto.common.config.AppConfig;

public class TaskUploadOkApi implements HttpService {

    private TaskUploadOkReq req = new TaskUploadOkReq();

    public TaskUploadOkApi(Long tid, String fname) {
        req.setFname(fname);
        req.setTid(tid);
    }

    @Override
    public void sendRequest(Response response) {
        // The uid comes from AppConfig when sending; the overload below does not set it on the
        // caller's object.
        req.setUid(AppConfig.getUid());
        HttpUtils.post(req, Boolean.class, ApiUtils.getTaskUploadOkUrl(), response);
    }

    @Override
    public <T> void sendRequest(T req, Response response) {
        HttpUtils.post(req, Boolean.class,ApiUtils.getTaskUploadOkUrl(), response);
    }
}
