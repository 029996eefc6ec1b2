/*
 * Immutable base for a policy entry holding name, OID and flags for change and locked-on-client
 * state. Its fields are filled from a self-typed Builder that subclasses extend. Equality and hash
 * cover just these six fields, so any extra subclass fields take part only if a subclass overrides
 * them.
 */
package com.telteno.fspms.api.policy;

import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;
import java.util.Objects;

public abstract class Policy implements Serializable {

	private static final long serialVersionUID = 3015035001286413529L;

	private final String name;

	private final String oid;

	private final boolean changed;

	private final boolean lockedOnClient;

	private final boolean lockedOnClientInherited;

	private final boolean lockedOnClientChanged;

	/**
	 * Values are copied out of the builder, so changing the builder after construction does not
	 * affect the policy.
	 */
	protected Policy(Builder<?, ?> builder) {
		this.name = builder.name;
		this.oid = builder.oid;
		this.changed = builder.changed;
		this.lockedOnClient = builder.lockedOnClient;
		this.lockedOnClientInherited = builder.lockedOnClientInherited;
		this.lockedOnClientChanged = builder.lockedOnClientChanged;
	}

	public String getName() {
		return name;
	}

	public String getOid() {
		return oid;
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isLockedOnClient() {
		return lockedOnClient;
	}

	public boolean isLockedOnClientInherited() {
		return lockedOnClientInherited;
	}

	public boolean isLockedOnClientChanged() {
		return lockedOnClientChanged;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The instanceof test lets instances of different subclasses with identical base fields
		// compare equal.
		if (!(o instanceof Policy)) {
			return false;
		}

		Policy policy = (Policy) o;
		return changed == policy.changed && lockedOnClient == policy.lockedOnClient
				&& lockedOnClientInherited == policy.lockedOnClientInherited
				&& lockedOnClientChanged == policy.lockedOnClientChanged && Objects.equals(name, policy.name)
				&& Objects.equals(oid, policy.oid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, oid, changed, lockedOnClient, lockedOnClientInherited, lockedOnClientChanged);
	}

	@Override
	public String toString() {
		return ObjectUtils.reflectionToString(this);
	}

	/**
	 * B is the concrete builder type so chained setters return the subclass builder. Each cast to
	 * B is unchecked and holds only if the subclass passes itself as B.
	 */
	public static abstract class Builder<B extends Builder, P extends Policy> {

		protected String name;

		protected String oid;

		protected boolean changed;

		protected boolean lockedOnClient;

		protected boolean lockedOnClientInherited;

		protected boolean lockedOnClientChanged;

		/**
		 * A fresh builder starts with null name and OID and every flag false.
		 */
		protected Builder() {
		}

		/**
		 * Starts from an existing policy so a subclass builder can change only some fields and
		 * build a new instance.
		 */
		protected Builder(Policy policy) {
			this.name = policy.name;
			this.oid = policy.oid;
			this.changed = policy.changed;
			this.lockedOnClient = policy.lockedOnClient;
			this.lockedOnClientInherited = policy.lockedOnClientInherited;
			this.lockedOnClientChanged = policy.lockedOnClientChanged;
		}

		public B name(String name) {
			this.name = name;
			return (B) this;
		}

		public B oid(String oid) {
			this.oid = oid;
			return (B) this;
		}

		public B changed(boolean changed) {
			this.changed = changed;
			return (B) this;
		}

		public B lockedOnClient(boolean lockedOnClient) {
			this.lockedOnClient = lockedOnClient;
			return (B) this;
		}

		public B lockedOnClientInherited(boolean lockedOnClientInherited) {
			this.lockedOnClientInherited = lockedOnClientInherited;
			return (B) this;
		}

		public B lockedOnClientChanged(boolean lockedOnClientChanged) {
			this.lockedOnClientChanged = lockedOnClientChanged;
			return (B) this;
		}

		/**
		 * Each subclass builder creates its own Policy type. The values reach the protected
		 * constructor above.
		 */
		public abstract P build();
	}
}
