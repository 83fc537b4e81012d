/*
 * Uploads one local file as a multipart "file" part to the pre-upload URL with a 30 s read timeout
 * and reads the reply's result as a String.
 */
package com.talbeto.common.apis;

public class TaskPreUploadApi implements HttpService {

    private static final String TAG = "TaskPreUploadApi";

    private String upfile;

    public TaskPreUploadApi(String upfile) {
        this.upfile = upfile;
    }

    @Override
    public void sendRequest(Response response) {
        // With a null object, no extra fields are sent, only the file.
        HttpUtils.upload(null, String.class,ApiUtils.getTaskUploadPreuploadUrl(), upfile, 30 * 1000, response);
    }

    @Override
    public <T> void sendRequest(T req, Response response) {
        HttpUtils.upload(req, String.class,ApiUtils.getTaskUploadPreuploadUrl(), upfile, 30 * 1000, response);
    }
}
