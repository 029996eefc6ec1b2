/*
 * Checks a deserialized MIB before it is stored. The product's two version leaves must exist in
 * the latest version, and every table there needs columns, index columns and, apart from two
 * exempted cases, the same index columns as in earlier versions. Table checks run inside a
 * MibVisitor and raise their errors wrapped in CheckedExceptionWrapper, which checkTables unwraps
 * back into MibValidationException.
 */
package com.telteno.fspms.service.mib;

import NortaZo.TelteNo.mib.MIB;
import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.mib.MibVisitor;

import com.telteno.common.lang.CheckedExceptionWrapper;

import java.util.Arrays;

public class MibValidator {

    /**
     * Appended to the product OID to form the leaves every MIB must define in its latest version;
     * e.g. product OID P requires P.2.1 and P.2.4.
     */
    private static final String PRODUCT_VERSION_SUB_OID = ".2.1";
    private static final String MIB_VERSION_SUB_OID = ".2.4";

    private final MIB mib;

    public MibValidator(MIB mib) {
        this.mib = mib;
    }

    public void validate() throws MibValidationException {
        // Required nodes are checked first, so a MIB missing them fails before any table is
        // visited.
        checkRequiredNodesExist();
        checkTables();
    }

    private void checkRequiredNodesExist() throws MibValidationException {
        String productOid = mib.getCompany().getProduct().getOid();
        checkNodeExistsInLatestVersion(MIBLeaf.class, productOid + PRODUCT_VERSION_SUB_OID);
        checkNodeExistsInLatestVersion(MIBLeaf.class, productOid + MIB_VERSION_SUB_OID);
    }

    private void checkNodeExistsInLatestVersion(Class<? extends MIBNode> mibNodeClass, String oid)
            throws MibValidationException {

        // Both must hold: the OID still exists in the latest version and the node found there is
        // of the requested class.
        boolean nodeExists = mib.getLatestVersion() == mib.getLastVersionOfExistence(oid);
        boolean isInstance = mibNodeClass.isInstance(mib.getNode(oid, mib.getLatestVersion()));

        if (!nodeExists || !isInstance) {
            throw new MibValidationException("Node (OID=" + oid + ") is absent or incorrect.");
        }
    }

    private void checkTables() throws MibValidationException {
        try {
            mib.accept(new MibVisitor() {
                @Override
                public void visitTableNode(MIBTable tableNode, int mibVersion) {
                    // Called for each table in the latest version; the first failing check throws
                    // and ends the visit.
                    checkTableHasColumns(tableNode, mibVersion);
                    checkTableHasIndexColumns(tableNode);
                    checkIndexColumnsAreSame(tableNode, mibVersion);
                }
            }, mib.getLatestVersion());
        } catch (CheckedExceptionWrapper e) {
            // visitor methods cannot throw checked exceptions, so validation errors come wrapped
            // into CheckedExceptionWrapper and are unwrapped here
            e.rethrowIfIs(MibValidationException.class);
            throw e;
        }
    }

    private void checkTableHasColumns(MIBTable tableNode, int mibVersion) {
        // A table whose entry has no children in this version is rejected.
        if (tableNode.getEntry(mibVersion).getChildrenNumber(mibVersion) <= 0) {
            throw wrappedMibValidationException("Table " + tableNode + " (OID=" + tableNode.getOid() + ") has no columns");
        }
    }

    private void checkTableHasIndexColumns(MIBTable tableNode) {
        if (tableNode.getIndexes().length <= 0) {
            throw wrappedMibValidationException("Table " + tableNode + " (OID=" + tableNode.getOid() + ") has no index columns");
        }
    }

    private void checkIndexColumnsAreSame(MIBTable tableNode, int mibVersion) {
        long[] indexes = tableNode.getIndexes();
        String oid = tableNode.getOid();
        MIB mibFromNode = tableNode.getMib();

        // Walks earlier version indexes from mibVersion - 1 down to 0, comparing each with the
        // latest indexes rather than with its neighbour; versions where the OID is not a table are
        // skipped.
        int i = mibVersion;
        while (--i >= 0) {
            MIBNode previousNodeVersion = mibFromNode.getNode(oid, i);
            if (previousNodeVersion instanceof MIBTable) {
                MIBTable previousTableNode = (MIBTable) previousNodeVersion;
                if (!Arrays.equals(previousTableNode.getIndexes(), indexes) && !indexChangeIgnored(oid, i)) {
                    // The reported number is i + 2; e.g. a mismatch found at version index 1 is
                    // reported as version 3.
                    throw wrappedMibValidationException("Index columns have been changed for table with OID " + oid +
                            " in version " + (i + 2));
                }

            }
        }
    }

    private boolean indexChangeIgnored(String oid, int mibVersion) {
        // Exempts two fixed table OIDs from the index check, the first for version index 0 and the
        // second for indexes 0 to 3.
        return (oid.equals("1.3.6.1.4.1.2213.38.1.300.100.200.300.210.100") && mibVersion <= 0) ||
                (oid.equals("1.3.6.1.4.1.2213.42.1.11.8") && mibVersion <= 3);
    }

    private CheckedExceptionWrapper wrappedMibValidationException(String message) {
        // Returned rather than thrown, so call sites write throw themselves; checkTables unwraps
        // it.
        return new CheckedExceptionWrapper(new MibValidationException(message));
    }
}
