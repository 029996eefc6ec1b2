/*
 * Contract for writing a file, chosen by its name, onto the given output stream.
 */
package com.telteno.fspms.hostmodule;

import java.io.IOException;
import java.io.OutputStream;

public interface FileDownloadHandler {

    void downloadFile(String fileName, OutputStream out)
            throws NotFoundException, BadRequestException, IOException;
}
