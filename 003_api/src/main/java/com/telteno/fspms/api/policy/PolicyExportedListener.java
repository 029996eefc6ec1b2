/*
 * Listener notified through policyExported with any number of domain IDs.
 */
package com.telteno.fspms.api.policy;

import java.util.EventListener;

public interface PolicyExportedListener extends EventListener {
    void policyExported(long... domainIds);
}
