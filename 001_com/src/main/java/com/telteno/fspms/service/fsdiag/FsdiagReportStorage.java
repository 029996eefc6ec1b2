/*
 * Adds writing to the read-only report storage: startUploading hands out a temporary path that
 * finishUploading turns into the stored report or cancelUploading discards. Calling cleanUpReports
 * requires ROLE_ADMIN.
 */
package com.telteno.fspms.service.fsdiag;

import com.telteno.fspms.api.fsdiag.FsdiagReportReadOnlyStorage;

import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.springframework.security.access.annotation.Secured;

public interface FsdiagReportStorage
    extends FsdiagReportReadOnlyStorage {

    Path startUploading(final String hostIdentity)
        throws UncheckedIOException;

    void finishUploading(final Path path)
        throws UncheckedIOException;

    void cancelUploading(final Path path);

    @Secured({"ROLE_ADMIN"})
    void cleanUpReports();

}
