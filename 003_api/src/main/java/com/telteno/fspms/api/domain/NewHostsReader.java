/*
 * Adapts the DomainTree's new-host query to a ListReader of Host. Each reader wraps a ListQuery
 * whose execute method writes the hosts to the supplied output stream and whose element type is
 * Host. When no OID set is given, ImportRules.OIDS_FOR_RULES_MATCHING chooses which status entries
 * are requested.
 */
package com.telteno.fspms.api.domain;

import com.telteno.commons.java.spring.remoting.streaming.ListQuery;
import com.telteno.commons.java.spring.remoting.streaming.ListReader;
import com.telteno.fspms.api.domain.rule.ImportRules;

import java.io.OutputStream;
import java.util.Set;
import java.util.function.Consumer;

public final class NewHostsReader extends ListReader<Host> {

    public NewHostsReader(DomainTree domainTree) {
        this(domainTree, null);
    }

    public NewHostsReader(DomainTree domainTree, Set<String> oids) {
        this(out -> domainTree.getNewHosts(out, oids != null ? oids : ImportRules.OIDS_FOR_RULES_MATCHING));
    }

    public NewHostsReader(Consumer<OutputStream> newHostsRetrievingFunction) {
        super(new ListQuery<Host>() {
            public Class<Host> getElementType() {
                return Host.class;
            }

            public void execute(final OutputStream out) {
                newHostsRetrievingFunction.accept(out);
            }
        });
    }

}
