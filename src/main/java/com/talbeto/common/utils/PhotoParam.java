/*
 * Holds the options of a photo request as boxed values, so a field the request leaves out stays
 * null instead of false or 0, and callers can tell it was not given. Only format has a default,
 * and camera can be set but has no getter.
 */
package com.talbeto.common.utils;

/**
 * Options of a photo request from the page (parsed from JSON).
 */
public class PhotoParam {
    private Boolean crop;
    private Integer cropSize;
    private Integer compressSize;
    private Integer compressQuality;
    /**
     * "png" or "jpg".
     */
    private String format;
    private Boolean camera;

    public Boolean getCrop() {
        return crop;
    }

    public void setCrop(Boolean crop) {
        this.crop = crop;
    }

    public Integer getCropSize() {
        return cropSize;
    }

    public void setCropSize(Integer cropSize) {
        this.cropSize = cropSize;
    }

    public Integer getCompressSize() {
        return compressSize;
    }

    public void setCompressSize(Integer compressSize) {
        this.compressSize = compressSize;
    }

    public Integer getCompressQuality() {
        return compressQuality;
    }

    public void setCompressQuality(Integer compressQuality) {
        this.compressQuality = compressQuality;
    }

    public String getFormat() {
        // A null or empty format falls back to "png", so getFormat never returns null or an empty
        // string.
        return format == null || format.isEmpty() ? "png" : format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setCamera(Boolean camera) {
        this.camera = camera;
    }
}
