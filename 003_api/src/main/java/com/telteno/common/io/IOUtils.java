package com.telteno.common.io;

import com.telteno.common.lang.ThrowableCallable;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;
import java.util.stream.Stream;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Copies the input to the output until the end of the input; neither stream is closed.
     *
     * @return number of bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        return copyStream(in, out, new byte[bufferSize]);
    }

    public static long copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        long count = 0;
        int read;
        // The loop ends only at -1; a read of 0 bytes adds nothing to the count.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            count += read;
        }
        return count;
    }

    /**
     * Reads and discards the rest of the stream.
     */
    public static void consumeStreamContent(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        while (in.read(buffer) != -1) {
            // discard
        }
    }

    public static ByteArray readIntoMemoryAndClose(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream stream = in) {
            return new ByteArray(stream);
        }
    }

    /**
     * Reads the stream the supplier opens into memory and closes it; an IOException is converted
     * by the mapper into the unchecked exception that is thrown.
     */
    public static ByteArray readIntoMemoryAndClose(ThrowableCallable<InputStream, IOException> streamSupplier,
            Function<IOException, ? extends RuntimeException> exceptionMapper) {
        try {
            // If the supplier itself throws, there is no stream to close; the mapper's exception
            // is thrown.
            return readIntoMemoryAndClose(streamSupplier.call());
        } catch (IOException e) {
            throw exceptionMapper.apply(e);
        }
    }

    public static ByteArray getFileBytes(File file) throws IOException {
        // A missing file fails here with FileNotFoundException, an IOException.
        return readIntoMemoryAndClose(new FileInputStream(file));
    }

    public static long getFileSize(Path path) throws UncheckedIOException {
        try {
            // A missing file or unreadable attributes end in UncheckedIOException.
            return Files.size(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeToFile(byte[] content, File file) throws IOException {
        // With no options, Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), content);
    }

    public static void createDirectoriesIfNeeded(Path directory) throws IOException {
        // A path that exists but is not a directory makes createDirectories throw.
        if (!Files.isDirectory(directory)) {
            Files.createDirectories(directory);
        }
    }

    public static void mkdirs(File directory) throws IOException {
        createDirectoriesIfNeeded(directory.toPath());
    }

    /**
     * Deletes everything inside the folder, creating the folder if it does not exist.
     */
    public static void resetFolder(Path folder) throws IOException {
        if (Files.isDirectory(folder)) {
            // The listing holds a directory handle, which the try closes.
            try (Stream<Path> children = Files.list(folder)) {
                for (Path child : (Iterable<Path>) children::iterator) {
                    // Subdirectories are deleted with their content; the folder itself remains.
                    FileUtils.forceDelete(child.toFile());
                }
            }
        } else {
            Files.createDirectories(folder);
        }
    }

    /**
     * Deletes the directory with all its content; a missing directory is ignored.
     */
    public static void deleteDir(File directory) throws IOException {
        if (directory.exists()) {
            FileUtils.deleteDirectory(directory);
        }
    }

    /**
     * Deletes the files matching the wildcard pattern (e.g. "*.tmp") in the directory and all its
     * subdirectories; with deleteEmptySubdirs the subdirectories left empty are removed too.
     */
    public static void deleteFilesAllSubdirs(File directory, String pattern, boolean deleteEmptySubdirs) throws IOException {
        File[] children = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (children == null) {
            throw new IOException("Cannot list directory " + directory);
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Recursing first lets a subdirectory emptied here be removed in the same pass.
                deleteFilesAllSubdirs(child, pattern, deleteEmptySubdirs);
                String[] left = child.list();
                // When list() fails and returns null, the subdirectory is kept.
                if (deleteEmptySubdirs && left != null && left.length == 0) {
                    Files.delete(child.toPath());
                }
            } else if (FilenameUtils.wildcardMatch(child.getName(), pattern)) {
                Files.delete(child.toPath());
            }
        }
    }

    /**
     * Copies the content of the source directory into the destination directory, recursively.
     */
    public static void copyDir(File source, File destination) throws IOException {
        FileUtils.copyDirectory(source, destination);
    }

    /**
     * Renames (moves) the file; an existing target is replaced only with overwrite.
     */
    public static void rename(File from, File to, boolean overwrite) throws IOException {
        if (overwrite) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // Without REPLACE_EXISTING, an existing target makes the move throw
            // FileAlreadyExistsException.
            Files.move(from.toPath(), to.toPath());
        }
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * The NetBIOS (WINS) name of this computer, or null where there is none (not Windows).
     */
    public static String getWinsName() {
        return System.getenv("COMPUTERNAME");
    }
}
