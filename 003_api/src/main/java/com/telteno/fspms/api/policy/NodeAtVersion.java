/*
 * Pairs a MIB node with a MIB version number so the pair can be used as a map or cache key.
 * Equality and hash look only at the node's OID and the version, never at the node object itself.
 */
package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBTable;

import com.telteno.common.lang.ObjectUtils;

import java.util.Objects;

public class NodeAtVersion<N extends MIBNode> {

	protected final N node;
	protected final int mibVersion;

	/**
	 * Lazily cached hash. Zero means not yet computed, so a pair whose real hash is 0 is
	 * recomputed on each call.
	 */
	private int hash = 0;

	public NodeAtVersion(N node, int mibVersion) {
		// Rejecting null here keeps getOid, equals and hashCode from failing later.
		this.node = Objects.requireNonNull(node);
		this.mibVersion = mibVersion;
	}

	public N getNode() {
		return node;
	}

	public int getMibVersion() {
		return mibVersion;
	}

	public String getOid() {
		return node.getOid();
	}

	public boolean isTable() {
		return node instanceof MIBTable;
	}

	public boolean isSetting() {
		return node instanceof MIBLeaf;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof NodeAtVersion)) {
			return false;
		}

		NodeAtVersion<?> that = (NodeAtVersion<?>) o;
		return mibVersion == that.mibVersion && Objects.equals(node.getOid(), that.node.getOid());
	}

	@Override
	public int hashCode() {
		if (hash == 0) {
			hash = Objects.hash(node.getOid(), mibVersion);
		}
		return hash;
	}

	@Override
	public String toString() {
		return ObjectUtils.reflectionToString(this);
	}
}
