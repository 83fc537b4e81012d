/*
 * Uploads one selected video or image at a time and runs one download at a time on behalf of a web
 * view. taskUpload checks a size limit and gets a tid, either from the request or from
 * TaskPrepareApi. It then writes a marker file under the user's _upload_ directory, answers the
 * web handler once, and hands the file to QiniuManager; progress and the final result reach the
 * page through notifyProgress. While a marker file exists, every new upload request is refused,
 * until a successful report or checkUploadFail deletes it. taskDown and cancelDownload share
 * downloadTask under the instance lock.
 */
package com.talbeto.common.manager;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppApplication;
import com.talbeto.common.activity.WebViewActivity;
import com.talbeto.common.apis.DownloadProgressDTO;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.apis.TaskPrepareApi;
import com.talbeto.common.apis.TaskUploadFailApi;
import com.talbeto.common.apis.TaskUploadOkApi;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.FileUtils;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.TrackingHelper;
import com.talbeto.common.view.HddWebView;
import com.talbeto.common.web.FakeWebServer;

import java.io.File;
import java.util.UUID;

public class TaskManager {
    public static final String TAG = "TaskManager";

    /**
     * Double-checked lazy singleton; volatile makes other threads see a fully built instance.
     */
    public static volatile TaskManager instance;

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }

        return instance;
    }

    /**
     * Set by taskUpload and used by notifyProgress, which calls it without a null check.
     */
    public volatile HddWebView webView;
    /**
     * One-shot reply callback for the current upload request; callHandler clears it after first
     * use, so later results reach the page only through notifyProgress.
     */
    public volatile DbHelper.OpComplete<JSONObject> webHandler;
    /**
     * Last progress value sent to the page, used to drop repeated ticks; beginUpload resets it to
     * -1 so a first tick of 0 is still sent.
     */
    private volatile int prevUploadProgress = -1;
    private volatile int prevDownProgress = -1;

    /**
     * Content URI of the chosen file, read for the non-image size check and passed to the uploader
     * and to the cache copy.
     */
    private Uri selectedVideo = null;

    /**
     * Non-null while a download is pending; read and written under synchronized(this) in taskDown
     * and cancelDownload.
     */
    private volatile DownloadManager.DownloadTask downloadTask = null;

    public void setSelectedVideo(Uri video) {
        selectedVideo = video;
    }

    public Uri getSelectedVideo() {
        return selectedVideo;
    }

    /**
     * Reports the pending upload's tid as failed, but only when uid is the current user. A 200
     * reply deletes the marker files and frees the slot; any other code or an error schedules the
     * same call again after 3 seconds, with no limit on retries. Does nothing when there is no
     * marker file or its name yields no tid.
     */
    public void checkUploadFail(String uid) {
        if (TextUtils.isEmpty(uid) || !uid.equals(AppConfig.getUid())) {
            return;
        }
        String taskUploadFile = getTaskUploadFile();
        Long tid = getTidFromPath(taskUploadFile);
        if (tid != null) {
            TaskUploadFailApi failApi = new TaskUploadFailApi(tid);
            failApi.sendRequest(new Response() {
                @Override
                public void onSuccess(ResponseResult data) {
                    if (data.getCode() == 200) {
                        removeTaskUploadFile();
                    } else {
                        // new Handler() binds to the Looper of the thread running this callback.
                        new Handler().postDelayed(
                                () -> checkUploadFail(uid),
                                3000
                        );
                    }
                }

                @Override
                public void onError(Integer errCode, String errMsg) {
                    new Handler().postDelayed(
                            () -> checkUploadFail(uid),
                            3000
                    );
                }
            });
        }
    }

    /**
     * Sends {tid, finish, progress, err} to the page. A non-final tick without an error is dropped
     * when it equals the last value sent, e.g. percents 0.421 and 0.425 both become 42 and only
     * the first goes out. Final calls and error calls are always sent. A null progress leaves
     * prevUploadProgress unchanged.
     */
    private void notifyProgress(Long tid, Integer progress, Boolean finish, String err) {
        if (!finish) {
            if (TextUtils.isEmpty(err)) {
                if (progress != null && progress.intValue() == prevUploadProgress) {
                    return;
                }
            }
        }

        JSONObject progressObj = new JSONObject();
        progressObj.put("tid", tid);
        progressObj.put("finish", finish);
        if (progress != null) {
            progressObj.put("progress", progress);
            prevUploadProgress = progress;
        }
        if (err != null) {
            progressObj.put("err", err);
        }
        Logger.trace(TAG, "notifyUpload:" + progressObj.toJSONString());

        webView.callHandler("notifyUpload", new Object[]{progressObj});

        // On finish the screen keep-on flag is released; the local upload-finish tracking event
        // fires only when there is no error.
        if (finish) {
            WebViewActivity.instance.keepScreenOn(false);
            if (TextUtils.isEmpty(err)) {
                TrackingHelper.filterExtraMap(TrackingHelper.LOCAL_EVENT_UPLOADFINISH, null);
            }
        }
    }

    /**
     * Replies to the request's handler, then clears it, so a later result cannot answer the same
     * request a second time.
     */
    private void callHandler(final Long tid, final String err) {
        _callHandler(webHandler, tid, err);
        webHandler = null;
    }

    /**
     * Builds the reply with tid only when non-null and err only when non-empty; a null handler
     * makes this a no-op. taskUpload calls it directly for the busy case, so the stored handler of
     * the running upload is neither replaced nor cleared.
     */
    private void _callHandler(DbHelper.OpComplete<JSONObject> handler, final Long tid, final String err) {
        if (handler != null) {
            JSONObject ret = new JSONObject();
            if (tid != null) {
                ret.put("tid", tid);
            }
            if (!TextUtils.isEmpty(err)) {
                ret.put("err", err);
            }
            handler.complete(ret);
        }
    }

    /**
     * The marker file is written before the reply and before the upload starts, so a new
     * taskUpload already finds the slot taken and checkUploadFail can read the tid back from the
     * file name.
     */
    private void afterTidGot(Long tid, String videoPath, String mimeType) {
        String dest = setTaskUploadFile(videoPath, tid);
        Logger.trace(TAG, "dest:" + dest);
        callHandler(tid, null);
        beginUpload(AppConfig.getUid(), tid, videoPath, mimeType);
    }

    /**
     * Asks the server for a new tid; the data of a 200 reply is cast to Long. A non-200 code
     * leaves tid null and replies with a server-error message. onError replies with a
     * network-error message for errCode -1, otherwise with code and text joined by a space, e.g.
     * "500 timeout".
     */
    private void prepareUpload(int vType, Integer duration, String videoPath, String thumbPath, String mimeType) {
        TaskPrepareApi prepareApi = new TaskPrepareApi(vType, null, duration, thumbPath);
        prepareApi.sendRequest(new Response() {
            @Override
            public void onSuccess(ResponseResult data) {
                Long tid = null;
                if (data.getCode() == 200) {
                    tid = (Long)data.getData();
                }

                Logger.trace(TAG, "upload preare result:" + tid);
                if (tid == null) {
                    callHandler(null, "服务器错误");
                } else {
                    afterTidGot(tid, videoPath, mimeType);
                }
            }

            @Override
            public void onError(Integer errCode, String err) {
                if (errCode != null && errCode.intValue() == -1) {
                    callHandler(null, "网络错误");
                } else {
                    callHandler(null, errCode + " " + err);
                }
            }
        });
    }

    /**
     * On a pool thread, registers the uploaded file with FakeWebServer under the host URL plus the
     * storage key. When videoPath is empty, the content URI is first copied to the cache
     * destination with a .xx suffix, with no size cap. Any failure is only logged.
     */
    private void saveToCache(Uri rawVideo, String videoPath, String mimeType, String qKey) {
        ThreadPoolManager.submit(
            () -> {
                try {
                    String host = "https://cdn.example/";
                    String cacheUrl = String.format("%s%s", host, qKey);

                    String xdest = videoPath;
                    if (TextUtils.isEmpty(xdest)) {
                        xdest = FakeWebServer.getCacheDest(cacheUrl) + ".xx";
                        File temp = new File(xdest);
                        FileUtils.copyStreamByMaxSize(rawVideo, temp, Integer.MAX_VALUE);
                    }

                    FakeWebServer.storeCache(cacheUrl, xdest, mimeType);
                } catch (Exception e) {
                    Logger.error(TAG, "saveToCache Error:" + e);
                }
            });
    }

    private void beginUpload(String uid, Long tid, String videoPath, String mimeType) {
        // Joins tid and path as text, e.g. tid 12 and "/a.mp4" give "12/a.mp4".
        String fileKey = tid + videoPath;
        prevUploadProgress = -1;
        QiniuManager.getInstance().beginUploadTask(
                selectedVideo,
                videoPath,
                fileKey,
                mimeType,
                ret -> {
                    // Uploader success means only that storage accepted the file; TaskUploadOkApi
                    // must report it before the page gets finish and the marker is removed. If
                    // that report fails, the page gets a finish with an error and checkUploadFail
                    // reports the tid as failed.
                    if (TextUtils.isEmpty(ret.getErr())) {
                        TaskUploadOkApi taskOkApi = new TaskUploadOkApi(tid, ret.getKey());
                        taskOkApi.sendRequest(new Response() {
                            @Override
                            public void onSuccess(ResponseResult data) {
                                notifyProgress(tid, 100, true, null);
                                removeTaskUploadFile();
                                // 存储到本地缓存
                                saveToCache(selectedVideo, videoPath, mimeType, ret.getKey());
                            }

                            @Override
                            public void onError(Integer errCode, String err) {
                                notifyProgress(tid, 0, true, "上报成功失败");
                                checkUploadFail(uid);
                            }
                        });
                    } else {
                        notifyProgress(tid, null, true, ret.getErr());
                        checkUploadFail(uid);
                    }
                },
                (key , percent) -> {
                    // percent is a fraction that is scaled to 0–100 and truncated, e.g. 0.999
                    // becomes 99.
                    notifyProgress(tid, (int) (percent * 100), false, null);
                }
        );
    }

    /**
     * Entry point from the web page. If a marker file exists, it answers only the handler passed
     * in and returns. Otherwise it stores the view and handler, parses reqJson, applies the size
     * limit, then prepares a new tid or reuses the given one. Any exception, including one from a
     * missing type field, replies with a generic failure message.
     */
    public void taskUpload(String reqJson, HddWebView webView, DbHelper.OpComplete<JSONObject> webHandler) {
        if (!TextUtils.isEmpty(getTaskUploadFile())) {
            _callHandler(webHandler, null, "上一个文件还未上传完成");
            return;
        }

        this.webView = webView;
        this.webHandler = webHandler;

        try {
            JSONObject obj = JSONObject.parseObject(reqJson);
            Long tid = obj.getLong("tid");
            Integer vType = obj.getInteger("type");
            Integer duration = obj.getInteger("duration");
            String videoPath = obj.getString("path");
            String mimeType = obj.getString("mime");
            String thumbPath = obj.getString("thumb");
            long selectedVideoSize = 0;
            // Image size comes from the file path. Other types read the selected content URI's
            // length; if that fails or is unknown the size passes the limit.
            if (vType.intValue() == ComicEnumType.TaskType.Image.getKey()) {
                selectedVideoSize = new File(videoPath).length();
            } else {
                try (AssetFileDescriptor fd = AppApplication.getInstance().getContentResolver().openAssetFileDescriptor(selectedVideo, "r")) {
                    selectedVideoSize = fd.getLength();
                } catch (Exception e) {}
            }
            // Image limit is 50 MiB and other types get 1 GiB; 1024^3 = 1073741824 still fits in
            // an int.
            int IMAGE_MAX = 50 * 1024 * 1024;
            int VIDEO_MAX = 1024 * 1024 * 1024;

            boolean biggerThanMax = vType.intValue() == ComicEnumType.TaskType.Image.getKey() ?
                    (selectedVideoSize > IMAGE_MAX) : (selectedVideoSize > VIDEO_MAX);

            if (biggerThanMax) {
                callHandler(null, "单个文件超过上限，上传失败");
                return;
            }

            if (tid == null) {
                prepareUpload(vType, duration, videoPath, thumbPath, mimeType);
            } else {
                afterTidGot(tid, videoPath, mimeType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callHandler(null, "发生异常");
        }
    }

    /**
     * Parses the tid after the last underscore of the marker path, e.g. ".../_upload_/ab12_345"
     * gives 345.
     */
    private Long getTidFromPath(String taskFilePath) {
        if (TextUtils.isEmpty(taskFilePath)) {
            return null;
        }
        int pos = taskFilePath.lastIndexOf("_");
        if (pos > 0) {
            return Long.parseLong(taskFilePath.substring(pos + 1));
        }
        return null;
    }

    /**
     * Per-user upload directory that holds the marker files.
     */
    private String getStorePath() {
        return String.format("%s/_upload_", CommonUtils.getFileServerForUser(AppApplication.getInstance()));
    }

    // Marker file named <uuid>_<tid> records the pending upload
    public String setTaskUploadFile(String videoPath, Long tid) {
        // Hyphens are stripped from the UUID, so the last underscore in dest is the one before the
        // tid, which getTidFromPath relies on.
        String dest = String.format("%s/%s_%s", getStorePath(), UUID.randomUUID().toString().replaceAll("-", ""), tid);
        try {
            JSONObject obj = new JSONObject();
            obj.put("path", videoPath);
            obj.put("tid", tid);

            File destFile = new File(dest);
            if (destFile.getParentFile() != null && !destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }

            // A write error is only printed, and dest is returned even if no file was written.
            FileUtils.writeFileData(dest, obj.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dest;
    }

    /**
     * Returns the first regular file in the upload directory, or null when the directory is
     * missing or holds no files. listFiles order is unspecified, so with several files any one of
     * them may come back.
     */
    public String getTaskUploadFile() {
        String storePath = getStorePath();

        try {
            File storeDir = new File(storePath);
            if (storeDir.exists() && storeDir.isDirectory()) {
                for (File f : storeDir.listFiles()) {
                    if (f.isFile()) {
                        return f.getAbsolutePath();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Deletes every regular file in the upload directory, not just one marker, which frees the
     * upload slot.
     */
    public void removeTaskUploadFile() {
        String storePath = getStorePath();

        try {
            File storeDir = new File(storePath);
            if (storeDir.exists() && storeDir.isDirectory()) {
                for (File f : storeDir.listFiles()) {
                    if (f.isFile()) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers at once with a finished DTO and an error message when a download is pending. On any
     * finished DTO, the task's callback clears downloadTask under the same lock before forwarding
     * it, so the next taskDown is accepted.
     */
    public void taskDown(String url, String dest, DbHelper.OpComplete<DownloadProgressDTO> cb) {
        synchronized (this) {
            if (downloadTask != null) {
                cb.complete(new DownloadProgressDTO(true, 0, "上一个下载还未结束"));
                return;
            }

            downloadTask = new DownloadManager.DownloadTask(
                    url, dest,
                    dto -> {
                        if (dto.getFinish()) {
                            synchronized (this) {
                                downloadTask = null;
                            }
                        }
                        cb.complete(dto);
                    }
            );

            DownloadManager.getInstance().addTask(downloadTask);
        }
    }

    /**
     * After cancelling, clearing the field lets a new taskDown start.
     */
    public void cancelDownload() {
        synchronized (this) {
            if (downloadTask != null) {
                DownloadManager.getInstance().cancelTask(downloadTask);
                downloadTask = null;
            }
        }
    }
}
