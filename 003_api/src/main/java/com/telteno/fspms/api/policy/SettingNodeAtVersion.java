/*
 * Pairs a MIB leaf with one MIB version, used as a map key for choice sources.
 */
package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBLeaf;

public final class SettingNodeAtVersion extends NodeAtVersion<MIBLeaf> {
    public SettingNodeAtVersion(final MIBLeaf node, final int mibVersion) {
        super(node, mibVersion);
    }
}
