package com.talbeto.common.utils;

import android.net.Uri;

import com.talbeto.common.AppApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copying content Uris into files and writing text files.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Copies the whole content of uri into dest; errors are only logged.
     */
    public static void copyStream(Uri uri, File dest) {
        try {
            copyStreamByMaxSize(uri, dest, Integer.MAX_VALUE);
        } catch (Exception e) {
            Logger.error(TAG, "copy stream error:" + e);
        }
    }

    /**
     * Copies at most maxSize bytes of the content of uri into dest.
     */
    public static void copyStreamByMaxSize(Uri uri, File dest, int maxSize) throws IOException {
        try (InputStream in = AppApplication.getInstance().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            long left = maxSize;
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    public static void writeFileData(String path, String content) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
