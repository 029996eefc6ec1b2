package com.telteno.psp.service.su;

/**
 * Software updater SDK generations whose database files are kept apart.
 */
public enum SoftwareUpdaterVersion {
    /**
     * The prefix keys stored property names and paths, so changing "v93" leaves data under the old
     * name unread.
     */
    IVANTI_9_3("v93");

    private final String prefix;

    SoftwareUpdaterVersion(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Short name used in property names, paths and URLs, e.g. "v93".
     */
    public String getPrefix() {
        return prefix;
    }
}
