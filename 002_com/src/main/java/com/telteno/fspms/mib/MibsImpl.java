/*
 * Loads serialized MIB files into the mibs table and keeps an in-memory, sorted cache of the
 * parsed MIBs. It also fills alert_messages, both from bundled string tables and from the trap
 * nodes of each stored MIB. At startup the two @PostConstruct methods import every MIB resource on
 * the classpath in one transaction and, if alert_messages is empty, load the string table files.
 * updateMibInTransaction is the shared path for startup imports and uploads: it reads a header,
 * filters by product OID, compares version and revision with the stored row, validates, writes the
 * raw bytes, increases policy counters and refreshes alert messages. The volatile mibs field is
 * the cache, and each successful update sets it back to null so the next getMibs call rebuilds it
 * from the database.
 */
package com.telteno.fspms.mib;

import NortaZo.TelteNo.mib.AbstractMibVisitor;
import NortaZo.TelteNo.mib.MIB;
import NortaZo.TelteNo.mib.MIBHeader;
import NortaZo.TelteNo.mib.MIBTrap;
import NortaZo.TelteNo.mib.MibComparator;
import NortaZo.TelteNo.mib.UnexpectedEndOfDataException;

import com.telteno.common.io.ByteArray;
import com.telteno.common.io.ClosingUtils;
import com.telteno.common.io.CopyingInputStream;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.Oid;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.mib.MibUpdateException;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.users.Users;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.OidDictionary;
import com.telteno.fspms.hostmessage.TrapOid;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.LobRetrievalFailureException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public final class MibsImpl implements Mibs {
    /**
     * Language key written for string tables without a recognised language suffix and for every
     * message taken from MIB trap nodes.
     */
    private static final String DEFAULT_LANGUAGE = "";

    /**
     * This product OID is rejected like the other unsupported ones, but the error names it with
     * the fixed resource string "oldAv4S" instead of the product name read from the MIB.
     */
    private static final String OLD_AV4S_OID = "1.3.6.1.4.1.2213.31";

    /**
     * A MIB whose header carries one of these OIDs makes updateMibInTransaction throw a
     * MibUpdateException naming the product. During the startup import this becomes a
     * RuntimeException that stops the loop over resources.
     */
    private static final Set<String> unsupportedProductOids = FCollections.asSet(
            "1.3.6.1.4.1.6790.100",
            "1.3.6.1.4.1.2213.30",
            OLD_AV4S_OID,
            "1.3.6.1.4.1.2213.14",
            "1.3.6.1.4.1.2213.17",
            "1.3.6.1.4.1.2213.35");

    /**
     * MIBs with these product OIDs are skipped without error: updateMibInTransaction returns false
     * before reading the MIB body, so nothing is written.
     */
    private static final Set<String> ignoredProductOids = FCollections.asSet(
            "1.3.6.1.4.1.2213.44"
            );

    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    private final DbOperations dbOperations;

    private final OidDictionary oidDictionary;

    /**
     * Set by setter injection and may be null; when it is null, a MIB update skips the policy
     * counter step.
     */
    private Policies policies;

    /**
     * Holds null until getMibs first loads it, and again after each invalidateMibsCache. It is
     * volatile so that a reset made by one thread is seen by readers on other threads.
     */
    private volatile List<MIB> mibs = null;

    @Inject
    public MibsImpl(DbOperations dbOperations, OidDictionary oidDictionary) {
        this.oidDictionary = oidDictionary;
        this.dbOperations = dbOperations;
    }

    @Inject
    public void setPolicies(Policies policies) {
        this.policies = policies;
    }

    /**
     * The empty array means no product filter, so every MIB resource found on the classpath is
     * considered.
     */
    @PostConstruct
    public void importMibs() {
        importMibs(ArrayUtils.EMPTY_STRING_ARRAY);
    }

    /**
     * Passing product OIDs limits the import to MIBs whose header OID is in that set; calling it
     * with no arguments imports all of them. All resources are handled in one transaction, so an
     * IOException or MibUpdateException from any file is rethrown as a RuntimeException and the
     * remaining files are not processed.
     */
    public void importMibs(final String... productOids) {
        final Set<String> productOidSet = new HashSet<String>(Arrays.asList(productOids));
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Void>(logger, "importing MIBs", new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction(TransactionStatus status) {
                        try {
                            boolean someMibsUpdated = false;
                            for (Resource resource : getMibResources()) {
                                // The |= operator still evaluates the update for every resource; a
                                // short-circuiting || would skip all later files once one of them
                                // returned true.
                                someMibsUpdated |= updateMibInTransaction(new BufferedInputStream(resource.getInputStream()), productOidSet);
                            }
                            if (someMibsUpdated) {
                                invalidateMibsCache();
                            }
                            return null;
                        } catch (IOException e) {
                            throw new RuntimeException("Cannot retrieve MIBs from resources", e);
                        } catch (MibUpdateException e) {
                            throw new RuntimeException("Cannot update MIBs", e);
                        }
                    }
                }));
    }

    private Resource[] getMibResources() throws IOException {
        return ResourceUtils.getResources("classpath:com/telteno/fspms/mib/mibs/*.mib.ser");
    }

    /**
     * String tables are read only while alert_messages has no rows. If a MIB import has already
     * written messages, the files are skipped, and they are never imported a second time.
     */
    @PostConstruct
    public void importStringTables() {
        if (dbOperations.isTableEmpty("alert_messages") ) {
            try {
                for (Resource resource : ResourceUtils.getResources("classpath:com/telteno/fspms/mib/stringtables/*")) {
                     importStringTable(resource);
                }
            } catch (UnsupportedEncodingException e) {
                logger.error("Cannot initialize database with alerts messages from string table", e);
                throw new RuntimeException(e);
            } catch (IOException e) {
                logger.error("Cannot initialize database with alerts messages from string table", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Derives the language and product OID from the lower-cased file name, then delegates to the
     * three-argument overload. A name without a recognised language suffix gets the default
     * language and loses only ".stringtable". The remaining stem is combined with
     * Oid.ENTERPRISES_OID to form the product OID.
     */
    private void importStringTable(final Resource resource) throws IOException {
        String lang;
        int suffixLength;
        String fileName = StringUtils.toLowerCase(resource.getFilename());
        if (fileName.endsWith("_de.stringtable")) {
            lang = "de";
            suffixLength = "_de.stringtable".length();
        } else if (fileName.endsWith("_fr.stringtable")) {
            lang = "fr";
            suffixLength = "_fr.stringtable".length();
        } else if (fileName.contains("_ja.stringtable")) {
            lang = "ja";
            suffixLength = "_ja.stringtable".length();
        } else {
            lang = DEFAULT_LANGUAGE;
            suffixLength = ".stringtable".length();
        }
        // For "123_de.stringtable" (18 characters), removing the 15-character suffix
        // "_de.stringtable" leaves "123".
        String shortProductOid = fileName.substring(0, fileName.length() - suffixLength);
        String productOid = new Oid(Oid.ENTERPRISES_OID, shortProductOid).getNumberedString();
        importStringTable(resource, lang, productOid);
    }

    /**
     * Parses the whole file into a map before inserting, so all rows of one file go into a single
     * batch insert, and an empty result writes nothing. The reader is closed explicitly after
     * parsing, and again quietly in finally for the case where parsing threw.
     */
    private void importStringTable(final Resource resource, String lang, String productOid) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream(), "UTF-8"));
        try {
            Map<String, String> oidToMessageMap = readAlertMessages(reader, productOid);
            reader.close();
            List<Object[]> insertParams = getAlertInsertParams(oidToMessageMap, lang);
            if (!insertParams.isEmpty()) {
                dbOperations.batchUpdate("INSERT INTO alert_messages (oid_id, lang, message) VALUES (?, ?, ?)", insertParams);
            }
        } finally {
            ClosingUtils.closeQuietly(reader);
        }
    }

    /**
     * Each line is split as comma-separated values. Only rows with exactly five fields whose third
     * field is "4" are kept; the second field is the trap number and the fifth is the message. The
     * trap number is trimmed and parsed as a long, so a non-numeric value throws
     * NumberFormatException out of the import. Because the map is keyed by trap OID, a later row
     * for the same trap replaces an earlier one. For example, the row x,7,4,y,Hello maps trap 7 of
     * the file's product to Hello.
     */
    private Map<String, String> readAlertMessages(BufferedReader reader, String productOid) throws IOException {
        Map<String, String> oidToMessageMap = new HashMap<String, String>(512);
        String stringTableRow;
        while ((stringTableRow = reader.readLine()) != null) {
            List<String> rowValues = StringUtils.parseCommaSeparatedValuesAsList(stringTableRow);
            if (rowValues.size() == 5) {
                String stringType = rowValues.get(2);
                if (stringType.equals("4")) { // string 4 means message text
                    String trapNumber = rowValues.get(1);
                    String alertOid = TrapOid.getTrapOidForAnyProduct(productOid, Long.parseLong(trapNumber.trim())).getNumberedString();
                    String alertMessage = unescapeAlertMessage(rowValues.get(4));
                    oidToMessageMap.put(alertOid, alertMessage);
                }
            }
        }
        return oidToMessageMap;
    }

    /**
     * The order of the replacements matters. Backslash-n and backslash-quote are converted before
     * double backslashes collapse to one, so the three characters backslash, backslash, n become a
     * backslash followed by a real newline. After trimming, one leading quote and one trailing
     * quote are removed independently, so a message that has only an opening quote still loses it.
     */
    private String unescapeAlertMessage(String alertMessage) {
        alertMessage = alertMessage.trim().replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\");
        if (alertMessage.startsWith("\"")) {
            alertMessage = alertMessage.substring(1, alertMessage.length());
        }
        if (alertMessage.endsWith("\"")) {
            alertMessage = alertMessage.substring(0, alertMessage.length() - 1);
        }
        return alertMessage;
    }

    /**
     * Writes the stored raw body of every MIB row, one after another, into out, reusing one 16 KB
     * buffer across rows. The stream out is left open. An IOException on any row becomes a
     * LobRetrievalFailureException and ends the query.
     */
    public void getMibs(final OutputStream out) {
        final byte[] buffer = new byte[16 * 1024];
        dbOperations.getJdbcOperations().query("SELECT body FROM mibs", new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                InputStream in = null;
                try {
                    in = rs.getBinaryStream(1);
                    IOUtils.copyStream(in, out, buffer);
                } catch (IOException e) {
                    throw new LobRetrievalFailureException("Cannot retrieve MIB body", e);
                } finally {
                    ClosingUtils.closeQuietly(in);
                }
            }
        });
    }

    @Override
    public List<MIB> getMibs() {
        if (mibs == null) {
            final List<MIB> newMibs = new ArrayList<MIB>(18);
            dbOperations.getJdbcOperations().query("SELECT body FROM mibs", new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    ObjectInputStream in = null;
                    try {
                        in = openMibObjectStream(rs.getBinaryStream(1));
                        newMibs.add(MIB.loadMib(in));
                    } catch (IOException e) {
                        throw new LobRetrievalFailureException("Cannot retrieve MIB body", e);
                    } catch (ClassNotFoundException e) {
                        throw new DataRetrievalFailureException("Cannot retrieve MIB body", e);
                    } finally {
                        ClosingUtils.closeQuietly(in);
                    }
                }
            });
            Collections.sort(newMibs, MibComparator.mibComparator());
            mibs = Collections.unmodifiableList(newMibs);
        }
        return mibs;
    }

    private void invalidateMibsCache() {
        mibs = null;
    }

    @Override
    public boolean updateMib(final InputStream in) throws IOException, MibUpdateException {
        try {
            return dbOperations.getTransactionOperations().execute(
                    new LoggingTransactionCallback<Boolean>(logger, "updating MIB",
                            new TransactionCallback<Boolean>() {
                        @Override
                        public Boolean doInTransaction(TransactionStatus status) {
                            try {
                                return updateMibInTransaction(in, Collections.<String>emptySet());
                            } catch (IOException e) {
                                throw new CheckedExceptionWrapper(e);
                            } catch (MibUpdateException e) {
                                throw new CheckedExceptionWrapper(e);
                            }
                        }
                    }));
        } catch (CheckedExceptionWrapper e) {
            e.rethrowIfIs(IOException.class);
            e.rethrowIfIs(MibUpdateException.class);
            throw e;
        }
    }

    /**
     * The object stream reads through a CopyingInputStream, so every byte it consumes is also
     * copied into mibFileContent, and after draining that buffer holds the exact file that is
     * stored as the body. Returns false without writing when the OID is ignored, when it is
     * outside a non-empty filter, or when the stored MIB is at least as new. Serialization errors
     * and any RuntimeException, including database errors, are reported as MibUpdateException, and
     * every EOFException gets the fixed "MIB file is empty" message.
     */
    private boolean updateMibInTransaction(InputStream in, Set<String> productOids) throws IOException, MibUpdateException {
        try {
            ByteArray mibFileContent = new ByteArray(8 * 1024);
            ObjectInputStream ois = openMibObjectStream(new CopyingInputStream(in, mibFileContent));
            Object object = ois.readObject();

            MIBHeader mibHeader;
            // Two layouts are accepted: a MIBHeader followed by the MIB, or a bare MIB from which
            // a header is built. In the second case object is already the MIB, so getMib returns
            // it without reading further.
            if (object instanceof MIBHeader) {
                mibHeader = (MIBHeader) object;
            } else {
                // File starts with the MIB itself instead of a header
                mibHeader = new MIBHeader((MIB) object);
            }

            String productOid = mibHeader.getProductOid();

            if (ignoredProductOids.contains(productOid)) {
                return false;
            }

            // Example: an import filtered to {"A"} that meets a MIB for "B" returns false. The
            // empty set passed by updateMib accepts any OID.
            if (!productOids.isEmpty() && !productOids.contains(productOid)) {
                return false;
            }

            if (unsupportedProductOids.contains(productOid)) {
                // The body is read here only so the error message can name the product.
                MIB newMib = getMib(object, ois);
                String productName;
                if (OLD_AV4S_OID.equals(productOid)) {
                    productName = ResourceUtils.getResourceString("oldAv4S");
                } else {
                    productName = newMib.getCompany().getProduct().getName();
                }
                throw new MibUpdateException(ResourceUtils.getResourceString("productIsNotSupported", new Object[]{productName}));
            }

            int newMibVersion = mibHeader.getLatestVersion();
            long newMibRevision = mibHeader.getRevision();

            boolean newMibForDb;
            // If the product OID has an id but the version query finds no row,
            // EmptyResultDataAccessException marks the MIB as new. The insert then takes its id
            // from registerNewOids.
            Integer existingMibProductOidId = oidDictionary.mapOidToId(productOid);
            if (existingMibProductOidId != null) {
                // Product OID is already registered, the MIB may already be in DB
                try {
                    int currentMibVersion = dbOperations.queryForInt("SELECT version FROM mibs WHERE product_oid_id = ?",
                            new Object[]{existingMibProductOidId});
                    long currentMibRevision = dbOperations.queryForLong("SELECT revision FROM mibs WHERE product_oid_id = ?",
                            new Object[]{existingMibProductOidId});
                    // A MIB counts as newer when its version is higher, or when the version is
                    // equal and the revision is strictly higher. With a stored 3/10, a new 3/10
                    // returns false while 3/11 or 4/0 proceed; with a stored 4/0, a new 3/99
                    // returns false.
                    if (currentMibVersion > newMibVersion
                            || ((currentMibVersion == newMibVersion) && (currentMibRevision >= newMibRevision))) {
                         return false;
                    }
                    newMibForDb = false;
                } catch(EmptyResultDataAccessException e) {
                    newMibForDb = true;
                }
            } else {
                // In case when MIB for product was not yet put in DB
                newMibForDb = true;
            }

            MIB newMib = getMib(object, ois); // we reach this point so MIB file is more recent than in DB

            // Validation runs before any row is written, so an invalid MIB leaves mibs and
            // alert_messages untouched.
            checkMibIsValid(newMib);

            // The remaining bytes must pass through the copying stream; otherwise mibFileContent
            // would hold only part of the file, and that truncated content would be stored as the
            // body.
            makeSureWholeMibFileIsRead(ois);

            if (newMibForDb) {
                // registerNewOids returns a map from OID to id, and the product's id is taken from
                // it for the new row. The body is supplied as a stream over the copied bytes.
                Integer newMibProductOidId = oidDictionary.registerNewOids(Arrays.asList(productOid)).get(productOid);
                dbOperations.update("INSERT INTO mibs (product_oid_id, version, revision, body) VALUES (?, ?, ?, ?)",
                                new Object[]{newMibProductOidId, IntegerUtils.asInteger(newMibVersion),
                                LongUtils.asLong(newMibRevision), mibFileContent.getInputStream()});
            } else {
                dbOperations.update("UPDATE mibs set version=?, revision=?, body=? WHERE product_oid_id = ?",
                        new Object[]{IntegerUtils.asInteger(newMibVersion), LongUtils.asLong(newMibRevision),
                        mibFileContent.getInputStream(), existingMibProductOidId});
            }

            // Policy counters are increased under a temporary authentication carrying the internal
            // user role. The caller's previous authentication, which may be null, is restored in
            // finally even if the call throws.
            if (policies != null) {
                Authentication oldAuthentication = SecurityContextHolder.getContext().getAuthentication();
                try {
                    SecurityContextHolder.getContext().setAuthentication(
                            new UsernamePasswordAuthenticationToken("fspms", "", Users.INTERNAL_USER_ROLE));
                    policies.increasePolicyCountersForHostsHavingProductInstalled(productOid);
                } finally {
                    SecurityContextHolder.getContext().setAuthentication(oldAuthentication);
                }
            }

            // Alert messages are refreshed from the new MIB's traps. The flag says whether the
            // product had no earlier row, in which case plain inserts are enough.
            updateAlertMessages(newMib, newMibForDb);
            invalidateMibsCache();
            return true;
        } catch (ClassNotFoundException e) {
            throw new MibUpdateException(e);
        } catch (InvalidClassException e) {
            throw new MibUpdateException(e);
        } catch (StreamCorruptedException e) {
            throw new MibUpdateException(e);
        } catch (OptionalDataException e) {
            throw new MibUpdateException(e);
        } catch (UTFDataFormatException e) {
            throw new MibUpdateException(e);
        } catch (EOFException e) {
            throw new MibUpdateException("MIB file is empty");
        } catch (UnexpectedEndOfDataException e) {
            throw new MibUpdateException(e);
        } catch (RuntimeException e) {
            throw new MibUpdateException(e);
        }
    }

    /**
     * Resolves only classes whose element name starts with "java." or with the MIB library's
     * package prefix, plus arrays of primitive types; any other class throws
     * InvalidClassException, which the update path reports as MibUpdateException. Array names lose
     * their leading brackets and the L…; wrapper before the check. For example, "[I" gives dims 1
     * and element "I", which has length 1 and is accepted, while "[Ljava.lang.String;" becomes
     * "java.lang.String" and is accepted.
     */
    private static ObjectInputStream openMibObjectStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                int dims = 0;
                while (dims < name.length() && name.charAt(dims) == '[') {
                    dims++;
                }
                String element = name.substring(dims);
                if (dims > 0 && element.startsWith("L") && element.endsWith(";")) {
                    element = element.substring(1, element.length() - 1);
                }
                if ((dims > 0 && element.length() == 1)
                        || element.startsWith("java.")
                        || element.startsWith("NortaZo.TelteNo.")) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(name, "Unexpected class in MIB stream");
            }
        };
    }

    /**
     * If the first object read was the MIB itself, it is returned as is. Otherwise the first
     * object was a header, and the MIB is read as the next item from the same stream, which
     * advances it.
     */
    private MIB getMib(Object object, ObjectInputStream ois) throws IOException, ClassNotFoundException {
        MIB newMib;
        if (object instanceof MIB) {
            newMib = (MIB) object;
        } else {
            newMib = MIB.loadMib(ois);
        }
        return newMib;
    }

    /**
     * Any validation problem is rethrown as a MibUpdateException that carries only the validator's
     * message.
     */
    private void checkMibIsValid(MIB mib) throws MibUpdateException {
        try {
            new MibValidator(mib).validate();
        } catch (MibValidationException e) {
            throw new MibUpdateException(e.getMessage());
        }
    }

    private void makeSureWholeMibFileIsRead(ObjectInputStream ois) throws IOException {
        IOUtils.consumeStreamContent(ois);
    }

    /**
     * Visits the MIB at its latest version and collects one message per trap OID; a later visit of
     * the same OID replaces the earlier message. All messages are written under the default
     * language. For a product new to the table they are batch-inserted; otherwise the rows already
     * stored for these ids are fetched, those whose text differs are updated, and the rest are
     * inserted. Messages for traps that are no longer in the MIB stay in the table.
     */
    private void updateAlertMessages(final MIB mib, boolean newMibForDb) throws MibUpdateException {
        try {

            final Map<String, String> oidToMessageMap = new HashMap<String, String>(512);
            mib.accept(new AbstractMibVisitor() {
                @Override
                public void visitTrapNode(MIBTrap trapNode, int mibVersion) {
                    String alertOid = trapNode.getOid();
                    String alertMessage = trapNode.getMessage();
                    oidToMessageMap.put(alertOid, alertMessage);
                }
            }, mib.getLatestVersion());

            String lang = DEFAULT_LANGUAGE;
            List<Object[]> insertParams = getAlertInsertParams(oidToMessageMap, lang);
            if (insertParams.isEmpty()) {
                return;
            }

            if (newMibForDb) {
                dbOperations.batchUpdate("INSERT INTO alert_messages (oid_id, lang, message) VALUES (?, ?, ?)", insertParams);
            } else {
                List<Map<String, Object>> alertMessagesToUpdate = getAlertMessagesToUpdate(insertParams, lang);
                updateExistingAlertMessages(insertParams, alertMessagesToUpdate, lang);
                addNewAlertMessages(insertParams, alertMessagesToUpdate);
            }
        } catch (CheckedExceptionWrapper e) {
            e.rethrowIfIs(MibUpdateException.class);
            throw e;
        }
    }

    /**
     * Gets an id for every key from registerNewOids and builds one (oid id, language, message) row
     * per entry. An empty map returns an empty list without calling the dictionary.
     */
    private List<Object[]> getAlertInsertParams(Map<String, String> oidToMessageMap, String lang) {
        if (oidToMessageMap.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Integer> oidsMap = oidDictionary.registerNewOids(oidToMessageMap.keySet());
        List<Object[]> insertParams = new ArrayList<Object[]>(256);
        for (Map.Entry<String, String> entry : oidToMessageMap.entrySet()) {
            Integer alertOidId = oidsMap.get(entry.getKey());
            String alertMessage = entry.getValue();
            insertParams.add(new Object[]{alertOidId, lang, alertMessage});
        }
        return insertParams;
    }

    /**
     * Joins the integer OID ids into the IN list: ids 5, 9 and 12 give "5,9,12" once the trailing
     * comma is cut off. Its only caller reaches it with a non-empty list, because
     * updateAlertMessages returns early when there are no parameters.
     */
    private List<Map<String, Object>> getAlertMessagesToUpdate(List<Object[]> insertParams, String lang) {
        // Retrieve alert messages with given oids and language
        String oidsToSearch = "";
        for (Object[] lst : insertParams) {
            oidsToSearch = oidsToSearch + lst[0] + ",";
        }
        if (oidsToSearch.length() > 0) {
            oidsToSearch = oidsToSearch.substring(0, oidsToSearch.length() - 1);
        }
        return dbOperations.queryForList("SELECT oid_id, " + "message " +
                "FROM alert_messages WHERE lang=? AND oid_id IN (" + oidsToSearch + ")", new Object[]{lang});
    }

    /**
     * For each parameter row it scans the fetched rows for the same id. On a match it issues an
     * UPDATE only when the text differs and then stops scanning, so unchanged messages cause no
     * write.
     */
    private void updateExistingAlertMessages(List<Object[]> insertParams, List<Map<String, Object>> alertMessagesToUpdate, String lang) {
        // Update changed alert messages of this language in database
        for (Object[] params : insertParams) {
            for (Map<String, Object> val : alertMessagesToUpdate) {
                int oid = (Integer) params[0];
                String message = (String) params[2];
                // oid is an int, so this comparison unboxes the stored id and compares values, not
                // Integer references.
                if (oid == (Integer) val.get("oid_id")) {
                    if (!message.equals(val.get("message"))) {
                        dbOperations.update("UPDATE alert_messages SET message=? WHERE oid_id=? AND lang=?",
                                new Object[]{message, IntegerUtils.asInteger(oid), lang});
                    }
                    break;
                }
            }
        }
    }

    /**
     * Inserts the parameter rows whose id is not among the fetched rows. The fetched rows were
     * selected by these same ids, so having at least as many of them as parameter rows means
     * nothing is missing. newAlert is set back to true after each row it cleared, so every row
     * starts from true. For example, parameter ids 5, 9 and 12 with fetched ids 5 and 12 give one
     * insert, for 9.
     */
    private void addNewAlertMessages(List<Object[]> insertParams, List<Map<String, Object>> alertMessagesToUpdate) {
        List<Object[]> alertMessagesToAdd = new ArrayList<Object[]>(256);
        if (alertMessagesToUpdate.size() >= insertParams.size()) {
            return;
        }
        boolean newAlert = true;
        for (Object[] lst : insertParams) {
            int oidToAdd = (Integer) lst[0];
            for (Map<String, Object> val : alertMessagesToUpdate) {
                int existingOid = (Integer) val.get("oid_id");
                if (oidToAdd == existingOid) {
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
            dbOperations.batchUpdate("INSERT INTO alert_messages (oid_id, lang, message) VALUES (?, ?, ?)", alertMessagesToAdd);
        }
    }
}
