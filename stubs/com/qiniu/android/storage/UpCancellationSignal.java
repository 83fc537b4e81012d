// Stand-in for the Qiniu Android SDK's UpCancellationSignal: polled between chunks of an upload.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
