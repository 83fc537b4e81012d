/*
 * Queues file downloads, runs up to five at once and keeps one running task per URL. Tasks wait in
 * a FIFO list, and popTask moves the head into the running map keyed by URL. Each finish or cancel
 * calls popTask again, so the queue drains as slots free up. A download writes to a temporary file
 * named from the URL's MD5 and is moved to its destination only when it finishes without an error.
 */
package com.talbeto.common.manager;

import android.text.TextUtils;

import com.talbeto.common.apis.DownloadProgressDTO;
import com.talbeto.common.apis.HttpUtils;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;

public class DownloadManager {
  private static final int MAX_RUNNING_TASKS = 5;
  private static DownloadManager instance;
  private Map<String, DownloadTask> running = new HashMap<>();
  private List<DownloadTask> tasks = new ArrayList<>();

  /**
   * cb is set to null on cancel, so no later progress report or result reaches it.
   */
  public static class DownloadTask {
    public String url;
    public String dest;
    public DbHelper.OpComplete<DownloadProgressDTO> cb;
    public volatile Callback.Cancelable cancelable;

    public DownloadTask(String url, String dest, DbHelper.OpComplete<DownloadProgressDTO> cb) {
      this.url = url;
      this.dest = dest;
      this.cb = cb;
    }
  }

  public static DownloadManager getInstance() {
    if (instance == null) {
      synchronized (DownloadManager.class) {
        if (instance == null) {
          instance = new DownloadManager();
        }
      }
    }
    return instance;
  }

  public void addTask(DownloadTask task) {
    synchronized (DownloadManager.class) {
      tasks.add(task);
    }
    popTask();
  }
  /**
   * A queued task is simply dropped. A started task is removed from the running map only if it
   * still owns its URL entry, and then its request is cancelled.
   */
  public void cancelTask(DownloadTask task) {
    synchronized (DownloadManager.class) {
      task.cb = null;
      if (tasks.contains(task)) {
        tasks.remove(task);
      }
      else {
        if (running.containsKey(task.url)) {
          running.remove(task.url, task);
        }
        if (task.cancelable != null) {
          task.cancelable.cancel();
          task.cancelable = null;
        }
      }
    }
    popTask();
  }

  /**
   * Starts at most one task per call. If the head task's URL is already running, that task goes to
   * the back of the queue and nothing starts in this call.
   */
  private void popTask() {
    synchronized (DownloadManager.class) {
      if (tasks.isEmpty() || running.size() >= MAX_RUNNING_TASKS) {
        return;
      }
      DownloadTask task = tasks.remove(0);
      if (running.containsKey(task.url)) {
        tasks.add(task);
      }
      else {
        running.put(task.url, task);
        startTask(task);
      }
    }
  }

  /**
   * The same URL always gives the same temporary path, so two downloads of one URL must not run at
   * once.
   */
  private String getTmpFileName(String url) {
    return String.format("%s/%s", CommonUtils.getExternalStoragePath(), DeviceUtils.toMD5(url));
  }

  private void onTaskFinish(DownloadTask task, DownloadProgressDTO ret) {
    synchronized (DownloadManager.class) {
      task.cancelable = null;
      try {
        if (task.cb != null) {
          task.cb.complete(ret);
        }
      } catch (Exception e) {

      }
      // Only this task's own entry: a newer task for the same URL may hold it after a cancel.
      running.remove(task.url, task);
    }
    popTask();
  }

  private void startTask(DownloadTask task) {
    // An existing destination file counts as done: the callback gets a finished result at 100 and
    // no network request is made.
    if (CommonUtils.isFileExist(task.dest)) {
      onTaskFinish(task, new DownloadProgressDTO(true, 100, null));
    }
    else {
      String tmpFileName = getTmpFileName(task.url);
      task.cancelable = HttpUtils.downloadFile(task.url, tmpFileName, p -> {
        if (p.getFinish()) {
          if (TextUtils.isEmpty(p.getErr())) {
            CommonUtils.safeMoveFile(tmpFileName, task.dest);
          }
          onTaskFinish(task, p);
        }
        else {
          try {
            if (task.cb != null) {
              task.cb.complete(p);
            }
          } catch (Exception e) {

          }
        }
      });
    }
  }
}
