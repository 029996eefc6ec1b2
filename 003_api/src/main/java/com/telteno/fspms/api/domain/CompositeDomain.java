package com.telteno.fspms.api.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * CompositeDomain is the domain holding sub domains and hosts.
 */
public final class CompositeDomain extends Domain
{
	/**
	 * Changing this breaks reading of streams written with the current value.
	 */
	private static final long serialVersionUID = 5541390467952296815L;

	public static CompositeDomain.Builder compositeDomain()
	{
		return new CompositeDomain.Builder();
	}

	/**
	 * the list of child nodes (domains + hosts)
	 */
	private transient List<Domain> children;

	/**
	 * The children list starts empty; the builder attaches children afterwards through setParent,
	 * so it must exist before build returns.
	 */
	private CompositeDomain(Builder builder)
	{
		super(builder);
		children = new ArrayList<>();
	}

	@Override
	public CompositeDomain cloneForUpdate()
	{
		// Copies this node's own fields through the builder; no child builders are given, so the
		// clone starts with no children.
		return CompositeDomain.compositeDomain().from(this).build();
	}

	@Override
	public DomainNodeType getType()
	{
		return DomainNodeType.DOMAIN;
	}	

	@Override
	public int getChildCount()
	{
		return (children.size());
	}

	/**
	 * Gets the child node at the specified index
	 * 
	 * @param index index of the child
	 * @return the child node
	 */
	@Override
	public Domain getChildAt(int index)
	{
		return (children.get(index));
	}

	@Override
	public Domain[] getChildren()
	{
		// Returns a fresh array, so callers can iterate it while the tree is being modified
		// without a ConcurrentModificationException.
		return children.toArray(new Domain[0]);
	}

	/**
	 * Gets the index of the specified child
	 * 
	 * @param child the child node
	 * @return index of the child, or -1 if it is not a child
	 */
	@Override
	public int indexOf(Domain child)
	{
		return (children.indexOf(child));
	}

	/**
	 * Add a child to the domain node
	 * 
	 * @param domain the child to add
	 * @return index of the added child
	 */
	@Override
	int addChild(Domain domain)
	{
		children.add(domain);
		// The new child is always appended last, so its index is size minus one, e.g. the third
		// child gets 2.
		return (children.size() - 1);
	}

	/**
	 * Sorts child nodes in their natural order
	 */
	@Override
	public void sortChildren()
	{
		Collections.sort(children);
	}

	@Override
	void removeChild(Domain domain)
	{
		// Lookup uses equals, so a different but equal node is removed as well; a node that is
		// absent is ignored.
		int i = indexOf(domain);
		if (i >= 0)
		{
			children.remove(i);
		}
	}

	/**
	 * @returns subdomains count
	 */
	@Override
	public int getCompositeDomainChildCount()
	{
		int subdomainsCount = 0;
		for (Domain domain : children)
		{
			if (domain instanceof CompositeDomain)
			{
				subdomainsCount++;
			}
		}
		return subdomainsCount;
	}

	/**
	 * Check if composite node has host directly or indirectly added to it
	 *
	 * @return true if domain has at least 1 host directly or indirectly added
	 */
	@Override
	public boolean containsHosts()
	{
		// Delegates to each child, so the answer comes from the hosts themselves at any depth; an
		// empty domain returns false.
		for (Domain domain : getChildren())
		{
			if (domain.containsHosts())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Get a descendant of a specified id.
	 *
	 * @param id a descendant domain id
	 * @return the matching domain, or null if none is found
	 */
	@Override
	public Domain findDescendant(long id)
	{
		// Checks this node before its children, so an id matching this domain returns it even if a
		// descendant has the same id.
		if (getId() == id)
		{
			return this;
		}
		for (Domain domain : getChildren())
		{
			Domain node = domain.findDescendant(id);
			if (node != null)
			{
				return node;
			}
		}
		return null;
	}

	/**
	 * Check whether domain is descendant of this domain
	 *
	 * @param domain Host or CompositeDomain to be checked
	 * @return true if domain is descendant of this domain
	 */
	@Override
	public boolean isDescendant(Domain domain)
	{
		// Walks parent links upward from the given node, so the node itself and this domain are
		// not counted as descendants.
		for (Domain parent = domain.getParent(); parent != null; parent = parent.getParent())
		{
			if (parent == this)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public Collection<Host> getDescendantHosts(Collection<Host> hosts, Predicate<Domain> domainMatcher)
	{
		// The superclass call may replace the collection, so the returned one is passed on to the
		// children.
		hosts = super.getDescendantHosts(hosts, domainMatcher);
		for (Domain domain : getChildren())
		{
			domain.getDescendantHosts(hosts, domainMatcher);
		}
		return hosts;
	}

	@Override
	public void addDescendantsAndSelf(List<Domain> descendants)
	{
		super.addDescendantsAndSelf(descendants);
		for (Domain domain : getChildren())
		{
			domain.addDescendantsAndSelf(descendants);
		}
	}

	@Override
	public void accept(DomainVisitor visitor)
	{
		// The superclass hook runs before the composite-specific callback, then children are
		// visited depth-first in list order.
		super.accept(visitor);
		visitor.visitCompositeDomain(this);
		for (Domain child : children)
		{
			child.accept(visitor);
		}
	}

	@Override
	public void acceptSelfOnly(DomainVisitor visitor)
	{
		super.acceptSelfOnly(visitor);
		visitor.visitCompositeDomain(this);
	}

	@Override
	public void setMibVersionsLoaded()
	{
		super.setMibVersionsLoaded();
		// Children is null while the superclass constructor runs, so a call reaching here that
		// early must not fail.
		Optional.ofNullable(children).ifPresent(domains -> domains.forEach(Domain::setMibVersionsLoaded));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Children is transient, so it is rebuilt here from the stream.
		children = new ArrayList<>();
		// Reads children until the null sentinel that writeObject appends; the read order must
		// match the write order exactly.
		for (Domain domain = (Domain)in.readUnshared(); domain != null; domain = (Domain)in.readUnshared())
		{
			children.add(domain);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		for (Domain child : children)
		{
			out.writeUnshared(child);
		}
		// Null terminator marks the end of the child list for readObject.
		out.writeUnshared(null);
	}

	public static class Builder extends Domain.Builder<Builder, CompositeDomain>
	{
		private List<Domain.Builder<? extends Domain.Builder, ? extends Domain>> childBuilders = new ArrayList<>();

		private Builder()
		{
		}

		@SafeVarargs
		public final <B extends Domain.Builder, D extends Domain> Builder children(Domain.Builder<B, D>... children)
		{
			Collections.addAll(childBuilders, children);
			return this;
		}

		public final <B extends Domain.Builder, D extends Domain> Builder child(Domain.Builder<B, D> child)
		{
			childBuilders.add(child);
			return this;
		}

		@Override
		public CompositeDomain build()
		{
			CompositeDomain domain = new CompositeDomain(this);
			// Each child is built and attached through setParent, which is expected to register it
			// in this domain's children.
			childBuilders.stream()
				.map(Domain.Builder::build)
				.forEach(d -> d.setParent(domain));

			// Propagates the loaded flag only after the children are attached, since they did not
			// exist when the flag was first applied.
			if (mibVersionsLoaded)
				Optional.ofNullable(domain.children).ifPresent(children -> children.forEach(Domain::setMibVersionsLoaded));
			return domain;
		}
	}
}
