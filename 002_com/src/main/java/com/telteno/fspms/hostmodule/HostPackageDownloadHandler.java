package com.telteno.fspms.hostmodule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Policy-file download operations, which either resolve identities to a file name or download by
 * name or identities directly.
 */
public interface HostPackageDownloadHandler {

    /**
     * @return
     *      Resource identifier for subsequent query for package download.
     *      For example, it can be file name.
     */
    String getFileName(List<String> identities)
            throws NotFoundException, BadRequestException;

    /**
     * counter is the host's current version, passed through as sent; NotModifiedException means
     * the host already has this version.
     */
    void downloadPackage(String fileName, String counter, boolean prettyFormat, OutputStream out)
        throws NotModifiedException, NotFoundException, BadRequestException, RetryLaterException, IOException;

    void getPackage(List<String> identities, String counter, boolean prettyFormat, OutputStream out)
        throws NotModifiedException, NotFoundException, BadRequestException, RetryLaterException, IOException;
}
