package com.telteno.psp.service.su;

/**
 * Versions of the software updater database files served to hosts. A version is the HTTP date
 * (Last-Modified) of the file; null means the file is not available.
 */
public interface FileVersionStore {

    /**
     * Versions are kept per SDK version, so one file can have different versions for different
     * SDKs.
     */
    String getFileVersion(SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion);

    void setFileVersion(SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion, String version);

    enum SoftwareUpdaterFile {
        /** Lists the patch data the updater SDK needs, with their locations. */
        PARTNER_MANIFEST("partner.manifest.xml");

        private final String fileName;

        SoftwareUpdaterFile(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        /**
         * Case-insensitive lookup; null for unknown names.
         */
        public static SoftwareUpdaterFile byFileName(String fileName) {
            // A null fileName matches nothing, because equalsIgnoreCase(null) is false.
            for (SoftwareUpdaterFile file : values()) {
                if (file.fileName.equalsIgnoreCase(fileName)) {
                    return file;
                }
            }
            return null;
        }
    }
}
