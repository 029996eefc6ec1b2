package com.telteno.common.util.jar;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Reads a jar as a stream, entry by entry, and verifies its signature at the end.
 */
public interface JarVerifier {

    /**
     * Moves to the next entry; the rest of the current entry is read (for its digest) first.
     *
     * @return the entry, or null after the last one
     */
    ZipEntry getNextEntry() throws IOException;

    /**
     * The body of the current entry; null for directories. Closing it does not close the jar.
     */
    InputStream getCurrentEntryInputStream();

    /**
     * The Base64 SHA-1 digest of the whole body of the current entry; reads the rest of the body if
     * needed.
     */
    String getCurrentEntryDigest();

    /**
     * Reads the remaining entries and verifies the signature.
     *
     * @return true when the jar is signed and verified, false when it is unsigned and unsigned jars
     *         are allowed
     * @throws JarVerificationException when the jar does not verify (UnsignedJarException when it is
     *                                  unsigned and must be signed)
     */
    boolean verifySignature() throws IOException, JarVerificationException;
}
