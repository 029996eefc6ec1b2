/*
 * Returns the inherited getManifest result, with getHeader overridden to a Signature-Version 1.0
 * header.
 */
package com.telteno.fspms.service.installation;

public class SignatureFileGenerator extends ManifestGenerator {
    @Override
    protected String getHeader() {
        return "Signature-Version: 1.0\r\n\r\n";
    }

    public String getSignatureFile() {
        return getManifest();
    }
}
