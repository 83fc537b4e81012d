/*
 * Uploads files to Qiniu cloud storage through one shared UploadManager. beginUploadTask first
 * asks the app server for an upload token and a storage key for the file's extension. beginUpload
 * then sends the file from a path or a content URI as a resumable, concurrent chunked upload.
 * Every outcome, whether a server, network or upload failure or a success, reaches the caller's
 * completion handler as a QiniuUploadResult.
 */
package com.talbeto.common.manager;

import android.net.Uri;
import android.text.TextUtils;

import com.talbeto.common.AppApplication;
import com.talbeto.common.apis.QiniuTokenApi;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.apis.entity.QiniuTokenResult;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.Logger;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.FileRecorder;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.tencent.smtt.sdk.MimeTypeMap;

import java.io.File;

public class QiniuManager {
  private static final String TAG = QiniuManager.class.getSimpleName();
  public static volatile QiniuManager instance;
  public volatile UploadManager uploadManager;
  private volatile boolean cancelUpload = false;

  public static QiniuManager getInstance() {
    if (instance == null) {
      synchronized (QiniuManager.class) {
        if (instance == null) {
          // Published only once its upload manager is set.
          QiniuManager created = new QiniuManager();
          created.initUploadManager();
          instance = created;
        }
      }
    }
    return instance;
  }

  private void initUploadManager() {
    // Resume records live in a _qiniu_ folder under the user's file path. If the FileRecorder
    // cannot be created, the recorder stays null.
    String dir = String.format("%s/_qiniu_", CommonUtils.getFileServerForUser(AppApplication.getInstance()));
    FileRecorder fr = null;
    try {
      fr = new FileRecorder(dir);
    }
    catch (Exception e){
    }
    KeyGenerator kg = new KeyGenerator() {
      // Record key for a file upload: key "k" and file "/a/b.mp4" give "k_._4pm.b/a/".
      public String gen(String key, File file) {
        return key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
      }

      public String gen(String key, String sourceId) {
        return key + "_._" + sourceId;
      }
    };
    // Uses resumable upload version 2, with up to three chunks sent at once.
    Configuration config = new Configuration.Builder()
            .resumeUploadVersion(Configuration.RESUME_UPLOAD_VERSION_V2)
            .useConcurrentResumeUpload(true)
            .concurrentTaskCount(3)
            .recorder(fr, kg)
            .build();
    this.uploadManager = new UploadManager(config);
  }

  public void beginUploadTask(Uri uri, String path, String pk, String mime, DbHelper.OpComplete<QiniuUploadResult> cpHandler, UpProgressHandler ph) {
    // The extension taken from the MIME type, for example mp4 for video/mp4, goes with pk into the
    // token request.
    String extend = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    QiniuTokenApi api = new QiniuTokenApi(pk, extend);
    api.sendRequest(new Response() {
      @Override
      public void onSuccess(ResponseResult result) {
        // Only code 200 with token data starts the upload. Every other path reports one error
        // result and stops.
        if (result.getCode() == 200) {
          QiniuTokenResult tr = (QiniuTokenResult)result.getData();
          if (tr != null) {
            QiniuManager.this.beginUpload(uri, path, tr, mime, cpHandler, ph);
          }
          else {
            String msg = "服务器错误：token为空";
            Logger.error(TAG, msg);
            cpHandler.complete(QiniuUploadResult.buildErr(msg));
          }
        }
        else {
          String msg = "服务器错误：" + result.getCode();
          Logger.error(TAG, msg);
          cpHandler.complete(QiniuUploadResult.buildErr(msg));
        }
      }

      @Override
      public void onError(Integer code, String msg) {
        msg = String.format("网络错误：%s, %s", code, msg);
        Logger.error(TAG, msg);
        cpHandler.complete(QiniuUploadResult.buildErr(msg));
      }
    });
  }

  /**
   * The flag is shared, so setting it cancels every upload from this manager that is still in
   * progress.
   */
  public void uploadCancel() { this.cancelUpload = true;}

  private void beginUpload(Uri uri, String path, QiniuTokenResult tr, String mime, DbHelper.OpComplete<QiniuUploadResult> cpHandler, UpProgressHandler pgHandler) {
    // Cleared at each start, so a cancel set earlier does not stop this new upload.
    this.cancelUpload = false;
    UpCancellationSignal ucs = () -> this.cancelUpload;
    UploadOptions opt = new UploadOptions(null, mime, true, pgHandler, ucs);
    UpCompletionHandler ch = (key, info, res) -> {
      if (info.isOK()) {
        // A success carries the key from the token response.
        cpHandler.complete(QiniuUploadResult.buildSuccess(tr.getKey()));
      } else {
        cpHandler.complete(QiniuUploadResult.buildErr("上传失败" + info.error));
      }
    };
    // An empty or null path means the file is read through the content resolver from the URI.
    if (TextUtils.isEmpty(path)) {
      this.uploadManager.put(uri, AppApplication.getInstance().getContentResolver(), tr.getKey(), tr.getToken(), ch, opt);
    }
    else {
      this.uploadManager.put(path, tr.getKey(), tr.getToken(), ch, opt);
    }
  }
}
