/*
 * Copies a local file into the shared image or video collection. It inserts a MediaStore row named
 * after the file, then streams the file's bytes into the URI that the insert returns. Each failure
 * ends in false: a path that is not a regular file, a null insert URI, or any exception while
 * copying, and only exceptions are logged.
 */
package com.talbeto.common.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves local image and video files into the system album through MediaStore.
 */
public class SaveUtils {
    private static final String TAG = "SaveUtils";

    public static boolean saveImgFileToAlbum(Context context, String path) {
        return save(context, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
    }

    public static boolean saveVideoToAlbum(Context context, String path) {
        return save(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
    }

    private static boolean save(Context context, String path, Uri collection, String defaultMime) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                return false;
            }
            String name = file.getName();
            // The extension is the text after the last dot, lower-cased, so "Shot.PNG" gives "png"
            // and the type image/png. A name with no dot gives index -1 + 1 = 0, so the whole name
            // is looked up and the default type usually applies.
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : defaultMime);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(collection, values);
            // A null URI means the resolver created no row, so there is nowhere to write the
            // bytes.
            if (uri == null) {
                return false;
            }
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at end of file, which ends the loop. The 8 KB buffer is reused
                // for every chunk.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "save to album error:" + e);
            return false;
        }
    }
}
