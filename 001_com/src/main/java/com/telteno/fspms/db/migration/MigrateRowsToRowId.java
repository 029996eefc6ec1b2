/*
 * Rewrites every policy_table_rows row into new_policy_table_rows, keyed by an id derived from its
 * index values, with index and non-index values merged into one list. MIBs are loaded from the
 * mibs table and from classpath resources, and only the newest one per product OID is kept. Each
 * row's OID selects its MIB, the last MIB version in which the node exists, and the table node
 * whose index columns say where index values sit. Rows that fail parsing or lookup are logged and
 * skipped. For duplicate keys only the first row read is kept, and all inserts are queued and
 * written at the end.
 */
package com.telteno.fspms.db.migration;

import NortaZo.TelteNo.mib.MIB;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBTable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.init.JdbcRunnable;
import com.telteno.common.io.ResourceStreamUtils;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.security.DigestAlgorithm;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.util.IntList;
import com.telteno.psp.common.mibs.Resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowCallbackHandler;

public class MigrateRowsToRowId implements JdbcRunnable {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    /**
     * Type token so Jackson reads a JSON array into a List<String>.
     */
    private static final TypeReference<List<String>> LIST_OF_STRINGS = new TypeReference<List<String>>() {
    };
    private static final ObjectMapper objectMapper = new MappingJsonFactory().getCodec();

    /**
     * Captures exactly the first eight dot-separated numeric arcs; used with lookingAt, so it
     * anchors at the start and ignores whatever follows. An OID with fewer than eight arcs does
     * not match.
     */
    private static final Pattern productOidPattern = Pattern.compile("((?:\\d+\\.){7}(?:\\d+))");

    @Override
    public void run(JdbcOperations jdbcOperations) {
        // Rows are only queued here; nothing reaches the table until batchUpdate runs after the
        // scan.
        JdbcBatchUpdater updater = JdbcBatchUpdaters.createSplittingUpdater(
                jdbcOperations,
                "INSERT INTO new_policy_table_rows (id, domain_id, oid_id, user_id, row_id, row_values) VALUES (?, ?, ?, ?, ?, ?)",
                10_000);

        Map<String, MIB> mibs = loadMibs(jdbcOperations);

        // Holds (domainId, oidId, userId, new row id) keys already queued, so each key is inserted
        // once.
        Set<List<Object>> newRowIds = new HashSet<>();

        // Descending id order means that, among old rows collapsing to the same key, the one with
        // the highest old id is the one kept.
        jdbcOperations.query("SELECT tr.id, tr.domain_id, tr.oid_id, oids.oid, tr.user_id, tr.index_fields, tr.value_fields FROM policy_table_rows tr JOIN oid_dictionary oids ON tr.oid_id = oids.id ORDER BY tr.id DESC", (RowCallbackHandler) rs -> {
            OldRowInfo oldRow = new OldRowInfo();
            oldRow.id = rs.getLong(1);
            oldRow.domainId = rs.getLong(2);
            oldRow.oidId = rs.getInt(3);
            oldRow.oid = rs.getString(4);
            oldRow.userId = rs.getLong(5);
            oldRow.indexFields = rs.getString(6);
            oldRow.valueFields = rs.getString(7);

            try {
                RowBuilder newRow = migrateRow(mibs, oldRow);
                // add returns false for a key already seen, and that row is then dropped without
                // any log entry.
                if (newRowIds.add(Arrays.asList(oldRow.domainId, oldRow.oidId, oldRow.userId, newRow.id))) {
                    updater.addArgs(
                            oldRow.id,
                            oldRow.domainId,
                            oldRow.oidId,
                            oldRow.userId,
                            newRow.id,
                            newRow.values != null ? toJson(newRow.values) : null);
                }
            } catch (IOException e) {
                // Each checked failure logs the row and skips it, so the scan goes on. A
                // RuntimeException, such as the one toJson throws, escapes the callback instead.
                logError("Cannot deserialize a table row", oldRow, e);
            } catch (InvalidOidException e) {
                logError("Invalid OID", oldRow, e);
            } catch (MibNotFoundException e) {
                logWarning("Cannot find MIB for OID", oldRow, e);
            } catch (MibNodeNotFoundException e) {
                logWarning("Cannot find MIB node for OID", oldRow, e);
            } catch (WrongMibNodeTypeException e) {
                logError("MIB node is not a table for OID", oldRow, e);
            }
        });

        // Flushes every queued insert; it must run after the query, which has finished reading all
        // rows.
        updater.batchUpdate();
    }

    /**
     * Database MIBs are loaded before resource MIBs. When version and revision tie, putIfNewer
     * keeps the one loaded first, so the database copy wins.
     */
    public static Map<String, MIB> loadMibs(JdbcOperations jdbcOperations) {
        Map<String, MIB> mibs = new HashMap<>();
        loadMibsFromDb(jdbcOperations, mibs);
        loadMibsFromResources(mibs);

        return mibs;
    }

    private static void loadMibsFromDb(JdbcOperations jdbcOperations, Map<String, MIB> mibs) {
        jdbcOperations.query("SELECT body FROM mibs", (RowCallbackHandler) rs -> {
            // Each body is read as a Java-serialized MIB; a body that fails to deserialize is
            // logged and skipped without stopping the scan.
            try (ObjectInputStream in = new ObjectInputStream(rs.getBinaryStream(1))) {
                MIB mib = MIB.loadMib(in);
                putIfNewer(mibs, mib);
            } catch (IOException | ClassNotFoundException e) {
                logger.error("Cannot retrieve MIB body", e);
            }
        });
    }

    private static void loadMibsFromResources(Map<String, MIB> mibs) {
        ResourceStreamUtils.classpathResourceStream("*.mib.ser", Resources.MIBS_ALL.getBasePackages())
                .forEach(resource -> {
                    try (InputStream in = resource.getInputStream()) {
                        MIB mib = MIB.loadMib(new ObjectInputStream(new BufferedInputStream(in)));
                        putIfNewer(mibs, mib);
                    } catch (IOException | ClassNotFoundException e) {
                        logger.warn("Cannot load MIB from resources", e);
                    }
                });
    }

    /**
     * Keyed by product OID. A MIB replaces the stored one if its latest version is higher, or if
     * the versions are equal and its revision is higher. Example: stored version 3 revision 5 is
     * replaced by 3/6 but not by 2/9 or 3/5.
     */
    private static void putIfNewer(Map<String, MIB> mibs, MIB mib) {
        String oid = mib.getCompany().getProduct().getOid();
        MIB existingMib = mibs.get(oid);
        if (existingMib == null
                || mib.getLatestVersion() > existingMib.getLatestVersion()
                || (mib.getLatestVersion() == existingMib.getLatestVersion()
                    && mib.getRevision() > existingMib.getRevision())) {
            mibs.put(oid, mib);
        }
    }

    private RowBuilder migrateRow(Map<String, MIB> mibs, OldRowInfo oldRow) throws MibNotFoundException, InvalidOidException, MibNodeNotFoundException, WrongMibNodeTypeException, IOException {
        MIB mib = getMib(mibs, oldRow.oid);
        // A result of -1 means the OID never exists in this MIB.
        int mibVersion = getLastVersionOfExistence(mib, oldRow.oid);
        MIBTable tableMibNode = getTableMibNode(mib, oldRow.oid, mibVersion);

        // The call order matters: mergeValues needs the table node and index values set first, and
        // makeId needs only the index values.
        return new RowBuilder()
                .indexValues(fromJsonToListOfStrings(oldRow.indexFields))
                .nonIndexValues(oldRow.valueFields != null ? fromJsonToListOfStrings(oldRow.valueFields) : null)
                .tableMibNode(tableMibNode, mibVersion)
                .mergeValues()
                .makeId();
    }

    private MIB getMib(Map<String, MIB> mibs, String oid) throws MibNotFoundException, InvalidOidException {
        String productOid = getProductOid(oid);
        MIB mib = mibs.get(productOid);
        if (mib == null) {
            throw new MibNotFoundException();
        }
        return mib;
    }

    /**
     * Retrieve OID of the product like "1.3.6.1.4.1.10103.51"
     * from OID like "1.3.6.1.4.1.10103.51.1.1.1.74.65.0".
     */
    private String getProductOid(String oid) throws InvalidOidException {
        Matcher matcher = productOidPattern.matcher(oid);
        if (matcher.lookingAt()) {
            return matcher.group(1);
        } else {
            throw new InvalidOidException();
        }
    }

    private int getLastVersionOfExistence(MIB mib, String oid) throws MibNodeNotFoundException {
        int mibVersion = mib.getLastVersionOfExistence(oid);
        if (mibVersion == -1) {
            throw new MibNodeNotFoundException();
        }
        return mibVersion;
    }

    private MIBTable getTableMibNode(MIB mib, String oid, int mibVersion) throws WrongMibNodeTypeException {
        MIBNode node = mib.getNode(oid, mibVersion);
        // A null node also fails instanceof, so a missing node at that version is reported as the
        // wrong node type.
        if (!(node instanceof MIBTable)) {
            throw new WrongMibNodeTypeException();
        }
        return (MIBTable)node;
    }

    private List<String> fromJsonToListOfStrings(String serializedObject) throws IOException {
        return objectMapper.readValue(serializedObject, LIST_OF_STRINGS);
    }

    /**
     * Wraps the checked IOException so the method can be used from the builder and from the row
     * callback.
     */
    private static String toJson(Object obj) {
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passing the exception as the final argument makes SLF4J log it with its stack trace, not as
     * a placeholder value. A missing MIB or node is logged as a warning; parse and type failures
     * go through logError.
     */
    private void logWarning(String message, OldRowInfo oldRow, Throwable e) {
        logger.warn(message + ": id=\"{}\", domainId=\"{}\", oidId=\"{}\", oid=\"{}\", userId=\"{}\", indexFields=\"{}\", valueFields=\"{}\"",
                oldRow.id,
                oldRow.domainId,
                oldRow.oidId,
                oldRow.oid,
                oldRow.userId,
                oldRow.indexFields,
                oldRow.valueFields,
                e);
    }

    private void logError(String message, OldRowInfo oldRow, Throwable e) {
        logger.error(message + ": id=\"{}\", domainId=\"{}\", oidId=\"{}\", oid=\"{}\", userId=\"{}\", indexFields=\"{}\", valueFields=\"{}\"",
                oldRow.id,
                oldRow.domainId,
                oldRow.oidId,
                oldRow.oid,
                oldRow.userId,
                oldRow.indexFields,
                oldRow.valueFields,
                e);
    }

    /**
     * These exceptions carry no message; they exist only to pick the matching catch branch and log
     * level in run.
     */
    private static final class MibNotFoundException extends Exception {
    }

    private static final class MibNodeNotFoundException extends Exception {
    }

    private static final class WrongMibNodeTypeException extends Exception {
    }

    private static final class InvalidOidException extends Exception {
    }

    /**
     * One row of policy_table_rows joined with its OID string, kept so failures can be logged with
     * every field.
     */
    private static final class OldRowInfo {
        long id;
        long domainId;
        int oidId;
        String oid;
        long userId;
        String indexFields;
        String valueFields;
    }

    /**
     * Fluent builder whose outputs are id and values. Its setters must be called before
     * mergeValues and makeId, which check the fields they read.
     */
    private static final class RowBuilder {

        /**
         * URL-safe alphabet without "=" padding, so a 32-byte SHA-256 digest encodes to 43
         * characters.
         */
        private static final Base64.Encoder BASE64_ENCODER = Base64.getUrlEncoder().withoutPadding();

        private String id;
        private List<String> values;
        private MIBTable tableMibNode;
        private int mibVersion;
        private List<String> indexValues;
        private List<String> nonIndexValues;

        RowBuilder tableMibNode(MIBTable tableMibNode, int mibVersion) {
            this.tableMibNode = tableMibNode;
            this.mibVersion = mibVersion;

            return this;
        }

        RowBuilder indexValues(List<String> indexValues) {
            this.indexValues = indexValues;
            return this;
        }

        RowBuilder nonIndexValues(List<String> nonIndexValues) {
            this.nonIndexValues = nonIndexValues;
            return this;
        }

        RowBuilder makeId() {
            AssertUtils.checkParam(indexValues != null, "Missing index values");
            MessageDigest digest = SecurityUtils.getStandardMessageDigest(DigestAlgorithm.SHA256);
            // The hash covers the JSON text of the index list only, so rows with equal index
            // values get equal ids whatever their other values.
            id = BASE64_ENCODER.encodeToString(digest.digest(toJson(indexValues).getBytes(StandardCharsets.UTF_8)));
            return this;
        }

        RowBuilder mergeValues() {
            AssertUtils.checkParam(tableMibNode != null, "Missing MIB node");
            AssertUtils.checkParam(mibVersion >= 0, "MIB version must be >= 0");
            AssertUtils.checkParam(indexValues != null, "Missing index values");

            // When there are no non-index values, no merged list is produced and the stored values
            // stay null.
            if (nonIndexValues == null) {
                values = null;
                return this;
            }

            // Positions, in the full column order, that hold index values in this MIB version.
            IntList indexColumns = new IntList(tableMibNode.getIndexColumns(mibVersion));
            int columnCount = indexValues.size() + nonIndexValues.size();
            this.values = new ArrayList<>(columnCount);

            // Walks every column, taking from the index list where the position is an index column
            // and from the non-index list otherwise. Example: index columns [0,2], index
            // ["a","b"], non-index ["x","y"] gives four columns and the list [a,x,b,y]. If the
            // column positions and list sizes disagree, get throws IndexOutOfBoundsException.
            for (int i = 0, j = 0, k = 0; i < columnCount; i++) {
                if (indexColumns.indexOf(i) != -1) {
                    values.add(indexValues.get(j++));
                } else {
                    values.add(nonIndexValues.get(k++));
                }
            }

            return this;
        }
    }
}
