package com.telteno.fspms.api.domain;

/**
 * A composite domain visitor.
 * Will call all other domain visitors registered during construction time.
 */
public class DomainVisitorChain implements DomainVisitor {

    private final DomainVisitor[] visitors;

    /**
     * Construct a composite visitor. The constructor will clone the visitors array.
     *
     * @param visitors a varargs list of domain visitors, can be empty
     */
    public DomainVisitorChain(DomainVisitor... visitors) {
        // Copies the array, so later changes to the caller's array do not affect the chain. The
        // visitors themselves are shared.
        this.visitors = visitors.clone();
    }

    public void visitDomain(Domain domain) {
        // Visitors run in array order. An exception stops the remaining ones.
        for (DomainVisitor visitor : visitors) {
            visitor.visitDomain(domain);
        }
    }

    public void visitCompositeDomain(CompositeDomain domain) {
        for (DomainVisitor visitor : visitors) {
            visitor.visitCompositeDomain(domain);
        }
    }

    public void visitHost(Host host) {
        for (DomainVisitor visitor : visitors) {
            visitor.visitHost(host);
        }
    }
}
