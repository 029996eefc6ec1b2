/*
 * Overrides ManifestGenerator's header with a Signature-Version line and a blank line, and exposes
 * the inherited manifest text as the signature file.
 */
package com.telteno.fspms.installation;

public class SignatureFileGenerator extends ManifestGenerator {

    @Override
    protected String getHeader() {
        return "Signature-Version: 1.0" + "\r\n\r\n";
    }

    public String getSignatureFile() {
        return getManifest();
    }
}
