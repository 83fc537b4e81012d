// Stand-in for the Qiniu Android SDK's Configuration: upload settings, built with Configuration.Builder.
package com.qiniu.android.storage;

/**
 * UploadManager in these stubs stores this but never reads it, so resume version, concurrency and
 * recorder change nothing, unlike the Qiniu SDK.
 */
public class Configuration {
    public static final int RESUME_UPLOAD_VERSION_V1 = 1;
    public static final int RESUME_UPLOAD_VERSION_V2 = 2;

    public final int resumeUploadVersion;
    public final boolean useConcurrentResumeUpload;
    public final int concurrentTaskCount;
    public final FileRecorder recorder;
    public final KeyGenerator keyGen;

    private Configuration(Builder b) {
        this.resumeUploadVersion = b.resumeUploadVersion;
        this.useConcurrentResumeUpload = b.useConcurrentResumeUpload;
        this.concurrentTaskCount = b.concurrentTaskCount;
        this.recorder = b.recorder;
        this.keyGen = b.keyGen;
    }

    public static class Builder {
        private int resumeUploadVersion = RESUME_UPLOAD_VERSION_V1;
        private boolean useConcurrentResumeUpload = false;
        private int concurrentTaskCount = 1;
        private FileRecorder recorder;
        private KeyGenerator keyGen;

        public Builder resumeUploadVersion(int version) {
            this.resumeUploadVersion = version;
            return this;
        }

        public Builder useConcurrentResumeUpload(boolean use) {
            this.useConcurrentResumeUpload = use;
            return this;
        }

        public Builder concurrentTaskCount(int count) {
            this.concurrentTaskCount = count;
            return this;
        }

        public Builder recorder(FileRecorder recorder, KeyGenerator keyGen) {
            this.recorder = recorder;
            this.keyGen = keyGen;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
