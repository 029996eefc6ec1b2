package com.telteno.fspms.api.mib;

/**
 * Callbacks of Mibs.accept, in tree order. For each visited product visitProduct comes first,
 * then the product subtree; the admin policy branches (settings and operations) are wrapped in
 * enterAdminPolicies/leaveAdminPolicies, and each table's columns are visited between enterTable
 * and leaveTable. All callbacks do nothing by default.
 */
public interface MibsVisitor {

    /**
     * Gets the resolved version index, never -1 or a number above the product's latest. It is
     * called only for products given a version.
     */
    default void visitProduct(Mib product, int mibVersion) {
    }

    default void enterAdminPolicies(SubtreeMibNode adminPolicies) {
    }

    default void leaveAdminPolicies(SubtreeMibNode adminPolicies) {
    }

    default void enterSubtree(SubtreeMibNode node) {
    }

    default void leaveSubtree(SubtreeMibNode node) {
    }

    default void visitSetting(SettingMibNode node) {
    }

    default void enterTable(TableMibNode node) {
    }

    default void visitColumn(ColumnMibNode node) {
    }

    default void leaveTable(TableMibNode node) {
    }
}
