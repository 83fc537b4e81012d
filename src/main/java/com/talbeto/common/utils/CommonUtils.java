package com.talbeto.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talbeto.common.AppApplication;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.manager.ThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;

/**
 * Small app-wide helpers: app info, files, bitmaps, amounts and session.
 */
public class CommonUtils {
    private static final String TAG = "CommonUtils";

    public static String getChannel() {
        return AppConfig.getChannel();
    }

    /**
     * versionName of this app, "" when it can't be read.
     */
    public static String getSoftwareVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The current user's file folder "<app files dir>/fileserver/<uid>", created when missing.
     */
    public static String getFileServerForUser(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(new File(base, "fileserver"), AppConfig.getUid());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The app's external files folder, or its internal files folder when there is no external one.
     */
    public static String getExternalStoragePath() {
        Context context = AppApplication.getInstance();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * Moves a file, copying then deleting the source when a rename is not possible.
     */
    public static boolean safeMoveFile(String from, String to) {
        File src = new File(from);
        File dest = new File(to);
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        if (src.renameTo(dest)) {
            return true;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        } catch (Exception e) {
            Logger.error(TAG, "move file error:" + e);
            return false;
        }
        src.delete();
        return true;
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static boolean saveStream2File(byte[] data, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "save file error:" + e);
            return false;
        }
    }

    public static boolean saveBitmap2file(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 100, out);
        } catch (Exception e) {
            Logger.error(TAG, "save bitmap error:" + e);
            return false;
        }
    }

    /**
     * JPEG (quality 100) bytes of the bitmap, recycling it afterwards when needRecycle.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Scales the bitmap down so that its shorter side is at most shortSide; returns it unchanged
     * when it is already small enough.
     */
    public static Bitmap bitmapThumbnailByShort(Bitmap bitmap, int shortSide) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int min = Math.min(w, h);
        if (min <= shortSide) {
            return bitmap;
        }
        float scale = (float) shortSide / min;
        int nw = Math.max(1, Math.round(w * scale));
        int nh = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
    }

    /**
     * Decodes the image at url (local path, file:// or content:// Uri, or http(s) URL) on the
     * thread pool and hands the bitmap, or null on failure, to cb on the main thread.
     */
    public static void loadBitmapFromUrl(String url, DbHelper.OpComplete<Bitmap> cb) {
        ThreadPoolManager.submit(() -> {
            Bitmap bitmap = null;
            try (InputStream in = openStream(url)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Logger.error(TAG, "load bitmap error:" + e);
            }
            final Bitmap result = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> cb.complete(result));
        });
    }

    private static InputStream openStream(String url) throws Exception {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return new URL(url).openStream();
        }
        if (url.startsWith(ContentResolver.SCHEME_CONTENT + ":") || url.startsWith(ContentResolver.SCHEME_FILE + ":")) {
            return AppApplication.getInstance().getContentResolver().openInputStream(Uri.parse(url));
        }
        return new FileInputStream(url);
    }

    /**
     * The amount in cents, fractions of a cent dropped.
     */
    public static long amount2Cent(BigDecimal amount) {
        return amount.movePointRight(2).longValue();
    }

    /**
     * Clears the saved session, then calls cb with null.
     */
    public static void logout(DbHelper.OpComplete cb) {
        AppConfig.setToken("");
        AppConfig.setUid("");
        if (cb != null) {
            cb.complete(null);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
