package com.telteno.common.util.time;

import java.io.File;

/**
 * The last modification time of the file set last, so that data read from a file is dated by the
 * file. Without a file, or when the time of the file is unknown, the system time.
 */
public class FileModificationTime implements TimeSource {

    private volatile File file;

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public long getTime() {
        File current = file;
        long time = current != null ? current.lastModified() : 0L;
        return time > 0L ? time : System.currentTimeMillis();
    }
}
