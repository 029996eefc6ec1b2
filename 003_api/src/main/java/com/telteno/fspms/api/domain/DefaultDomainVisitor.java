package com.telteno.fspms.api.domain;

/**
 * Visitor which doesn't visit.
 *
 *
 */
public abstract class DefaultDomainVisitor implements DomainVisitor
{

	@Override
	public void visitDomain(Domain domain)
	{
		// nop
	}

	@Override
	public void visitCompositeDomain(CompositeDomain compositeDomain)
	{
		// nop
	}

	@Override
	public void visitHost(Host host)
	{
		// nop
	}
}
