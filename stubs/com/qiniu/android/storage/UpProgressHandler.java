// Stand-in for the Qiniu Android SDK's UpProgressHandler: upload progress as a fraction 0..1.
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
