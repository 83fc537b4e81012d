// Stand-in for the Qiniu Android SDK's FileRecorder: the folder that would hold resume records.
package com.qiniu.android.storage;

import java.io.File;
import java.io.IOException;

public class FileRecorder {
    public final String directory;

    public FileRecorder(String directory) throws IOException {
        this.directory = directory;
        File f = new File(directory);
        f.mkdirs();
        if (!f.isDirectory()) {
            throw new IOException("mkdir failed: " + directory);
        }
    }
}
