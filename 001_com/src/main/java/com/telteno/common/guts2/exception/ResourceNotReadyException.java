/*
 * Runtime exception for update resources that exist but are not ready yet. It is built either from
 * a plain message, as checkStatus does for 202, 429 and 503 replies, or by one of the factories.
 * Each factory formats the channel name and version numbers into a fixed text.
 */
package com.telteno.common.guts2.exception;

import com.telteno.common.guts2.updates.UpdateVersion;

/**
 * A requested update resource is being prepared (downloaded or built); the request should be
 * repeated later.
 */
public class ResourceNotReadyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResourceNotReadyException(final String message) {
        super(message);
    }

    /**
     * Also names the cookie, which distinguishes headers of the same channel and version number.
     */
    public static ResourceNotReadyException unknownHeader(final UpdateVersion version) {
        return new ResourceNotReadyException(String.format("Header of \"%s\" version \"%d\" cookie \"%s\" is being downloaded",
                version.getName(), version.getVersion(), version.getCookie()));
    }

    public static ResourceNotReadyException fullArchiveNotReady(final UpdateVersion version) {
        return new ResourceNotReadyException(String.format("Full archive of \"%s\" version \"%d\" is being prepared",
                version.getName(), version.getVersion()));
    }

    /**
     * Versions read from local to target: with local 40 and version 42 the message says from
     * version "40" to "42".
     */
    public static ResourceNotReadyException diffNotReady(final UpdateVersion version, final UpdateVersion localVersion) {
        return new ResourceNotReadyException(String.format("Diff of \"%s\" from version \"%d\" to \"%d\" is being prepared",
                version.getName(), localVersion.getVersion(), version.getVersion()));
    }

    /**
     * Same argument order and numbers as diffNotReady, but the text says the diff cannot be
     * downloaded yet instead of being prepared.
     */
    public static ResourceNotReadyException downloadDiffNotReady(final UpdateVersion version, final UpdateVersion previous) {
        return new ResourceNotReadyException(String.format("Diff of \"%s\" from version \"%d\" to \"%d\" cannot be downloaded yet",
                version.getName(), previous.getVersion(), version.getVersion()));
    }
}
