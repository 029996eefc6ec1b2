package com.telteno.fspms.api.policy;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a policy file for one leaf domain and product. The caller owns the stream and closes it.
 */
public interface PolicyFileExporter {
    /**
     * Exports an XML policy file for the given domain and the given policy counter.
     *
     * @param leafDomainUid        leaf domain ID or path this policy is exported for.
     * @param productOid           product OID for which the policy file should be exported
     * @param exportAdministrators whether to export MANAGED_POLICY_ADMINISTRATORS rows
     * @param outputStream         output stream where the policy file is written to
     */
    void export(String leafDomainUid, String productOid, boolean exportAdministrators, OutputStream outputStream) throws PolicyValidationException, IOException;
}
