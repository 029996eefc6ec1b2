package com.telteno.common.util.zip;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * The zip output stream used for installation packages and wizard jars: entry names and comments
 * in UTF-8, deflated entries by default.
 */
public class FZipOutputStream extends ZipOutputStream {

    public FZipOutputStream(OutputStream out) {
        super(out);
        // Entries that set no method of their own are deflated.
        setMethod(DEFLATED);
    }
}
