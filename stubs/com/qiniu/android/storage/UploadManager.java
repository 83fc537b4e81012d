// Stand-in for the Qiniu Android SDK's UploadManager: "uploads" by copying the source in chunks into a
// local folder standing for the bucket (system property qiniu.bucket.dir, else <tmpdir>/qiniu-bucket).
package com.qiniu.android.storage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadManager {
    private static final int CHUNK_SIZE = 64 * 1024;

    private final Configuration config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UploadManager(Configuration config) {
        this.config = config;
    }

    public static File bucketDir() {
        String dir = System.getProperty("qiniu.bucket.dir");
        if (dir == null || dir.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "qiniu-bucket");
        }
        return new File(dir);
    }

    public void put(String filePath, String key, String token, UpCompletionHandler completionHandler,
                    UploadOptions options) {
        File file = new File(filePath);
        start(key, token, completionHandler, options, () -> new FileInputStream(file), file::length);
    }

    public void put(Uri uri, ContentResolver resolver, String key, String token,
                    UpCompletionHandler completionHandler, UploadOptions options) {
        start(key, token, completionHandler, options, () -> resolver.openInputStream(uri),
                () -> sizeOf(uri, resolver));
    }

    private interface Source {
        InputStream open() throws IOException;
    }

    private interface Size {
        long get();
    }

    private void start(String key, String token, UpCompletionHandler completionHandler, UploadOptions options,
                       Source source, Size size) {
        new Thread(() -> {
            ResponseInfo info;
            // Only an empty or missing token fails here; any other string passes, whereas Qiniu's
            // server rejects tokens it did not sign or that have expired.
            if (token == null || token.isEmpty()) {
                info = new ResponseInfo(-4, "invalid token");
            } else {
                File target = new File(bucketDir(), key);
                // Written beside the target and renamed on success, so a failed upload leaves an older object alone.
                File part = new File(target.getPath() + ".part");
                try {
                    if (!copy(key, source, size.get(), part, options)) {
                        part.delete();
                        info = new ResponseInfo(-2, "cancelled by user");
                    } else if (!part.renameTo(target)) {
                        part.delete();
                        info = new ResponseInfo(-3, "cannot store " + target);
                    } else {
                        info = new ResponseInfo(200, null);
                    }
                } catch (Exception e) {
                    part.delete();
                    info = new ResponseInfo(-3, e.getMessage());
                }
            }
            ResponseInfo finalInfo = info;
            // The response is null even on success, where the Qiniu SDK passes the server's reply,
            // such as the stored key and hash.
            mainHandler.post(() -> completionHandler.complete(key, finalInfo, null));
        }).start();
    }

    /** Copies the source to target chunk by chunk; returns false when cancelled. */
    private boolean copy(String key, Source source, long total, File target, UploadOptions options)
            throws IOException {
        UpProgressHandler progress = options == null ? null : options.progressHandler;
        UpCancellationSignal cancel = options == null ? null : options.cancellationSignal;
        byte[] buf = new byte[CHUNK_SIZE];
        long done = 0;
        try (InputStream in = source.open()) {
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                // Read one chunk ahead so the last chunk is known and reported as exactly 1.0.
                int n = readChunk(in, buf);
                while (n > 0) {
                    if (cancel != null && cancel.isCancelled()) {
                        return false;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    int next = readChunk(in, buf);
                    double percent = next == 0 ? 1.0 : fraction(done, total, next + in.available());
                    post(progress, key, percent);
                    n = next;
                }
                // An empty source is stored and reported complete here, while the Qiniu SDK
                // refuses a zero-size upload with an error.
                if (done == 0) {
                    post(progress, key, 1.0);
                }
            }
        }
        return true;
    }

    private static int readChunk(InputStream in, byte[] buf) throws IOException {
        int filled = 0;
        while (filled < buf.length) {
            int r = in.read(buf, filled, buf.length - filled);
            if (r < 0) {
                break;
            }
            filled += r;
        }
        return filled;
    }

    /** Fraction done before the last chunk; when the size is unknown, estimates from the bytes still available. */
    private static double fraction(long done, long total, long remaining) {
        double f = total > 0 ? (double) done / total : (double) done / (done + remaining);
        return Math.min(f, 0.99);
    }

    private void post(UpProgressHandler progress, String key, double percent) {
        if (progress != null) {
            mainHandler.post(() -> progress.progress(key, percent));
        }
    }

    private static long sizeOf(Uri uri, ContentResolver resolver) {
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            // no size column: progress is estimated instead
        }
        return -1;
    }
}
