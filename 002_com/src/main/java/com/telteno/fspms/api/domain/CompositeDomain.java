/*
 * Models a tree node whose children are Domain objects kept in sorted order. It answers tree
 * queries (counts, id lookup, host collection, flattening, visitor traversal) by recursing into
 * each child. addChild keeps the list sorted by binary search over Domain's natural ordering, and
 * removeChild removes by equality lookup. The children list is transient and reset to empty on
 * deserialization, so a deserialized composite arrives childless and must be refilled through
 * addChild. The copy constructor likewise starts with an empty child list.
 */
package com.telteno.fspms.api.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Class represent a folder (domain or group) which contain domains and hosts.
 *
 */
public final class CompositeDomain extends Domain {

	private static final long serialVersionUID = 5541390467952296815L;

	private transient List<Domain> children = new ArrayList<Domain>();

	public CompositeDomain() {
		this((String)null);
	}

	public CompositeDomain(String name) {
		this(name, null);
	}

	public CompositeDomain(String name, String comment) {
		super(name, comment);		
	}

	public CompositeDomain(CompositeDomain domain) {
		super(domain);
	}

	@Override
	public CompositeDomain cloneForUpdate() {
		return new CompositeDomain(this);
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public Domain getChildAt(int index) {
		return children.get(index);
	}

	@Override
	public Domain[] getChildren() {
		Domain[] children = new Domain[this.children.size()];
		children = this.children.toArray(children);
		return children;
	}

	@Override
	public int indexOf(Domain child) {
		return children.indexOf(child);
	}

	@Override
	int addChild(Domain domain) {
		// binarySearch returns -(insertionPoint)-1 when the domain is absent, so -3 becomes index
		// 2. On a match it returns an equal element's index, and the new domain is inserted before
		// that element.
		int index = Collections.binarySearch(children, domain);
		if (index < 0) {
			index = -index - 1;
		}
		children.add(index, domain);
		return index;
	}

	@Override
	void removeChild(Domain domain) {
		int i = indexOf(domain);
		if (i>=0) {
			children.remove(i);
		}
	}
	
	@Override
	public int getCompositeDomainChildCount() {
		int subdomainsCount = 0;
		for(Domain child : children) {
			if (child instanceof CompositeDomain) {
				subdomainsCount++;
			}
		}
		return subdomainsCount;		
	}

	@Override
	public boolean containsHosts() {
		for (Domain child : getChildren()) {
			if (child.containsHosts()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Domain findDescendant(long id) {
		if (getId() == id) {
			return this;
		}
		for (Domain child : getChildren()) {			
			Domain descendant = child.findDescendant(id);
			if (descendant != null) {
				return descendant;
			}
		}
		return null;
	}

	@Override
	public boolean isDescendant(Domain domain) {
		// Starts from the argument's parent and walks up the parent links, so a domain never
		// counts as its own descendant.
		Domain parent = domain.getParent();
		while (parent != null) {
			if (parent == this) {
				return true;
			}

			parent = parent.getParent();
		}
		return false;
	}

	@Override
	public List<Host> getDescendantHosts(List<Host> hosts) {
		hosts = super.getDescendantHosts(hosts);
		for (Domain child : getChildren()) {
			child.getDescendantHosts(hosts);
		}
		return hosts;
	}

	@Override
	public void addDescendantsAndSelf(List<Domain> descendants) {
		super.addDescendantsAndSelf(descendants);
		for (Domain child : getChildren()) {
			child.addDescendantsAndSelf(descendants);
		}
	}

	@Override
	public void accept(DomainVisitor visitor) {
		// Visits itself as a plain Domain first, then as a composite, then descends pre-order into
		// each child.
		super.accept(visitor);
		visitor.visitCompositeDomain(this);

		for(Domain child : children) {
			child.accept(visitor);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		children = new ArrayList<Domain>();
	}
}
