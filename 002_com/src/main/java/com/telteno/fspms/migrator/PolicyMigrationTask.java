/*
 * Copies policy settings from the old commdir layout into the policy service, one domain at a
 * time. doMigrate first loads any serialized MIB files from the commdir into the MIB service, then
 * reads the MIB list through the supplier for OID lookups. For each old/new domain pair, it lists
 * the old domain's serialized policy files for the current policy data ID and deserializes each
 * one. It then writes table rows or leaf values, under the new domain's ID, for OIDs the MIBs
 * know. The policy-based installation table is not migrated; its presence is recorded in a flag
 * copied to the shared CommDirData at the end.
 */
package com.telteno.fspms.migrator;

import NortaZo.TelteNo.Administrator.domain.Domain;
import NortaZo.TelteNo.Administrator.domain.ProductProperties;
import NortaZo.TelteNo.Administrator.policy.RITable;
import NortaZo.TelteNo.Administrator.state.ProgramState;
import NortaZo.TelteNo.policy.impl.ExtendedVar;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;
import NortaZo.TelteNo.policy.impl.Row;
import NortaZo.TelteNo.policy.impl.SnmpVar;
import NortaZo.security.DFSignedObject;

import com.telteno.common.io.ByteArray;
import com.telteno.common.io.ClosingUtils;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.AlreadyExistsException;
import com.telteno.common.util.IntList;
import com.telteno.fspm.policy.PolicyUtils;
import com.telteno.fspms.api.mib.MibNode;
import com.telteno.fspms.api.mib.MibService;
import com.telteno.fspms.api.mib.MibUpdateException;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.mib.TableMibNode;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyTableRow;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;

final class PolicyMigrationTask extends MigrationTaskBase {
    private static final String PREDEFINED_RULE_PROP = "def";
    private final Policies policies;
    private final MibService mibService;
    /**
     * Called once in doMigrate, after updateMibs, and the result is cached in mibList for
     * isSupportedOid and getTableNode.
     */
    private final Supplier<Mibs> mibs;
    private Mibs mibList;
    /**
     * Set when any policy file holds the policy-based installation table. It is written to
     * CommDirData only if the domain loop finishes.
     */
    private boolean policyBasedInstallationsInUse = false;

    protected PolicyMigrationTask(final MigrationTaskStatusObserver observer, final Policies policies,
            final MibService mibService, final Supplier<Mibs> mibs) {
        super(ResourceUtils.getResourceString("name"), observer);
        this.policies = policies;
        this.mibService = mibService;
        this.mibs = mibs;
    }

    @Override
    protected void doMigrate() throws InterruptedException {
        // This is a private copy, so progress edits reach the observer only through updateStatus.
        final MigrationTaskStatus status = getStatus();
        status.setProcessedItemsType(MigrationTaskStatus.ProcessedItemsType.DOMAINS);
        status.setTotalItems(getDomains().size());
        final String policyDataId = getLoadedMetaInfo().currentPolicyDataID;
        logger.info("Migrating policy data '{}'...", getCurrentPolicyDataName());

        updateMibs();
        mibList = mibs.get();

        for (Map.Entry<Long, DomainPair> entry : getDomains().entrySet()) {
            isCancelRequested();
            // Policy files are read from the old domain's directory but written under the new
            // domain's ID.
            final File[] policyFiles = getPolicies(getDomainDir(entry.getValue().getOldDomain()), policyDataId);
            migratePolicies(entry.getValue().getNewDomain().getId(), policyFiles);
            // Counts are pushed only at multiples of 50, e.g. with 120 domains the observer sees
            // 50 and 100, and the final count stays in this local copy.
            status.setCurrentlyProcessedItems(status.getCurrentlyProcessedItems() + 1);
            if (status.getCurrentlyProcessedItems() % 50 == 0) {                // report progress every 50 domains
                updateStatus(status);
            }
        }

        getCommDirData().setAreTherePolicyBasedInstallations(policyBasedInstallationsInUse);
    }

    private File[] getPolicies(final File domainDir, final String policyDataId) {
        // E.g. ID 7 gives the suffix ".7.policy.ser", which is compared against the lower-cased
        // file name.
        final String policyFileNameSuffix = "." + policyDataId + ".policy.ser";
        return domainDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(final File file) {
                return StringUtils.toLowerCase(file.getName()).endsWith(policyFileNameSuffix) && file.isFile();
            }
        });
    }

    private String getCurrentPolicyDataName() {
        String name = null;
        // The display name for the stored ID is used only when this flag is set. A missing or
        // empty name falls back to a localized default.
        if (getLoadedMetaInfo().currentPolicyDataIDadded) {
            name = getLoadedMetaInfo().policyDataList.get(getLoadedMetaInfo().currentPolicyDataID);
        }
        if (StringUtils.isNullOrEmpty(name)) {
            name = ResourceUtils.getResourceString("newPolicyDataName");
        }
        return name;
    }

    private void migratePolicies(final long domainId, final File[] policyFiles) {
        // listFiles returns null when the directory is missing or unreadable, so null and empty
        // both mean nothing to migrate for this domain.
        if (policyFiles == null || policyFiles.length == 0) {
            return;
        }
        for (File policyFile : policyFiles) {
            final ProductProperties properties = readPolicy(policyFile);
            // A file that cannot be read yields null and is skipped, and the loop goes on with the
            // next file.
            if (properties != null) {
                final Map<String, ExtendedVar> map = properties.table;
                for (Map.Entry<String, ExtendedVar> entry : map.entrySet()) {
                    final String oid = entry.getKey();
                    // The first OID not found in the MIBs stops this file, so entries after it in
                    // the map's iteration order are not migrated; later files still run.
                    if (isSupportedOid(oid) == false) {
                        logger.warn("Unsupported OID {} in policy file {}", oid, policyFile.getAbsolutePath());
                        break;                                                  //NOPMD - makes no sense to migrate the rest of unsupported rules
                    }
                    final ExtendedVar var = entry.getValue();
                    // The cast to Object lets this instanceof compile whatever the static relation
                    // between ExtendedVar and RITable. Entries that are neither tables nor SNMP
                    // variables are ignored.
                    if ((Object) var instanceof RITable) {
                        migrateTable(domainId, oid, var);
                    } else if (var instanceof SnmpVar) {
                        migrateLeafSetting(domainId, oid, var);
                    }
                }
            }
        }
    }

    private ProductProperties readPolicy(final File policyFile) {
        try {
            // Failures are already logged as warnings inside readPolicyFile; here they only become
            // null.
            return readPolicyFile(policyFile, logger);
        } catch (CommdirMigrateException ignore) {
            return null;
        }
    }

    private ProductProperties readPolicyFile(final File policyFile, final Logger logger)
    throws CommdirMigrateException {
        try {
            // A zero-length file is treated the same as a missing one.
            if (!policyFile.exists() || policyFile.length() == 0) {
                throw new CommdirMigrateException(
                        String.format("Policy file '%s' does not exist or empty", policyFile.getAbsolutePath()));
            }
            final Object obj = readObject(IOUtils.getFileBytes(policyFile));
            ProductProperties productProperties;

            // Signed files wrap the properties and getObject unwraps them, while unsigned files
            // hold them directly. Any other content fails the cast and is reported as a broken
            // file.
            if (obj instanceof DFSignedObject) {
                final DFSignedObject signedObject = (DFSignedObject) obj;
                productProperties = (ProductProperties) signedObject.getObject();
            } else {
                productProperties = (ProductProperties) obj;
            }

            return productProperties;
        } catch (ClassCastException ex) {
            // All three failure kinds log the cause and throw the same broken-file message naming
            // the path.
            logger.warn("Error while reading policy data file: {}", ex.getMessage());
            throw new CommdirMigrateException(String.format("Policy file ('%s') is broken (cannot deserialize)",
                    policyFile.getAbsolutePath()));                             //NOPMD - allow throwing from catch block
        } catch (ClassNotFoundException ex) {
            logger.warn("Error while reading policy data file: {}", ex.getMessage());
            throw new CommdirMigrateException(String.format("Policy file ('%s') is broken (cannot deserialize)",
                    policyFile.getAbsolutePath()));                             //NOPMD - allow throwing from catch block
        } catch (IOException ex) {
            logger.warn("Error while reading policy data file: {}", ex.getMessage());
            throw new CommdirMigrateException(String.format("Policy file ('%s') is broken (cannot deserialize)",
                    policyFile.getAbsolutePath()));                             //NOPMD - allow throwing from catch block
        }
    }

    private Object readObject(final ByteArray bytes) throws ClassNotFoundException, IOException {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(bytes.getBytes(), 0, bytes.getSize()));
            // Only the first object is read, and getSize bounds the stream so that buffer bytes
            // past the content are never seen.
            final Object obj = in.readObject();
            in.close();
            return obj;
        } finally {
            // Covers the exception path, where the close above is not reached.
            ClosingUtils.closeQuietly(in);
        }
    }

    private void migrateTable(final long domainId, final String oid, final ExtendedVar var) {
        // table of policy-based installation operations
        if ("1.3.6.1.4.1.2213.11.3.20.1.1".equals(oid)) {
            // The flag is raised and the table is skipped, so none of its rows are migrated.
            policyBasedInstallationsInUse = true;
            logger.warn("Migration of policy-based installation operations is not supported");
            return;                                                             // ignore
        }
        // A table whose OID has no table node in the MIBs is skipped without a log.
        final TableMibNode mibTable = getTableNode(oid);
        final boolean fwRuleTable = PolicyUtils.isFwRulesTable(oid);
        if (mibTable != null) {
            final RITable riTable = (RITable) (Object) var;
            final IntList indexColumns = mibTable.getIndexColumns();
            final List<PolicyTableRow> newRows = new ArrayList<PolicyTableRow>(riTable.size());
            for (Iterator iterator = Collections.list(riTable.rows()).iterator(); iterator.hasNext();) {
                final Row row = (Row) iterator.next();
                final List<String> rowValues = new ArrayList<String>(row.size());
                for (int i = 0; i < row.size(); i++) {
                    // Fields that are not SNMP variables become empty strings, so the column count
                    // still matches the source row.
                    rowValues.add(getStringValue(row.fieldAt(i)));
                }
                if (fwRuleTable) {
                    // Firewall rule tables get one extra trailing column: the string value of the
                    // row's "def" property, or null when there is no property map or no such
                    // entry.
                    String defValue = null;
                    final Map<String, Object> rowProperties = row.getProperties();
                    if (rowProperties != null) {
                        final Object def = rowProperties.get(PREDEFINED_RULE_PROP);
                        if (def != null) {
                            defValue = getStringValue((ExtendedVar) def);
                        }
                    }
                    rowValues.add(defValue);
                }
                // This first row exists only to compute index values from the MIB's index columns.
                // The stored row is built again with those index values and a generated ID.
                final PolicyTableRow newRow = PolicyTableRow.Builder.policyTableRow(rowValues);
                newRows.add(PolicyTableRow.Builder.policyTableRow().values(rowValues)
                        .indexValues(newRow.getIndexValues(indexColumns)).makeId().build());
            }
            try {
                // All rows of one table are added in a single call per domain and OID.
                policies.addTableRows(domainId, oid, newRows.toArray(new PolicyTableRow[newRows.size()]));
            } catch (AlreadyExistsException ex) {
                // Wrapped as unchecked, so it escapes doMigrate and migrate reports FAILED with
                // the internal-error message.
                throw new RuntimeException(ex);
            }
            // The client lock is set from the table's fixed size only when that setting belongs to
            // this table rather than being inherited.
            if (!riTable.fixedSizeInherited) {
                policies.setLockedOnClient(domainId, oid, riTable.getFixedSize());
            }
        }
    }

    private void migrateLeafSetting(final long domainId, final String oid, final ExtendedVar var) {
        final PolicyRestriction restriction = ((SnmpVar) var).getPolicyRestriction();
        final String value = getStringValue(var);
        policies.setSettingValue(domainId, oid, value);
        // Locked only for a final restriction; otherwise it is stored unlocked, e.g. a variable
        // with no restriction.
        policies.setLockedOnClient(domainId, oid, restriction != null && restriction.isFinal());
    }

    private ProgramState getLoadedMetaInfo() {
        return getCommDirData().getLoadedMetaInfo();
    }

    private File getDomainDir(final Domain domain) {
        // Policy files sit in the same directory as the old domain's file, so the parent of its
        // path under the domain tree root is used.
        return new File(getCommDirData().getDomainTreeRoot(), domain.fileRelPath).getParentFile();
    }

    private String getStringValue(final ExtendedVar var) {
        if (var instanceof SnmpVar) {
            // A null SNMP value becomes an empty string.
            return StringUtils.normalizeNullToEmpty(((SnmpVar) var).getValue());
        } else {
            return "";
        }
    }

    private boolean isSupportedOid(final String oid) {
        // Any node type at the OID counts as supported; mibList must already have been set by
        // doMigrate.
        return mibList.getOptionalNode(MibNode.class, oid, -1).isPresent();
    }

    private TableMibNode getTableNode(final String oid) {
        // Null when no table node exists at the OID, which migrateTable treats as a skip.
        return mibList.getOptionalNode(TableMibNode.class, oid, -1).orElse(null);
    }

    private void updateMibs() throws InterruptedException {
        final File[] mibFiles = getCommdirMibs();
        if (mibFiles != null) {
            for (File mibFile : mibFiles) {
                // Cancellation is checked only between files, so each MIB update runs to
                // completion once started.
                isCancelRequested();
                updateMib(mibFile);
            }
        }
    }

    private File[] getCommdirMibs() {
        // MIB files live under the commdir's fsa/mib folder. A missing folder gives null, which
        // updateMibs treats as no files.
        final File storageDir = new File(new File(getCommDirData().getCommdirPath(), "fsa"), "mib");
        if (!storageDir.exists()) {
            return null;
        }
        return storageDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                // The match is case-insensitive, e.g. "Custom.MIB.SER" qualifies.
                return StringUtils.toLowerCase(name).endsWith(".mib.ser");
            }
        });
    }

    private void updateMib(final File mibFile) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(mibFile));
            // Each MIB is loaded separately: read and update errors are logged and the next file
            // still loads, and a file that is gone when opened is passed over without a log.
            mibService.updateMib(in);
        } catch (FileNotFoundException ignore) {
            //NOPMD
        } catch (IOException ex) {
            logger.warn("Error while loading MIB file '{}': {}", mibFile.getName(), ex.getMessage());
        } catch (MibUpdateException ex) {
            logger.warn("Error while updating MIB file '{}': {}", mibFile.getName(), ex.getMessage());
        } finally {
            ClosingUtils.closeQuietly(in);
        }
    }
}
