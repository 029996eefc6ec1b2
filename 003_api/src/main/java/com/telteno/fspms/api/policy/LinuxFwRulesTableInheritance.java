/*
 * Singleton firewall-rules table inheritance, bound by its constructor to one fixed table OID and
 * reached through INSTANCE.
 */
package com.telteno.fspms.api.policy;

final class LinuxFwRulesTableInheritance extends FwRulesTableInheritance {

    static final TableInheritance INSTANCE = new LinuxFwRulesTableInheritance();

    private LinuxFwRulesTableInheritance() {
        super("1.3.6.1.4.1.2213.45.1.60.40.10");
    }
}
