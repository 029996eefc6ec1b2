package com.telteno.fspms.api.mib;

/**
 * A branch of the MIB tree holding settings, tables and further branches.
 */
public class SubtreeMibNode extends MibNode {

    /**
     * Package-private, so branches can only be created inside this package.
     */
    SubtreeMibNode(String oid, String name) {
        super(oid, name);
    }
}
