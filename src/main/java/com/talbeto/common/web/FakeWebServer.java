/*
 * Serves web view requests from local storage before they reach the network. A request whose path
 * starts with fileServerUrl is mapped through innerDirMap to a file on disk. A request that starts
 * with a registered cache prefix is answered from the download cache when the file is there;
 * otherwise it queues a download so a later request can be served. Each cached URL keeps its body
 * in a file named from the URL, plus an optional sibling .mime file holding the content type.
 * makeCache and storeCache fill the cache, filterWithFakeWeb reads it, and anything unmatched
 * returns null so the web view loads it itself.
 */
package com.talbeto.common.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.talbeto.common.AppApplication;
import com.talbeto.common.apis.HttpUtils;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.utils.CommonUtils;
import com.talbeto.common.utils.DeviceUtils;
import com.talbeto.common.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers some of the web view's requests locally: files under the file server URL come from
 * the mapped folders, URLs under a cache prefix come from the local cache once it holds them.
 * Everything else is left to the web view (null).
 */
public class FakeWebServer {
    private static final String TAG = "FakeWebServer";
    private static final String MIME_SUFFIX = ".mime";
    /**
     * volatile so a URL set on one thread is seen by the thread that filters requests. While it is
     * null, the local file mapping is skipped.
     */
    private static volatile String fileServerUrl;
    private static final Map<String, String> innerDirMap = new ConcurrentHashMap<>();
    /**
     * Copy-on-write list, so the filter can iterate it on every request without locking while
     * prefixes are added. addCacheUrl keeps the entries unique.
     */
    private static final List<String> cacheUrls = new CopyOnWriteArrayList<>();

    public static void setFileServerUrl(String url) {
        fileServerUrl = url;
    }

    public static void putInnerDirMap(String prefix, String dir) {
        innerDirMap.put(prefix, dir);
    }

    public static void addCacheUrl(String prefix) {
        if (!cacheUrls.contains(prefix)) {
            cacheUrls.add(prefix);
        }
    }

    /**
     * Returns an android or x5 WebResourceResponse as isX5 asks, or null to let the web view load.
     */
    public static Object filterWithFakeWeb(Context ctx, String url, boolean isX5) {
        try {
            // Query and fragment are dropped for the file mapping, so ".../a.png?v=2#x" matches as
            // ".../a.png". The cache branch below still uses the full url.
            String path = url.split("[?#]")[0];
            if (fileServerUrl != null && path.startsWith(fileServerUrl)) {
                String rest = path.substring(fileServerUrl.length());
                // ConcurrentHashMap has no fixed iteration order, so when prefixes overlap,
                // whichever matching entry with an existing file comes first wins.
                for (Map.Entry<String, String> entry : innerDirMap.entrySet()) {
                    if (rest.startsWith(entry.getKey())) {
                        // Directory and remaining path are joined by plain concatenation. Prefix
                        // "img/" with dir "/data/pics/" maps rest "img/a/b.png" to
                        // "/data/pics/a/b.png", so the dir must carry its own trailing separator.
                        File file = new File(entry.getValue() + rest.substring(entry.getKey().length()));
                        if (file.isFile()) {
                            return response(guessMime(file.getName()), new FileInputStream(file), isX5);
                        }
                    }
                }
            }
            for (String prefix : cacheUrls) {
                // Cache prefixes are matched against the full url, and the cache file is keyed on
                // it too, so two URLs that differ only in their query are cached separately.
                if (url.startsWith(prefix)) {
                    File dest = new File(getCacheDest(url));
                    if (dest.isFile()) {
                        return response(readMime(dest, url), new FileInputStream(dest), isX5);
                    }
                    // On a miss the download starts with an unlimited TTL and no callback, and
                    // null returns at once so the web view fetches this request itself; only later
                    // requests get the cached copy. Returning here also means no other prefix is
                    // tried.
                    makeCache(url, Long.MAX_VALUE, null);
                    return null;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "filterWithFakeWeb error:" + e);
        }
        return null;
    }

    /**
     * The encoding passed is always UTF-8 whatever the mime. Only the response class differs
     * between the two web views.
     */
    private static Object response(String mime, InputStream in, boolean isX5) {
        if (isX5) {
            return new com.tencent.smtt.export.external.interfaces.WebResourceResponse(mime, "UTF-8", in);
        }
        return new android.webkit.WebResourceResponse(mime, "UTF-8", in);
    }

    private static String guessMime(String name) {
        // A name without an extension gives "" from getFileExtensionFromUrl, which matches no
        // mime, so the octet-stream fallback is used.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        return mime == null ? "application/octet-stream" : mime;
    }

    private static String readMime(File dest, String url) {
        File mimeFile = new File(dest.getPath() + MIME_SUFFIX);
        if (mimeFile.isFile()) {
            try (InputStream in = new FileInputStream(mimeFile)) {
                // The .mime file is read in one call into a buffer sized to the file. An empty
                // file makes n = -1, which is clamped to 0, so the result is an empty string.
                byte[] buf = new byte[(int) mimeFile.length()];
                int n = in.read(buf);
                return new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8);
            } catch (Exception e) {
                Logger.error(TAG, "read mime error:" + e);
            }
        }
        // Without a readable .mime file, the type is guessed from the URL's path, so
        // ".../clip.mp4?t=1" yields video/mp4.
        return guessMime(url.split("[?#]")[0]);
    }

    public static String getCacheDest(String url) {
        File dir = new File(AppApplication.getInstance().getCacheDir(), "webcache");
        // mkdirs runs on every lookup so callers can write to the returned path straight away. It
        // does nothing when the folder already exists.
        dir.mkdirs();
        return new File(dir, DeviceUtils.toMD5(url)).getAbsolutePath();
    }

    /**
     * Makes sure url is in the cache, younger than ttlMs; cb (on the main thread) gets whether the
     * cache holds it.
     */
    public static void makeCache(String url, long ttlMs, DbHelper.OpComplete<Boolean> cb) {
        String dest = getCacheDest(url);
        File file = new File(dest);
        // A file counts as fresh when its age is below ttlMs. A file modified 30 minutes ago with
        // a one-hour TTL gives 1,800,000 < 3,600,000. With Long.MAX_VALUE every existing file is
        // fresh.
        if (file.isFile() && System.currentTimeMillis() - file.lastModified() < ttlMs) {
            if (cb != null) {
                new Handler(Looper.getMainLooper()).post(() -> cb.complete(true));
            }
            return;
        }
        // The download goes to a .tmp sibling and is renamed only on success, so the filter never
        // serves a half-written body under the real name.
        String tmp = dest + ".tmp";
        HttpUtils.downloadFile(url, tmp, dto -> {
            // The download callback can fire before the end, and only the call with finish set is
            // acted on.
            if (!dto.getFinish()) {
                return;
            }
            boolean ok = TextUtils.isEmpty(dto.getErr()) && new File(tmp).renameTo(file);
            if (ok && dto.getMime() != null) {
                writeMime(dest, dto.getMime());
            }
            Logger.trace(TAG, "cache " + url + ":" + ok);
            if (cb != null) {
                cb.complete(ok);
            }
        });
    }

    /**
     * Puts the file at path into the cache for url. A temporary copy made for this (dest + ".xx")
     * is moved, any other file is copied.
     */
    public static void storeCache(String url, String path, String mime) {
        String dest = getCacheDest(url);
        File target = new File(dest);
        // A file already placed at dest + ".xx" is moved into place. The old target is deleted
        // first because File.renameTo may fail when the target exists.
        if (path.equals(dest + ".xx")) {
            target.delete();
            new File(path).renameTo(target);
        } else {
            copy(path, target);
        }
        // The sidecar is written only for a non-empty mime. Otherwise any .mime file left by an
        // earlier store stays beside the new body.
        if (!TextUtils.isEmpty(mime)) {
            writeMime(dest, mime);
        }
    }

    /**
     * Errors are only logged, so storeCache cannot tell its caller that a copy failed. The 64 KB
     * buffer is reused for every chunk.
     */
    private static void copy(String from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            Logger.error(TAG, "copy to cache error:" + e);
        }
    }

    private static void writeMime(String dest, String mime) {
        CommonUtils.saveStream2File(mime.getBytes(StandardCharsets.UTF_8), dest + MIME_SUFFIX);
    }
}
