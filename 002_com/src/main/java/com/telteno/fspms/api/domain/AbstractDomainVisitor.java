/*
 * Gives empty bodies to three visit callbacks, so subclasses override only those they need.
 */
package com.telteno.fspms.api.domain;

public abstract class AbstractDomainVisitor implements DomainVisitor {

    public void visitDomain(Domain domain) {
    }

    public void visitCompositeDomain(CompositeDomain domain) {
    }

    public void visitHost(Host host) {
    }
}
