/*
 * Keeps one gzip tar diagnostic report per host identity as a file in a root folder built from the
 * dataPath system property plus "fsdiag". An upload gets a path with a ".uploading" suffix from
 * startUploading, is written there, and is then renamed over the final name by finishUploading or
 * deleted by cancelUploading. downloadReport and getLatestReportCreationTime read only the final
 * name. A scheduled task deletes regular files in the folder older than maxReportAge milliseconds.
 */
package com.telteno.fspms.service.fsdiag;

import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.ClassExtensionsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("fsdiagReportStorage")
public class FsdiagReportFilesystemStorage
    implements FsdiagReportStorage {

    private static final String TEMP_FILE_SUFFIX = ".uploading";
    private static final String NO_SUFFIX = "";
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final Path rootFolder;
    /**
     * Maximum report age in milliseconds; the default 2592000000 is 30 days (30 * 86400000).
     */
    private final long maxReportAge;

    public FsdiagReportFilesystemStorage(
        @Value("#{new java.io.File(systemProperties['dataPath'], 'fsdiag')}")
        final File rootFolder,
        @Value("${maxFsdiagReportAge: 2592000000}")
        final long maxReportAge) {

        this.rootFolder = Objects.requireNonNull(rootFolder).toPath();
        this.maxReportAge = maxReportAge;
    }

    @SuppressWarnings("unused")
    void uploadReport(final String hostIdentity, final InputStream in)
        throws IOException {

        // Writes the whole stream into the temporary file and then renames it, the same two steps
        // as startUploading followed by finishUploading.
        IOUtils.createDirectoriesIfNeeded(this.rootFolder);
        final Path tempFile = fsdiagFileName(hostIdentity, TEMP_FILE_SUFFIX);
        Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
        renameTempFile(tempFile);
    }

    @Override
    public Path startUploading(final String hostIdentity)
        throws UncheckedIOException {

        try {
            IOUtils.createDirectoriesIfNeeded(this.rootFolder);

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Returns only the temporary path; the caller writes the content there and then passes the
        // path to finishUploading or cancelUploading.
        return fsdiagFileName(hostIdentity, TEMP_FILE_SUFFIX);
    }

    @Override
    public void finishUploading(final Path tempFile)
        throws UncheckedIOException {

        try {
            renameTempFile(tempFile);

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void cancelUploading(final Path tempFile) {
        if (tempFile != null) {
            final File fileToDelete = tempFile.toFile();

            if (fileToDelete.exists()) {
                // If the delete fails, the file is instead removed when the JVM exits.
                if (!fileToDelete.delete()) {
                    fileToDelete.deleteOnExit();
                }
            }
        }
    }

    private void renameTempFile(final Path tempFile)
        throws IOException {

        // strip the temporary suffix to get the final report name
        final String fileName = tempFile.getFileName().toString();
        // Assumes the name ends with TEMP_FILE_SUFFIX, as paths from startUploading do:
        // "abc.tar.gz.uploading" becomes "abc.tar.gz" in the same folder.
        final Path targetFileName = tempFile.resolveSibling(
            fileName.substring(0, fileName.length() - TEMP_FILE_SUFFIX.length()));
        // REPLACE_EXISTING lets a new upload overwrite the host's previous report.
        Files.move(tempFile, targetFileName, StandardCopyOption.REPLACE_EXISTING);
    }

    public void downloadReport(final String hostIdentity, final OutputStream out)
        throws IOException {

        try (InputStream in = Files.newInputStream(fsdiagFileName(hostIdentity, NO_SUFFIX))) {
            IOUtils.copyStream(in, out, 8 * 1024);

        } catch (NoSuchFileException e) {
            // A missing report reaches callers as FileNotFoundException instead of the NIO
            // exception type.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private Path fsdiagFileName(final String hostIdentity, final String suffix) {
        // The identity is used as-is; identity "abc" with NO_SUFFIX gives rootFolder/abc.tar.gz.
        return this.rootFolder.resolve(hostIdentity + ".tar.gz" + suffix);
    }

    public Long getLatestReportCreationTime(final String hostIdentity) {
        try {
            final Path file = fsdiagFileName(hostIdentity, NO_SUFFIX);
            return Files.getLastModifiedTime(file).toMillis();

        } catch (IOException e) {
            // Null means the report's time could not be read, for example because the host never
            // uploaded one.
            return null;
        }
    }

    @Scheduled(fixedDelayString = "${fsdiagReportsCleanUpDelay:86400000}")        // 86400000 - daily
    public void cleanUpReports() {
        // Skips cleanup until the folder exists, since Files.list would otherwise throw.
        if (Files.isDirectory(this.rootFolder)) {
            try (final Stream<Path> files = Files.list(this.rootFolder)) {
                files
                    .filter(file -> Files.isRegularFile(file))
                    .filter(this::isExpired)
                    .forEach(this::delete);
            } catch (IOException e) {
                // Only an IOException from listing is logged here; the UncheckedIOException thrown
                // by isExpired or delete propagates out of the method.
                logger.error("Cannot clean up old fsdiag reports", e);
            }
        }
    }

    private boolean isExpired(final Path file) {
        try {
            // Expired means modified before now minus maxReportAge; with the 30-day default, a
            // file last modified 31 days ago is deleted.
            final long expirationTimePoint = System.currentTimeMillis() - maxReportAge;
            return Files.getLastModifiedTime(file).toMillis() < expirationTimePoint;

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void delete(final Path file) {
        try {
            Files.delete(file);

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
