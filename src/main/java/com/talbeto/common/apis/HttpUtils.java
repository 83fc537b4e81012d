/*
 * Sends the app's HTTP calls through xUtils and turns the replies into Response or PlainResponse
 * callbacks. Request objects are read by reflection, and every non-null field declared on the
 * class and its superclasses becomes a name/value pair. get sends those pairs as query parameters,
 * upload as multipart parts, and post as one encoded JSON "data" parameter. Each request carries
 * the same token, channel, version, gtype and user-agent headers. A reply with a "code" that is
 * present and not 200 goes to onError; otherwise its "result", parsed into the given class if one
 * is passed, is wrapped in a ResponseResult.
 */
package com.talbeto.common.apis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.talbeto.common.AppApplication;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.utils.Base64DiyCodeHelper;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.http.app.RequestTracker;
import org.xutils.http.body.MultipartBody;
import org.xutils.http.request.UriRequest;
import org.xutils.x;

public class HttpUtils {

    private static final String TAG = "[HttpUtils]";
    /**
     * Connect timeout for every request, in milliseconds (8000); it is also the read timeout
     * except in upload and in the map-based post when a file is attached.
     */
    private static final int TIME_OUT = 8 * 1000;

    /**
     * Sends obj's fields as query parameters of a GET to url. When clazz is not null, the reply's
     * "result" is parsed into it with fastjson; when it is null, the raw org.json value is passed
     * on. obj must not be null, because its class is read straight away.
     */
    public static <T,K> void get(final T obj, final Class<K> clazz, final String url, final Response response) {
        RequestParams requestParms = new RequestParams(url);

        Class aClass = obj.getClass();
        // Walks from the concrete class up through each superclass and stops before Object, so
        // inherited fields are sent too; static fields are included, because getDeclaredFields
        // returns them.
        while (aClass != Object.class) {
            try {
                Field[] fields = aClass.getDeclaredFields();
                for (Field field : fields) {
                    // Private fields need setAccessible before get. A field whose value is null is
                    // left out rather than sent empty.
                    field.setAccessible(true);
                    try {
                        if (null != field.get(obj)) {
                            // Values are sent as their toString text, so a Long 42 becomes "42".
                            requestParms.addParameter(field.getName(), field.get(obj).toString());
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
            }
            aClass = aClass.getSuperclass();//得到父类，然后赋给自己
        }

        // Headers are added only when their value is non-empty, so a client with no stored token
        // sends no A-Token-Header.
        if(!TextUtils.isEmpty(AppConfig.getToken())) {
            requestParms.addHeader("A-Token-Header", AppConfig.getToken());
        }

        if(!TextUtils.isEmpty(CommonUtils.getChannel())) {
            requestParms.addHeader("channel", CommonUtils.getChannel());
        }

        if(!TextUtils.isEmpty(AppApplication.runtimeConfig.getVersionName())) {
            requestParms.addHeader("appver", AppApplication.runtimeConfig.getVersionName());
        }
        requestParms.addHeader("gtype", "comic");

        requestParms.setConnectTimeout(TIME_OUT);
        requestParms.setReadTimeout(TIME_OUT);
        // Built as gtype + "/android v" + version name. Here the version comes from CommonUtils,
        // while the other request methods use runtimeConfig's version name.
        requestParms.addHeader("user-agent", AppApplication.runtimeConfig.getGtype() + "/android v" + CommonUtils.getSoftwareVersionName(AppApplication.getInstance()));

        Logger.trace(TAG, "send request to server, url=" + url + ", params=" + requestParms.toString());

        x.http().get(requestParms, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Logger.trace(TAG, "recv from server, url=" + url + " result=" + result);
                try {
                    // A body that is not JSON throws JSONException, which is reported below with a
                    // null code.
                    JSONObject jObj = new JSONObject(result);
                    // A missing "code" counts as success; only a code that is present and not 200
                    // is an error. For example, {"code":401,"codemsg":"x"} gives onError(401,
                    // "x").
                    if (jObj.has("code")) {
                        int code = jObj.getInt("code");
                        if (code != 200) {
                            if(jObj.has("codemsg")) {
                                response.onError(code, jObj.getString("codemsg"));
                            } else {
                                // Fixed fallback message used when the server sends no codemsg.
                                response.onError(code, "未知错误");
                            }
                            return;
                        }
                    }

                    // If the body has no "result" key, neither onSuccess nor onError is called for
                    // this request.
                    if(jObj.has("result")) {
                        Object rslt = null;
                        if(clazz != null) {
                            // fastjson re-parses the org.json text of the value, so with clazz
                            // Long a result of 5 yields a Long 5.
                            rslt = JSON.parseObject(jObj.opt("result").toString(), clazz);
                        } else {
                            rslt = jObj.opt("result");
                        }
                        ResponseResult rst = ResponseResult.createBySuccess(rslt);
                        response.onSuccess(rst);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.onError(null, e.toString());
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Logger.error(TAG, "recv from server, result=" + ex.toString());
                // Network and HTTP failures carry no server code, so the code is null and the
                // exception message is passed.
                response.onError(null, ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
                response.onError(null, cex.getMessage());
            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * Posts a multipart form to url: obj's non-null fields become text parts, and upfile, if
     * given, becomes a part named "file". time_out sets only the read timeout; the connect timeout
     * stays at TIME_OUT. The reply is plain JSON and is handled like post's, but without decoding.
     */
    public static <T,K> void upload(final T obj, final Class<K> clazz, final String url, String upfile, int time_out, final Response response) {

        RequestParams requestParms = new RequestParams(url);
        List<KeyValue> params_map = new ArrayList<>();
        // a null request object means the upload carries no extra fields
        Class aClass = obj != null ? obj.getClass() : Object.class;
        while (aClass != Object.class) {
            try {
                Field[] fields = aClass.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    try {
                        if (null != field.get(obj)) {
                            // Pairs are collected in a list, so a field name declared in both a
                            // class and its parent is sent twice, class first.
                            params_map.add(new KeyValue(field.getName(), field.get(obj).toString()));
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
            }
            aClass = aClass.getSuperclass();//得到父类，然后赋给自己
        }

        if(!TextUtils.isEmpty(AppConfig.getToken())) {
            requestParms.addHeader("A-Token-Header", AppConfig.getToken());
        }

        if(!TextUtils.isEmpty(CommonUtils.getChannel())) {
            requestParms.addHeader("channel", CommonUtils.getChannel());
        }

        if(!TextUtils.isEmpty(AppApplication.runtimeConfig.getVersionName())) {
            requestParms.addHeader("appver", AppApplication.runtimeConfig.getVersionName());
        }
        requestParms.addHeader("gtype", "comic");

        requestParms.setConnectTimeout(TIME_OUT);
        requestParms.setReadTimeout(time_out);
        requestParms.addHeader("user-agent", AppApplication.runtimeConfig.getGtype() + "/android v" + AppApplication.runtimeConfig.getVersionName());

        if(!TextUtils.isEmpty(upfile)) {
            // The file part is appended after all the field parts.
            params_map.add(new KeyValue("file", new File(upfile)));
        }

        // The UTF-8 multipart body is built here, so the fields never go into the encoded "data"
        // form that post uses.
        MultipartBody body = new MultipartBody(params_map, "UTF-8");
        requestParms.setRequestBody(body);

        Logger.trace(TAG, "send request to server, url=" + url + ", params=" + requestParms.toString());

        x.http().post(requestParms, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Logger.trace(TAG, "recv from server, url=" + url + " result=" + result);
                try {
                    // Nothing is decoded in this method, so this logs the same text as the line
                    // above.
                    Logger.trace(TAG, "decoded result:" + result);
                    JSONObject jObj = new JSONObject(result);
                    if (jObj.has("code")) {
                        int code = jObj.getInt("code");
                        if (code != 200) {
                            if(jObj.has("codemsg")) {
                                response.onError(code, jObj.getString("codemsg"));
                            } else {
                                response.onError(code, "未知错误");
                            }
                            return;
                        }
                    }

                    if(jObj.has("result")) {
                        Object rslt = null;
                        if(clazz != null) {
                            // Unlike get and post, fastjson parses the whole body and reads
                            // "result" from it as clazz.
                            rslt = JSON.parseObject(result).getObject("result", clazz);
                        } else {
                            rslt = jObj.opt("result");
                        }
                        ResponseResult rst = ResponseResult.createBySuccess(rslt);
                        response.onSuccess(rst);
                    } else {
                        ResponseResult rst = ResponseResult.createBySuccess(null);
                        response.onSuccess(rst);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.onError(null, e.toString());
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                response.onError(null, ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
                response.onError(null, cex.getMessage());
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * The header is sent on requests whose reply the client then decodes with Base64DiyCodeHelper;
     * B64ENC_PARAM_NAME is the single parameter that holds the encoded request fields.
     */
    private static final String B64ENC_HEADER = "benc";
    private static final String B64ENC_VALUE_BOTH = "both";
    private static final String B64ENC_PARAM_NAME = "data";

    /**
     * Posts with no file, so the benc header is sent and the reply is decoded.
     */
    public static <T,K> void post(final T obj, final Class<K> clazz, final String url, final Response response) {
        post(obj, clazz, url, null, response);
    }

    /**
     * Posts obj's fields as one encoded JSON string in the "data" parameter. Without upfile, the
     * benc header is sent and the reply is decoded before parsing. With upfile, the request
     * becomes multipart with the file, and the reply is read as plain JSON.
     */
    public static <T,K> void post(final T obj, final Class<K> clazz, final String url, String upfile, final Response response) {

        RequestParams requestParms = new RequestParams(url);

        // The map is keyed by field name. Parents are read last, so a superclass field with the
        // same name as a subclass field overwrites the subclass value.
        Map<String, Object> params_map = new HashMap<>();
        Class aClass = obj.getClass();
        while (aClass != Object.class) {
            try {
                Field[] fields = aClass.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    try {
                        if (null != field.get(obj)) {
                            params_map.put(field.getName(), field.get(obj).toString());
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
            }
            aClass = aClass.getSuperclass();//得到父类，然后赋给自己
        }

        // An object with no non-null fields still sends the encoding of "{}". If encoding throws,
        // the value added here is null.
        requestParms.addParameter(B64ENC_PARAM_NAME, composeEncryptedParam(params_map));

        if(!TextUtils.isEmpty(AppConfig.getToken())) {
            requestParms.addHeader("A-Token-Header", AppConfig.getToken());
        }

        if(!TextUtils.isEmpty(CommonUtils.getChannel())) {
            requestParms.addHeader("channel", CommonUtils.getChannel());
        }

        if(!TextUtils.isEmpty(AppApplication.runtimeConfig.getVersionName())) {
            requestParms.addHeader("appver", AppApplication.runtimeConfig.getVersionName());
        }
        requestParms.addHeader("gtype", "comic");

        requestParms.setConnectTimeout(TIME_OUT);
        requestParms.setReadTimeout(TIME_OUT);
        requestParms.addHeader("user-agent", AppApplication.runtimeConfig.getGtype() + "/android v" + AppApplication.runtimeConfig.getVersionName());

        if(!TextUtils.isEmpty(upfile)) {
            // With a file, the request goes multipart and the benc header is not sent, which is
            // why onSuccess decodes only when upfile is empty.
            requestParms.setMultipart(true);
            requestParms.addBodyParameter("file", new File(upfile), "multipart/form-data");
        } else {
            requestParms.addHeader(B64ENC_HEADER, B64ENC_VALUE_BOTH);
        }

        Logger.trace(TAG, "send request to server, url=" + url + ", params=" + requestParms.toString());

        x.http().post(requestParms, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Logger.trace(TAG, "recv from server, url=" + url + " result=" + result);
                try {
                    if(TextUtils.isEmpty(upfile)) {
                        // Decoding must happen before JSON parsing; the log line above shows the
                        // raw encoded text.
                        result = Base64DiyCodeHelper.decode(result);
                    }
                    Logger.trace(TAG, "decoded result:" + result);
                    JSONObject jObj = new JSONObject(result);
                    if (jObj.has("code")) {
                        int code = jObj.getInt("code");
                        if (code != 200) {
                            if(jObj.has("codemsg")) {
                                response.onError(code, jObj.getString("codemsg"));
                            } else {
                                response.onError(code, "未知错误");
                            }
                            return;
                        }
                    }

                    if(jObj.has("result")) {
                        Object rslt = null;
                        if(clazz != null) {
                            // For example, TaskPrepareApi passes Long.class, so a result of 7
                            // becomes a Long 7.
                            rslt = JSON.parseObject(jObj.opt("result").toString(), clazz);
                        } else {
                            rslt = jObj.opt("result");
                        }
                        ResponseResult rst = ResponseResult.createBySuccess(rslt);
                        response.onSuccess(rst);
                    } else {
                        ResponseResult rst = ResponseResult.createBySuccess(null);
                        response.onSuccess(rst);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.onError(null, e.toString());
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // For an HTTP error status, the body returned with that status is passed instead
                // of the exception message.
                if(ex instanceof HttpException) {
                    HttpException httpException = (HttpException)ex;
                    response.onError(null, httpException.getResult());
                } else {
                    response.onError(null, ex.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                response.onError(null, cex.getMessage());
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Serializes the map with fastjson and encodes it with Base64DiyCodeHelper. Returns null for a
     * null map, for an empty JSON string, or when serializing or encoding throws; in the last case
     * the map is logged.
     */
    private static String composeEncryptedParam(Map<String, Object> paramMap) {
        if(paramMap == null) {
            return null;
        }

        try {
            String v = JSON.toJSONString(paramMap);
            if (!TextUtils.isEmpty(v)) {
                return Base64DiyCodeHelper.encode(v);
            }
        } catch (Exception e) {
            Logger.trace(TAG, "composeEncryptedParam error:" + paramMap.toString());
        }

        return null;
    }

    /**
     * Posts a plain map with caller headers and hands the raw reply string to a PlainResponse,
     * with no code check or result parsing. Without upfile, the map goes encoded in "data" and the
     * reply is decoded. With upfile, the map entries and the file go as multipart parts, and the
     * reply is passed on as received.
     */
    public static void post(final Map<String, Object> paramMap, Map<String, Object> header,  final String url, String upfile, final PlainResponse response) {

        RequestParams requestParms = new RequestParams(url);

        if(!TextUtils.isEmpty(AppConfig.getToken())) {
            requestParms.addHeader("A-Token-Header", AppConfig.getToken());
        }

        if(!TextUtils.isEmpty(CommonUtils.getChannel())) {
            requestParms.addHeader("channel", CommonUtils.getChannel());
        }

        if(!TextUtils.isEmpty(AppApplication.runtimeConfig.getVersionName())) {
            requestParms.addHeader("appver", AppApplication.runtimeConfig.getVersionName());
        }
        requestParms.addHeader("gtype", "comic");

        requestParms.setConnectTimeout(TIME_OUT);
        if(!TextUtils.isEmpty(upfile)) {
            // A file upload gets a read timeout of 60000 ms instead of 8000.
            requestParms.setReadTimeout(60 * 1000);
        } else {
            requestParms.setReadTimeout(TIME_OUT);
        }
        requestParms.addHeader("user-agent", AppApplication.runtimeConfig.getGtype() + "/android v" + AppApplication.runtimeConfig.getVersionName());


        // Caller headers are applied after the defaults and through setHeader, where the defaults
        // use addHeader; entries with null values are skipped.
        if(header != null) {
            for (String key : header.keySet()) {
                Object v = header.get(key);
                if(v != null) {
                    requestParms.setHeader(key, v.toString());
                }
            }
        }

        if(TextUtils.isEmpty(upfile)) {
            requestParms.addHeader(B64ENC_HEADER, B64ENC_VALUE_BOTH);
            // A null paramMap makes composeEncryptedParam return null for this parameter.
            requestParms.addParameter(B64ENC_PARAM_NAME, composeEncryptedParam(paramMap));
        } else {
            List<KeyValue> params_map = new ArrayList<>();
            if(paramMap != null) {
                for (String key : paramMap.keySet()) {
                    // Null values are skipped; other values are sent as their toString text.
                    if (paramMap.get(key) != null)
                        params_map.add(new KeyValue(key, paramMap.get(key).toString()));
                }
            }

            params_map.add(new KeyValue("file", new File(upfile)));

            MultipartBody body = new MultipartBody(params_map, "UTF-8");
            requestParms.setRequestBody(body);
        }

        Logger.trace(TAG, "send request to server, url=" + url + ", params=" + requestParms.toString());

        x.http().post(requestParms, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Logger.trace(TAG, "recv from server, url=" + url + " result=" + result);
                try {
                    if(TextUtils.isEmpty(upfile)) {
                        // A decoding failure is caught by the broad catch below and reported
                        // through onError with the exception text.
                        result = Base64DiyCodeHelper.decode(result);
                    }
                    Logger.trace(TAG, "decoded result:" + result);
                    response.onSuccess(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    response.onError(e.toString());
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Only a message is passed, because PlainResponse takes no code.
                response.onError(ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
                response.onError(cex.getMessage());
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Downloads url to path and reports through cb. One DownloadProgressDTO is created here, and
     * the same instance is updated and passed to cb on every loading step and once more at the
     * end, so a receiver that keeps it sees it change. The returned Cancelable lets the caller
     * stop the transfer, which ends in onCancelled.
     */
    public static Callback.Cancelable downloadFile(String url, String path, DbHelper.OpComplete<DownloadProgressDTO> cb) {

        RequestParams requestParms = new RequestParams(url);
        requestParms.setSaveFilePath(path);
        requestParms.setCancelFast(true);
        // Auto-rename is off, so the file is saved under the name given in path.
        requestParms.setAutoRename(false);

        // This object is shared by the tracker and the callback below, so the mime recorded by the
        // tracker travels with the progress that cb sees.
        final DownloadProgressDTO progress = new DownloadProgressDTO(false, 0, null);

        requestParms.setRequestTracker(new RequestTracker() {
            @Override
            public void onWaiting(RequestParams params) {

            }

            @Override
            public void onStart(RequestParams params) {

            }

            @Override
            public void onRequestCreated(UriRequest request) {

            }

            @Override
            public void onCache(UriRequest request, Object result) {

            }

            @Override
            public void onSuccess(UriRequest request, Object result) {
                Logger.trace(TAG, "onSuccess:" + JSON.toJSONString(request.getResponseHeaders()));
                // The Content-Type of the download response is stored as the mime on the shared
                // progress object.
                String ctype = request.getResponseHeader("Content-Type");
                progress.setMime(ctype);
            }

            @Override
            public void onError(UriRequest request, Throwable ex, boolean isCallbackError) {

            }

            @Override
            public void onCancelled(UriRequest request) {

            }

            @Override
            public void onFinished(UriRequest request) {

            }
        });

        return x.http().get(requestParms, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                Logger.trace(TAG, "下载成功");
                // Success sets progress to 100 even if the last loading step reported less.
                progress.setProgress(100);
                progress.setFinish(true);
                cb.complete(progress);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Logger.trace(TAG, "下载失败:"+ex);
                // Failure resets progress to 0 and puts a fixed failure message in err before the
                // final cb call.
                progress.setProgress(0);
                progress.setFinish(true);
                progress.setErr("下载失败");
                cb.complete(progress);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Logger.trace(TAG, "取消下载");
                // Cancellation is reported the same way as failure, with a different fixed
                // message.
                progress.setProgress(0);
                progress.setFinish(true);
                progress.setErr("取消下载");
                cb.complete(progress);
            }


            @Override
            public void onFinished() {
                Logger.trace(TAG, "结束下载");
            }


            @Override
            public void onWaiting() {
                Logger.trace(TAG, "等待下载");
            }


            @Override
            public void onStarted() {
                Logger.trace(TAG, "开始下载");
            }


            @Override
            public void onLoading(long total, long current,
                                  boolean isDownloading) {
                Logger.trace(TAG, "正在下载中......");
                // Integer percentage: 512 of 2048 bytes gives 25; an unknown total reports 0. Each
                // step reports finish as false.
                long percent = total > 0 ? current * 100 / total : 0;
                progress.setProgress((int) percent);
                progress.setFinish(false);
                // cb runs on every loading step, so it may be called many times before the final
                // success, error or cancel call.
                cb.complete(progress);
            }

        });
    }

}
