/*
 * Abstract visitor base that makes the domain-level callback a no-op.
 */
package com.telteno.fspms.api.domain;

public abstract class AbstractDomainVisitor implements DomainVisitor
{

	@Override
	public void visitDomain(Domain domain)
	{
		// nop
	}
}
