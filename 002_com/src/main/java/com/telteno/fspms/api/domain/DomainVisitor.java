/*
 * One callback per node kind; the base Domain.accept calls visitDomain.
 */
package com.telteno.fspms.api.domain;

public interface DomainVisitor {

    void visitDomain(Domain domain);

    void visitCompositeDomain(CompositeDomain domain);

    void visitHost(Host host);
}
