package com.telteno.common.guts2.download;

import com.telteno.common.guts2.updates.UpdateVersion;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

/**
 * Fetches update versions into the local storage.
 */
public interface Guts2Downloader {

    /**
     * The latest version of every channel offered.
     */
    Collection<UpdateVersion> refreshLatestVersions();

    /**
     * Stores the header of the version; the path of the stored header.
     *
     * @throws com.telteno.common.util.NotFoundException if the version is unknown
     * @throws com.telteno.common.guts2.exception.ResourceNotReadyException if it is not available yet
     */
    Optional<Path> downloadUpdateHeader(UpdateVersion version);

    /**
     * Stores the full archive of the version; the path of the stored archive.
     */
    Optional<Path> downloadUpdateArchive(UpdateVersion version);

    /**
     * Stores the diff archive from {@code previous} to {@code version}; the path of the stored
     * archive.
     *
     * @throws com.telteno.common.guts2.exception.UpdateVersionExpiredException if no diff from
     *         {@code previous} is offered any more
     */
    Optional<Path> downloadDiff(UpdateVersion version, UpdateVersion previous);
}
