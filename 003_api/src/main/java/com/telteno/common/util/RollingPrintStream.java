package com.telteno.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * A print stream to a file that rolls over when the file reaches its size limit: "name" is renamed
 * to "name.1", "name.1" to "name.2" and so on, and the oldest file beyond the limit is deleted.
 * Output is flushed at each line end (and each write of a byte array).
 */
public class RollingPrintStream extends PrintStream {

    /**
     * @param maxFileSizeKb the size limit of one file in kilobytes
     * @param maxFiles      the number of rolled-over files to keep besides the current one
     */
    public RollingPrintStream(Path file, int maxFileSizeKb, int maxFiles) {
        // 1024L makes the product a long. In int, a limit above 2,097,151 KB would overflow.
        super(new RollingFileOutputStream(file, maxFileSizeKb * 1024L, maxFiles), true);
    }

    private static final class RollingFileOutputStream extends OutputStream {
        private final Path file;
        private final long maxFileSize;
        private final int maxFiles;
        private OutputStream out;
        private long size;

        RollingFileOutputStream(Path file, long maxFileSize, int maxFiles) {
            this.file = file;
            this.maxFileSize = maxFileSize;
            this.maxFiles = maxFiles;
            try {
                // toAbsolutePath gives a bare file name a parent, the working directory, so
                // directory creation is not skipped.
                Path parent = file.toAbsolutePath().getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                open();
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot open " + file, e);
            }
        }

        @Override
        public synchronized void write(int b) throws IOException {
            rollIfNeeded(1);
            out.write(b);
            size++;
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
            rollIfNeeded(length);
            out.write(bytes, offset, length);
            size += length;
        }

        @Override
        public synchronized void flush() throws IOException {
            out.flush();
        }

        @Override
        public synchronized void close() throws IOException {
            out.close();
        }

        private void open() throws IOException {
            out = Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Appending continues an existing file, so its current size counts toward the limit.
            size = Files.size(file);
        }

        private void rollIfNeeded(int length) throws IOException {
            // Rolls before a write that would pass the limit, e.g. limit 1024, size 1000, write
            // 100 goes into a fresh file. An empty file takes any write, so a write larger than
            // the limit is never split and never rolls an empty file.
            if (size == 0 || size + length <= maxFileSize) {
                return;
            }
            out.close();
            if (maxFiles > 0) {
                Files.deleteIfExists(rolledFile(maxFiles));
            }
            // Descending order moves "name.2" to "name.3" before "name.1" to "name.2", so nothing
            // is overwritten before it moves.
            for (int i = maxFiles - 1; i >= 1; i--) {
                if (Files.exists(rolledFile(i))) {
                    Files.move(rolledFile(i), rolledFile(i + 1), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            if (maxFiles > 0) {
                Files.move(file, rolledFile(1), StandardCopyOption.REPLACE_EXISTING);
            } else {
                // With maxFiles 0 no history is kept, and the file restarts empty.
                Files.delete(file);
            }
            open();
        }

        private Path rolledFile(int index) {
            return file.resolveSibling(file.getFileName() + "." + index);
        }
    }
}
