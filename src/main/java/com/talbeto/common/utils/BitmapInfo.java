/*
 * Holds an encoded picture's bytes together with its pixel width and height; it has no logic of
 * its own.
 */
package com.talbeto.common.utils;

/**
 * Encoded bytes of a picture and its size.
 */
public class BitmapInfo {
    /**
     * Returned and stored as is, so the holder and its caller share one array.
     */
    private byte[] byteArray;
    private int width;
    private int height;

    public byte[] getByteArray() {
        return byteArray;
    }

    public void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
