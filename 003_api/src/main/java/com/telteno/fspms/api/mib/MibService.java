package com.telteno.fspms.api.mib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores the product MIB files.
 */
public interface MibService {

    /**
     * Writes the stored MIB files, one after another, to the stream.
     */
    void getMibs(OutputStream out);

    /**
     * Imports a MIB file unless the stored MIB of that product is as new.
     *
     * @return whether the MIB was stored
     */
    boolean updateMib(InputStream in) throws IOException, MibUpdateException;
}
