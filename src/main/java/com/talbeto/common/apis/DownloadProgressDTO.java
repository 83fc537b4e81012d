/*
 * Plain holder for a download's state: MIME type, local path, finished flag, progress value and
 * error text.
 */
package com.talbeto.common.apis;

public class DownloadProgressDTO {
    private String mime;
    private String path;
    private Boolean finish;
    private Integer progress;
    private String err;

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public Integer getProgress() {
        return progress;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public Boolean getFinish() {
        return finish;
    }

    public void setFinish(Boolean finish) {
        this.finish = finish;
    }

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    /**
     * The constructor leaves mime and path null until their setters run; the boxed types let any
     * field stay null.
     */
    public DownloadProgressDTO(Boolean finish, Integer progress, String err) {
        this.finish = finish;
        this.progress = progress;
        this.err = err;
    }
}
