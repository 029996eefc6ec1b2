package com.telteno.fspms.hostmodule;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Handles one upload package type, selected by the Type parameter.
 */
public interface HostPackageUploadHandler {

    /**
     * @param in Given package data stream, never <code>null</code>.
     * @return
     *      Response to return to the client.
     */
    String uploadPackage(List<String> requestIdentities, InputStream in)
            throws NotFoundException, BadRequestException, IOException;
}
