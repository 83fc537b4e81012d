package com.talbeto.common.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.InputStream;

/**
 * Photo orientation helpers.
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /**
     * Rotation in degrees recorded in the EXIF data of the image, 0 when none or unreadable.
     */
    public static int readPictureDegree(InputStream in) {
        try {
            ExifInterface exif = new ExifInterface(in);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            Logger.error(TAG, "read picture degree error:" + e);
            return 0;
        }
    }

    /**
     * A copy of bitmap rotated clockwise by degree.
     */
    public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
