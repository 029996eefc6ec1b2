/*
 * Keeps MIB files and alert message texts in the database and serves an in-memory Mibs snapshot
 * built from the stored MIB bodies. On lifecycle start, one transaction seeds alert_messages from
 * classpath string tables when that table is empty, imports the bundled serialized MIB files and
 * builds the snapshot; MibsLoadedEvent follows once the transaction returns. Each MIB import
 * deserializes the stream through a class filter while copying its raw bytes. It then skips or
 * rejects certain products, keeps only a newer version or revision, validates the MIB, stores the
 * raw bytes and merges its trap texts into alert_messages. Uploads through the public updateMib
 * rebuild the snapshot and publish MibsUpdatedEvent after commit.
 */
package com.telteno.fspms.service.mib;

import NortaZo.TelteNo.mib.MIB;
import NortaZo.TelteNo.mib.MIBHeader;
import NortaZo.TelteNo.mib.MIBTrap;
import NortaZo.TelteNo.mib.MibVisitor;
import NortaZo.TelteNo.mib.StringTableFormatException;
import NortaZo.TelteNo.mib.StringTableNameParser;
import NortaZo.TelteNo.mib.StringTableParams;
import NortaZo.TelteNo.mib.StringTableParser;
import NortaZo.TelteNo.mib.UnexpectedEndOfDataException;

import com.telteno.common.io.ByteArray;
import com.telteno.common.io.CopyingInputStream;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.Oid;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.telteno.fspms.api.mib.MibService;
import com.telteno.fspms.api.mib.MibUpdateException;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.mib.MibsBuilder;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.service.hostmessage.TrapOid;
import com.telteno.psp.common.mibs.Resources;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.collections4.BidiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.io.Resource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.LobRetrievalFailureException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionOperations;

import static com.telteno.common.db.JdbcUtils.queryForInt;
import static com.telteno.common.db.JdbcUtils.queryForLong;
import static com.telteno.common.io.ResourceStreamUtils.classpathResourceStream;
import static com.telteno.common.lang.LongUtils.isParsable;
import static com.telteno.common.lang.StringUtils.normalizeNullToEmpty;
import static com.telteno.common.util.FCollections.asSet;
import static com.telteno.common.util.FCollections.joinAsSet;
import static com.telteno.common.util.ResourceUtils.getResourceString;
import static com.telteno.commons.java.spring.transaction.TransactionExtensionsKt.runOnceAfterCommit;
import static com.telteno.fspms.api.mib.MibsBuilder.mibsBuilder;
import static java.lang.Long.parseLong;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;

/**
 * Implementation of {@link MibService} which stores MIBs in DB
 */
@Transactional
public class MibServiceImpl extends AbstractSmartLifecycle implements MibService, Supplier<Mibs> {

    /**
     * Lifecycle phase returned by getPhase; Spring starts lower phases earlier and stops them
     * later.
     */
    public static final int MIBS_LOADING_PHASE = 0;

    /**
     * Language code stored with alert texts taken from MIB trap nodes, as opposed to the codes
     * parsed from string table file names.
     */
    private static final String DEFAULT_LANGUAGE = "";

    //
    // The old AV4S used OID 1.3.6.1.4.1.2213.31 in its MIB files. MIBs with this OID
    // are rejected as not supported.
    //
    private static final String OLD_AV4S_OID = "1.3.6.1.4.1.2213.31";

    //
    // MIBs of these products are rejected as not supported
    //
    private static final Set<String> unsupportedProductOids = asSet(
            "1.3.6.1.4.1.6790.100",
            "1.3.6.1.4.1.2213.30",
            OLD_AV4S_OID, /* see documentation to this OID above */
            "1.3.6.1.4.1.2213.14",
            "1.3.6.1.4.1.2213.17",
            "1.3.6.1.4.1.2213.35");

    //
    // MIBs of these products are silently skipped
    //
    private static final Set<String> ignoredProductOids = asSet(
            "1.3.6.1.4.1.2213.44");

    /**
     * Has no state; its identity is used only as the key handed to runOnceAfterCommit in the
     * public updateMib.
     */
    private static final Object REVALIDATE_MIBS_CACHE = new Object();

    //
    // Classes that may appear in a serialized MIB file
    //
    private static final ObjectInputFilter MIB_CLASS_FILTER =
            ObjectInputFilter.Config.createFilter("NortaZo.TelteNo.**;java.**;!*");

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final DbOperations dbOperations;
    private final OidRepository oidRepository;
    private final BidiMap<Integer, String> oidDictionary;
    private final TransactionOperations txOps;
    private final Resources mibSources;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Null until the first loadMibs finishes, then replaced whole by each reload; volatile so
     * get() on any thread sees the newest assigned snapshot.
     */
    private volatile Mibs mibs = null;

    public MibServiceImpl(DbOperations dbOperations, OidRepository oidRepository, TransactionOperations txOps,
                          Resources mibSources, ApplicationEventPublisher eventPublisher) {
        this.oidRepository = oidRepository;
        // Fetched once here; updateMib looks product OIDs up in it to find their database ids.
        this.oidDictionary = oidRepository.getOidDictionary();
        this.dbOperations = dbOperations;

        this.txOps = txOps;
        this.mibSources = mibSources;
        this.eventPublisher = eventPublisher;
    }

    @Override
    protected void doStart() {
        // string tables and MIBs from resources are imported and loaded in one transaction
        txOps.execute(txStatus -> {
            // String tables go first because importStringTables seeds alert_messages only while
            // that table is empty, and importing a MIB can already insert its trap texts there.
            importStringTables();
            importMibs();
            // Built last so the snapshot includes the MIBs just imported.
            loadMibs();
            return null;
        });

        // Published after execute has returned, outside the transaction callback.
        eventPublisher.publishEvent(MibsLoadedEvent.INSTANCE);
    }

    @Override
    public int getPhase() {
        return MIBS_LOADING_PHASE;
    }

    @VisibleForTesting
    public void importMibs(String... productOids) {
        // An empty argument list gives an empty set, which updateMib treats as no product filter,
        // so every bundled MIB is considered.
        Set<String> productOidSet = new HashSet<>(Arrays.asList(productOids));
        classpathResourceStream("*.mib.ser", mibSources.getBasePackages())
                .forEach(resource -> updateMib(productOidSet, resource));
    }

    private void updateMib(Set<String> productOidSet, Resource resource) {
        try {
            // The no-op callback fits startup, where doStart calls loadMibs itself after all
            // imports.
            updateMib(new BufferedInputStream(resource.getInputStream()), productOidSet, () -> {
            });
        } catch (IOException e) {
            logger.error("Cannot retrieve MIB {} from resources", resource, e);
            // Rethrown unchecked so the failure stops the forEach; inside doStart it also escapes
            // txOps.execute, which rolls the transaction back.
            throw new RuntimeException("Cannot retrieve MIB " + resource + " from resources", e);
        } catch (MibUpdateException e) {
            logger.error("Cannot update MIB {}", resource, e);
            throw new RuntimeException("Cannot update MIB " + resource, e);
        }
    }

    @VisibleForTesting
    void importStringTables() {
        // Seeds alert texts only into an empty table; once any row exists the string tables are
        // not read again.
        if (dbOperations.isTableEmpty("alert_messages")) {
            classpathResourceStream("*.StringTable", Resources.STRING_TABLES.getBasePackages())
                    .forEach(resource -> {
                        try {
                            importStringTable(resource);
                        } catch (IOException | StringTableFormatException e) {
                            logger.error("Cannot initialize database with alerts messages from string tables", e);
                            throw new RuntimeException("Cannot initialize database with alerts messages from string tables", e);
                        }
                    });
        }
    }

    private void importStringTable(Resource resource) throws IOException, StringTableFormatException {
        // The file name alone supplies the language code and the product OID suffix.
        StringTableParams params = new StringTableNameParser().parse(resource.getFilename());

        // StringTable resource names carry the product OID relative to the enterprises OID
        String productOid = new Oid(Oid.ENTERPRISES_OID, params.getNumberedString()).getNumberedString();
        importStringTable(resource, params.getLanguageCode(), productOid);
    }

    private void importStringTable(Resource resource, String lang, String productOid)
            throws IOException, StringTableFormatException {
        Map<String, AlertDetails> oidToDetailsMap = readAlertDetails(resource, productOid);
        List<Object[]> insertParams = getAlertInsertParams(oidToDetailsMap, lang);
        // A string table yielding no numeric trap entries produces no batch statement.
        if (!insertParams.isEmpty()) {
            dbOperations.batchUpdate(
                    "INSERT INTO alert_messages (oid_id, lang, message, description) VALUES (?, ?, ?, ?)",
                    insertParams);
        }
    }

    private Map<String, AlertDetails> readAlertDetails(Resource resource, String productOid)
            throws IOException, StringTableFormatException {
        Map<String, String> oidToMessageMap = new HashMap<>(512);
        Map<String, String> oidToDescriptionMap = new HashMap<>(512);

        // Runs for each parsed entry; entries whose OID is not numeric or whose type is neither 4
        // nor 1 are ignored, and a later entry for the same trap replaces an earlier one.
        new StringTableParser(entry -> {
            String trapNumber = entry.getOid();
            int entryType = entry.getEntryType();
            // entry type 4 holds the alert message, 1 the alert description
            if (isParsable(trapNumber)
                    && (entryType == 4 || entryType == 1)) {
                // The trap number becomes a full alert OID for this product, the key shared by the
                // message and description maps.
                String alertOid = TrapOid.getTrapOidForAnyProduct(productOid, parseLong(trapNumber)).getNumberedString();
                String text = unescapeAlertMessage(entry.getVisibleValue());
                if (entryType == 4) {
                    oidToMessageMap.put(alertOid, text);
                } else {
                    oidToDescriptionMap.put(alertOid, text);
                }
            }
        }).parse(resource);

        return createAlertDetailsMap(oidToMessageMap, oidToDescriptionMap);
    }

    private Map<String, AlertDetails> createAlertDetailsMap(Map<String, String> oidToMessageMap,
                                                            Map<String, String> oidToDescriptionMap) {
        Map<String, AlertDetails> oidToDetailsMap = new HashMap<>(512);
        // Iterates the union of both key sets, so a trap with only a message or only a description
        // still gets an entry, its missing part stored as an empty string.
        Collection<String> oids = joinAsSet(oidToMessageMap.keySet(), oidToDescriptionMap.keySet());

        for (String oid : oids) {
            String message = normalizeNullToEmpty(oidToMessageMap.get(oid));
            String description = normalizeNullToEmpty(oidToDescriptionMap.get(oid));

            oidToDetailsMap.put(oid, new AlertDetails(message, description));
        }

        return oidToDetailsMap;
    }

    private String unescapeAlertMessage(String alertMessage) {
        // Escapes are replaced in this order, then one leading and one trailing double quote are
        // cut off; e.g. the raw text "Fan \"A\" failed" with surrounding spaces becomes Fan "A"
        // failed.
        alertMessage = alertMessage.trim()
                .replace("\\n", "\n")
                .replace("\\\"", "\"")
                .replace("\\\\", "\\");

        if (alertMessage.startsWith("\"")) {
            alertMessage = alertMessage.substring(1, alertMessage.length());
        }

        if (alertMessage.endsWith("\"")) {
            alertMessage = alertMessage.substring(0, alertMessage.length() - 1);
        }

        return alertMessage;
    }

    @Override
    @Transactional(readOnly = true)
    public void getMibs(OutputStream out) {
        // One 16 KB buffer is reused for every row; the bodies are written back to back into out
        // in query order with nothing between them.
        byte[] buffer = new byte[16 * 1024];

        dbOperations.query("SELECT body FROM mibs", (RowCallbackHandler) rs -> {
            try (InputStream in = rs.getBinaryStream(1)) {
                IOUtils.copyStream(in, out, buffer);
            } catch (IOException e) {
                // The row callback cannot throw IOException, so it is rethrown as Spring's
                // unchecked LobRetrievalFailureException.
                throw new LobRetrievalFailureException("Cannot retrieve MIB body", e);
            }
        });
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public Mibs get() {
        // Null means loadMibs has not completed yet; callers are expected to wait for
        // MibsLoadedEvent.
        if (mibs == null) {
            throw new IllegalStateException("MIBs are not loaded yet, subscribe to MibsLoadedEvent and MibsUpdatedEvent");
        }
        return mibs;
    }

    public void loadMibs() {
        MibsBuilder builder = mibsBuilder();
        // Each body is read fully into memory inside the row mapper, so the builder receives byte
        // arrays rather than open database streams.
        builder.mibByteStream(dbOperations.query("SELECT body FROM mibs", (rs, rowNum) ->
                readIntoMemoryAndClose(rs.getBinaryStream(1))).stream());

        // The finished snapshot is assigned in one write, so get() returns either the old or the
        // new Mibs, never a partial one.
        mibs = builder.build();
    }

    @Override
    public boolean updateMib(InputStream in) throws IOException, MibUpdateException {
        // No product filter applies here; the callback runs only when a MIB was actually stored
        // and registers the reload plus MibsUpdatedEvent for after commit under the
        // REVALIDATE_MIBS_CACHE key.
        return updateMib(in, emptySet(), () -> runOnceAfterCommit(REVALIDATE_MIBS_CACHE, () -> {
            loadMibs();
            eventPublisher.publishEvent(MibsUpdatedEvent.INSTANCE);
        }));
    }

    /**
     * Update MIB file if it has product OID in {@code productOids} (or {@code productOids} is empty)
     * and it has a greater version or revision than existing one in DB (if exists).
     */
    private boolean updateMib(InputStream in, Set<String> productOids, Runnable onUpdate)
            throws IOException, MibUpdateException {
        try {
            // Every byte the ObjectInputStream consumes is copied here too, so the stored body is
            // the original file rather than a re-serialization.
            ByteArray mibFileContent = new ByteArray(8 * 1024);
            final ObjectInputStream ois = new ObjectInputStream(new CopyingInputStream(in, mibFileContent));
            // A class outside the filter's patterns (the MIB types' package tree and java.*, all
            // else denied) makes readObject fail with InvalidClassException, which is wrapped into
            // MibUpdateException below.
            ois.setObjectInputFilter(MIB_CLASS_FILTER);

            final Object object = ois.readObject();
            // A file may start with a header or with the whole MIB; either way the header supplies
            // the product OID, version and revision used by the checks below.
            final MIBHeader mibHeader = (object instanceof MIBHeader) ? (MIBHeader) object : new MIBHeader((MIB) object);

            final String productOid = mibHeader.getProductOid();

            // Ignored products and products outside a non-empty filter return false before an
            // unsupported product can raise an error.
            if (ignoredProductOids.contains(productOid)) {
                return false; // skip ignored products
            } else if (!productOids.isEmpty() && !productOids.contains(productOid)) {
                return false; // skip MIBs not from selected products
            } else if (unsupportedProductOids.contains(productOid)) {
                // The full MIB is loaded here, although for OLD_AV4S_OID the product name comes
                // from resources instead.
                MIB newMib = getMib(object, ois);
                String productName = OLD_AV4S_OID.equals(productOid) ?
                        getResourceString("oldAv4S") :
                        newMib.getCompany().getProduct().getName();
                throw new MibUpdateException(getResourceString("productIsNotSupported", productName));
            }

            final int newMibVersion = mibHeader.getLatestVersion();
            final long newMibRevision = mibHeader.getRevision();

            boolean newMibForDb;
            // A product OID unknown to the dictionary cannot have a stored MIB, so it is treated
            // as new without querying.
            Integer existingMibProductOidId = oidDictionary.getKey(productOid);

            if (existingMibProductOidId != null) {
                try {
                    int currentMibVersion = queryForInt(dbOperations,
                            "SELECT version FROM mibs WHERE product_oid_id = ?", existingMibProductOidId);
                    long currentMibRevision = queryForLong(dbOperations,
                            "SELECT revision FROM mibs WHERE product_oid_id = ?", existingMibProductOidId);

                    // Keeps only strictly newer files, comparing version first, then revision;
                    // with version 3 revision 10 stored, 3/10 and 2/99 return false while 3/11 and
                    // 4/0 replace it.
                    if (currentMibVersion > newMibVersion
                            || (currentMibVersion == newMibVersion && currentMibRevision >= newMibRevision)) {
                        return false;
                    }
                    newMibForDb = false;
                } catch (EmptyResultDataAccessException e) {
                    // The OID has an id but no mibs row yet, so the MIB is inserted rather than
                    // updated.
                    newMibForDb = true;
                }
            } else {
                newMibForDb = true;
            }

            // Loaded only after the version check, so when the file starts with a header an
            // outdated body is never deserialized.
            final MIB newMib = getMib(object, ois);
            checkMibIsValid(newMib);
            // Must precede the database write, since bytes not yet pulled through
            // CopyingInputStream would be missing from the stored body.
            makeSureWholeMibFileIsRead(ois);

            if (newMibForDb) {
                Integer newMibProductOidId = oidDictionary.getKey(productOid);
                dbOperations.update(
                        "INSERT INTO mibs (product_oid_id, version, revision, body) VALUES (?, ?, ?, ?)",
                        newMibProductOidId, newMibVersion, newMibRevision, mibFileContent.getInputStream());

            } else {
                dbOperations.update(
                        "UPDATE mibs set version=?, revision=?, body=? WHERE product_oid_id = ?",
                        newMibVersion, newMibRevision, mibFileContent.getInputStream(), existingMibProductOidId);
            }

            // Published for every stored MIB, including those imported at startup.
            eventPublisher.publishEvent(new MibUpdatedEvent(productOid));

            // Trap texts are merged only after the MIB row has been written.
            updateAlertMessages(newMib);

            // Called last, so the after-commit reload is registered only once the MIB was stored.
            onUpdate.run();

            return true;
        } catch (ClassNotFoundException
                | RuntimeException // a corrupt MIB file may also fail with runtime exceptions
                | UnexpectedEndOfDataException
                | UTFDataFormatException
                | OptionalDataException
                | StreamCorruptedException
                | InvalidClassException e) {
            // Corrupt or truncated input, a class rejected by MIB_CLASS_FILTER and any runtime
            // failure, including database errors from the steps above, all become
            // MibUpdateException with the cause kept.
            throw new MibUpdateException(e);
        } catch (EOFException e) {
            // Reported as an empty file and the cause is dropped.
            throw new MibUpdateException("MIB file is empty");
        }
    }

    private MIB getMib(Object object, ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // When the first object was only the header, the MIB is read from the same stream right
        // after it.
        return object instanceof MIB ? (MIB) object : MIB.loadMib(ois);
    }

    private void checkMibIsValid(MIB mib) throws MibUpdateException {
        try {
            new MibValidator(mib).validate();
        } catch (MibValidationException e) {
            // Only the validation message is kept, not the cause.
            throw new MibUpdateException(e.getMessage());
        }
    }

    private void makeSureWholeMibFileIsRead(ObjectInputStream ois) throws IOException {
        // reads the rest of the stream so that CopyingInputStream copies the whole MIB file
        IOUtils.consumeStreamContent(ois);
    }

    private void updateAlertMessages(final MIB mib) throws MibUpdateException {
        try {
            final Map<String, AlertDetails> oidToDetailsMap = new HashMap<>(512);

            // Collects, for the latest version only, each trap OID with its message as message and
            // its name as description.
            mib.accept(new MibVisitor() {
                @Override
                public void visitTrapNode(MIBTrap trapNode, int mibVersion) {
                    String alertOid = trapNode.getOid();
                    String alertMessage = trapNode.getMessage();
                    String alertDescription = trapNode.getName();
                    oidToDetailsMap.put(alertOid, new AlertDetails(alertMessage, alertDescription));
                }
            }, mib.getLatestVersion());

            // Trap texts from a MIB are always stored under DEFAULT_LANGUAGE.
            String lang = DEFAULT_LANGUAGE;
            List<Object[]> insertParams = getAlertInsertParams(oidToDetailsMap, lang);
            if (insertParams.isEmpty()) {
                return;
            }

            // Existing rows are fetched once and shared by the update and insert steps, which both
            // match them against insertParams by OID id.
            List<Map<String, Object>> alertMessagesToUpdate = getAlertMessagesToUpdate(insertParams, lang);
            updateExistingAlertMessages(insertParams, alertMessagesToUpdate, lang);
            addNewAlertMessages(insertParams, alertMessagesToUpdate);

        } catch (CheckedExceptionWrapper e) {
            // A wrapped MibUpdateException is rethrown unwrapped; any other wrapped failure
            // propagates as the wrapper.
            e.rethrowIfIs(MibUpdateException.class);
            throw e;
        }
    }

    private List<Object[]> getAlertInsertParams(Map<String, AlertDetails> oidToMessageMap, String lang) {
        if (oidToMessageMap.isEmpty()) {
            return emptyList();
        }

        // All alert OIDs are registered in one batch call, which returns their database ids keyed
        // by OID string.
        Map<String, Integer> oidsMap = oidRepository.batchRegisterOids(oidToMessageMap.keySet());
        List<Object[]> insertParams = new ArrayList<>(256);

        for (Entry<String, AlertDetails> entry : oidToMessageMap.entrySet()) {
            Integer alertOidId = oidsMap.get(entry.getKey());
            String alertMessage = entry.getValue().message;
            String alertDescription = entry.getValue().description;

            // Row layout [oid id, language, message, description] matches the INSERT column order;
            // the update and insert helpers read it by these indexes.
            insertParams.add(new Object[]{alertOidId, lang, alertMessage, alertDescription});
        }

        return insertParams;
    }

    private List<Map<String, Object>> getAlertMessagesToUpdate(List<Object[]> insertParams, String lang) {
        if (insertParams.isEmpty()) {
            return emptyList();
        }

        // The IN list is built from the integer OID ids, so only the language is bound as a
        // parameter; e.g. ids 7 and 9 give IN (7,9).
        StringBuilder builder = new StringBuilder(
                "SELECT oid_id, message FROM alert_messages WHERE lang=? AND oid_id IN (");

        for (Object[] lst : insertParams) {
            builder.append(lst[0]).append(',');
        }

        if (builder.length() > 0) {
            // Drops the comma after the last id; insertParams is non-empty here, so there is
            // always one to drop.
            builder.setLength(builder.length() - 1);
        }

        builder.append(')');

        String query = builder.toString();
        return dbOperations.queryForList(query, lang);
    }

    private void updateExistingAlertMessages(List<Object[]> insertParams,
                                             List<Map<String, Object>> alertMessagesToUpdate,
                                             String lang) {
        // Matches each candidate against the fetched rows in nested loops, stopping at the first
        // row with the same OID id.
        for (Object[] params : insertParams) {
            for (Map<String, Object> val : alertMessagesToUpdate) {
                int oid = ((int) params[0]);

                String message = (String) params[2];
                String description = (String) params[3];

                if (oid == (int) val.get("oid_id")) { // alert message with oid found
                    // Only a changed message triggers the update; a row with the same message
                    // keeps its stored description even if the new one differs.
                    if (!message.equals(val.get("message"))) { // alert message has changed, lets update it

                        dbOperations.update(
                                "UPDATE alert_messages SET message=?, description=? WHERE oid_id=? AND lang=?",
                                message, description, oid, lang);
                    }
                    break;
                }
            }
        }
    }

    private void addNewAlertMessages(List<Object[]> insertParams,
                                     List<Map<String, Object>> alertMessagesToUpdate) {
        List<Object[]> alertMessagesToAdd = new ArrayList<>(256);

        // When the query returned at least as many rows as there are candidates, every candidate
        // is taken as already stored and nothing is inserted.
        if (alertMessagesToUpdate.size() >= insertParams.size()) {
            return;
        }

        // Cleared when a candidate's id matches a fetched row and reset after each candidate; e.g.
        // candidates 5, 6 and 8 with rows for 5 and 8 insert only 6.
        boolean newAlert = true;
        for (Object[] lst : insertParams) {
            int oidToAdd = (int) lst[0];

            for (Map<String, Object> val : alertMessagesToUpdate) {
                int existingOid = (int) val.get("oid_id");
                if (oidToAdd == existingOid) {
                    // we already have a message for the alert with oid = oidToAdd, so not a new oid
                    newAlert = false;
                }
            }

            if (newAlert) {
                alertMessagesToAdd.add(lst);
            } else {
                newAlert = true;
            }
        }

        if (alertMessagesToAdd.size() > 0) {
            dbOperations.batchUpdate(
                    "INSERT INTO alert_messages (oid_id, lang, message, description) VALUES (?, ?, ?, ?)",
                    alertMessagesToAdd);
        }
    }

    /**
     * Package-visible for loadMibs' row mapper; a read failure is reported as
     * LobRetrievalFailureException.
     */
    static ByteArray readIntoMemoryAndClose(InputStream inputStream) {
        return IOUtils.readIntoMemoryAndClose(() -> inputStream,
                e -> new LobRetrievalFailureException("Cannot retrieve MIB body", e));
    }

    /**
     * Message and description of one alert, from a string table or a MIB trap node;
     * getAlertInsertParams reads the fields directly.
     */
    private static final class AlertDetails {
        String message;
        String description;

        private AlertDetails(String message, String description) {
            this.message = message;
            this.description = description;
        }
    }
}
