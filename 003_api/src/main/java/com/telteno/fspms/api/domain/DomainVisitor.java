/*
 * Callback for walking domains; only visitDomain must be implemented, while the composite and host
 * hooks default to doing nothing.
 */
package com.telteno.fspms.api.domain;

@FunctionalInterface
public interface DomainVisitor
{
    void visitDomain(Domain domain);

    default void visitCompositeDomain(final CompositeDomain domain)
    {
        // Do nothing
    }

    default void visitHost(final Host host)
    {
        // Do nothing
    }
}
