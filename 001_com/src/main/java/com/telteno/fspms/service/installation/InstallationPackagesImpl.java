/*
 * Imports installation package archives into database tables and reads them back as single
 * entries, MSI templates, RIWS archives, rebuilt zip archives and package summaries. An import
 * streams every archive entry through the jar verifier. Entry bodies go into per-import temporary
 * tables, and RIWS entries go into a temporary jar that is Pack200-compressed. After the header is
 * validated and the signature checked, MSI and RIWS blobs are deduplicated by digest and
 * everything is copied into the permanent packages, package_entries and package_entry_bodies
 * tables. Temporary tables are dropped only after the surrounding transaction completes. Export
 * rebuilds zip archives from stored body parts, applying a package configuration's file filters
 * and overridden bodies, and every deletion removes MSI and RIWS blobs that no package references
 * any more.
 */
package com.telteno.fspms.service.installation;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.init.DbType;
import com.telteno.common.io.ByteArray;
import com.telteno.common.io.CloseSuppressingInputStream;
import com.telteno.common.io.CountingInputStream;
import com.telteno.common.io.IOUtils;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.security.DigestAlgorithm;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.IniFile;
import com.telteno.common.util.NotFoundException;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.jar.FscSignedJarVerifier;
import com.telteno.common.util.jar.JarVerificationException;
import com.telteno.common.util.jar.JarVerifier;
import com.telteno.common.util.zip.FZipOutputStream;
import com.telteno.commons.java.spring.reactive.DataBufferUtils;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.installation.HotfixDescription;
import com.telteno.fspms.api.installation.InstallationPackage;
import com.telteno.fspms.api.installation.InstallationPackageConfig;
import com.telteno.fspms.api.installation.InstallationPackageImportFailureException;
import com.telteno.fspms.api.installation.InstallationPackageIsInUseException;
import com.telteno.fspms.api.installation.InstallationPackageNotFoundException;
import com.telteno.fspms.api.installation.InstallationPackages;
import com.telteno.fspms.api.installation.MsiTemplateNotFoundException;
import com.telteno.fspms.api.installation.PackageEntryNotFoundException;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.installation.ProductVersion;
import com.telteno.fspms.api.installation.RiwsNotFoundException;
import com.telteno.fspms.api.mib.MibService;
import com.telteno.fspms.api.mib.MibUpdateException;
import com.telteno.fspms.api.policy.PolicyExport;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oneclient.service.CosmosSchemaService;
import com.telteno.fspms.service.cosmos.CosmosSchemaGenerator;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.service.policy.PoliciesImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.LobRetrievalFailureException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The class-level annotation makes every public method transactional, so one import's temporary
 * tables, blob copies and entry inserts commit or roll back together. It also supplies the active
 * transaction that importPackage needs to register its cleanup. Read methods narrow it with
 * readOnly.
 */
@Transactional
public class InstallationPackagesImpl implements InstallationPackages {
    /**
     * Lower-cased signature and manifest names that are never stored. They are compared against
     * the lower-cased raw zip entry name, not the normalized one.
     */
    private static final Collection<String> SKIPPED_FILES = Arrays.asList(
            "meta-inf/all.dfs",
            "meta-inf/all.sf",
            "meta-inf/admin.dfs",
            "meta-inf/admin.sf",
            "meta-inf/manifest.mf");
    /**
     * Matches files lying directly in the mib, mib/images, mib/xmleditor and lib extension
     * folders. Because [^/]+ cannot cross a slash, fsa/extensions/lib/a.jar is skipped while
     * fsa/extensions/lib/x/a.jar is stored as a normal entry.
     */
    private static final Pattern SKIPPED_FILES_PATTERN = Pattern.compile(
            "fsa/extensions/(?:mib/[^/]+|mib/images/[^/]+|mib/xmleditor/[^/]+|lib/[^/]+)");
    /**
     * Subset of the skipped entries whose bodies are kept in memory and handed to the MIB service
     * only after the signature check, e.g. fsa/extensions/mib/x.mib.ser.
     */
    private static final Pattern MIB_FILES_PATTERN = Pattern.compile(
            "fsa/extensions/mib/[^/]+\\.mib\\.ser");
    /**
     * Section and keys of package.hdr that getPackages reads into the remote-management fields of
     * each package summary.
     */
    private static final String REMOTE_MANAGEMENT_SECTION = "RemoteManagement";
    private static final String ANONYMOUS_POLICY_FILE_PROPERTY = "AnonymousPolicyFile";
    private static final String PREPARE_MSI_COMMAND_PROPERTY = "PrepareMsiCommand";
    private static final String MSI_PATH_PROPERTY = "MsiPath";
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final DbOperations dbOperations;
    private final MibService mibService;
    private final DbType dbType;
    private final CosmosSchemaService cosmosSchemaService;
    private final PoliciesImpl policies;
    private final CosmosSchemaGenerator cosmosSchemaGenerator;
    /**
     * Insert on the packages table that returns the generated id column. It is built once in the
     * constructor and used by insertPackage for every import.
     */
    private final SimpleJdbcInsertOperations insertPackage;
    private final SequenceRepository sequenceRepository;
    private final InstallationPackageConfigRepository configRepository;
    /**
     * Directory for the temporary RIWS jar and pack files. While null, File.createTempFile uses
     * the system default temporary directory.
     */
    private File temporaryFilesDirectory = null;
    /**
     * When true, checkSignature accepts unsigned packages even if they include MIB files or a RIWS
     * class path.
     */
    private boolean unsignedWithRiwsAndMibsAllowed = false;

    public InstallationPackagesImpl(
            DbOperations dbOperations,
            MibService mibService,
            DbType dbType,
            SequenceRepository sequenceRepository,
            InstallationPackageConfigRepository configRepository,
            CosmosSchemaService cosmosSchemaService,
            PoliciesImpl policies,
            CosmosSchemaGenerator cosmosSchemaGenerator) {
        this.dbOperations = dbOperations;
        this.mibService = mibService;
        this.dbType = dbType;
        this.sequenceRepository = sequenceRepository;
        this.configRepository = configRepository;
        this.cosmosSchemaService = cosmosSchemaService;
        this.policies = policies;
        this.cosmosSchemaGenerator = cosmosSchemaGenerator;
        insertPackage = dbOperations.createInsert().withTableName(
                "packages").usingGeneratedKeyColumns(
                        "id");
    }

    /**
     * Delegates the import and, whether it returns or throws, registers a synchronization that
     * drops every temporary table created on the way. The list is filled while the import runs and
     * read only in afterCompletion, so it holds all names, including those of a failed import.
     * Returns the new package id, or -1 when the package held no files.
     */
    public long importPackage(
            InputStream content,
            String packageFileName,
            byte[] packageHeader)
            throws InstallationPackageImportFailureException, IOException {
        Objects.requireNonNull(content);

        List<String> tempTablesList = new ArrayList<>();
        try {
            return importPackage(content, packageFileName, tempTablesList, packageHeader);
        } finally {
            // temporary tables are dropped only after the transaction has completed
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCompletion(int status) {
                    for (String tempTableName : tempTablesList) {
                        // dropTableQuietly logs its own failures, so one table that cannot be
                        // dropped does not stop the loop from dropping the rest.
                        dropTableQuietly(dbOperations, tempTableName);
                    }
                }
            });
        }
    }

    /**
     * Reads the archive exactly once, in the order the verifier yields entries. Nothing reaches
     * the permanent tables until all entries are read, mandatory entries and header are validated
     * and the signature is checked. Bodies that are needed twice (hotfix.ini, settings.zip, MIB
     * files) are first copied into a ByteArray so they can be read again after the zip stream has
     * moved on.
     */
    private Long importPackage(
            InputStream content,
            String packageFileName,
            List<String> tempTablesList,
            byte[] packageHeaderBytes) throws InstallationPackageImportFailureException, IOException {
        String tempRiwsArchiveTableName = null;
        String tempMsiTemplateTableName = null;
        // The validator sees each normalized entry name inside the loop and the header and
        // hotfix.ini afterwards. It is created with the version of this class.
        InstallationPackageValidator packageValidator = new InstallationPackageValidator(
                packageFileName, FscVersion.versionOf(ClassExtensionsKt.thisClass()));
        JarVerifier verifier = new FscSignedJarVerifier(content, "all", FscPublicKey.KEY, true);
        // The header is parsed from the separately supplied bytes, not from the package.hdr entry.
        // This way the RIWS class path and the product fields are known before the first entry is
        // read.
        IniFile packageHeader = new IniFile(new ByteArrayInputStream(packageHeaderBytes));
        // True when the Products list was rewritten. In that case the stored package.hdr is the
        // re-serialized header instead of the archive's own bytes.
        boolean packageHeaderProductsFixed = fixPackageHeaderProducts(packageHeader);
        // Created before the loop because every stored entry body, package.hdr included, is
        // written into it. Its name is added to tempTablesList for the drop after completion.
        String tempEntryBodiesTableName = createTempEntryBodiesTable(dbOperations, tempTablesList);
        String riwsClassPath = getRiwsClassPath(packageHeader);
        String riwsArchiveDigest = null;
        FZipOutputStream riwsJarOutputStream = null;
        File riwsJar = null;
        IniFile hotfixIni = null;
        String msiTemplateDigest = null;
        boolean mibsIncluded = false;
        List<ByteArray> mibContents = new ArrayList<>();
        // Set only by the MSI template and by entries other than package.hdr, package.ini,
        // hotfix.ini and settings.zip. Together with riwsJar it decides whether the package is
        // stored at all.
        boolean packageContainsFiles = false;

        ZipEntry entry = verifier.getNextEntry();
        // One row per stored entry, in package_entries column order. The package id slot holds -1
        // until insertPackage has produced the real id.
        List<Object[]> entryArgs = new ArrayList<>();
        try {
            for (; entry != null; entry = verifier.getNextEntry()) {
                // Validation and storage use the normalized name, while matching against fixed
                // names and patterns uses its lower-cased form. So Package.HDR is handled like
                // package.hdr, but its row keeps the original spelling.
                String normalizedEntryName = InstallationPackageUtils.normalizeEntryName(entry.getName());
                String lowerCaseEntryName = StringUtils.toLowerCase(normalizedEntryName);
                packageValidator.checkPackageEntry(normalizedEntryName);
                InputStream bodyStream = verifier.getCurrentEntryInputStream();
                // Skipped entries never get a package_entries row. Of them, only .mib.ser files
                // are kept, in memory, for updateMibs.
                if (skipStoringInDb(entry)) {
                    if (MIB_FILES_PATTERN.matcher(lowerCaseEntryName).matches()) {
                        mibsIncluded = true;
                        mibContents.add(new ByteArray(bodyStream));
                    }
                    continue;
                }
                // Entries under the RIWS class path bypass package_entries entirely and end up
                // only in the package_riws_archives blob.
                if (bodyStream != null && riwsClassPath != null && lowerCaseEntryName.startsWith(riwsClassPath)) {
                    // A class path ending in .pack.gz names one pre-packed archive, which is
                    // stored as is with its SHA-1 digest. Any other class path acts as a directory
                    // prefix whose entries are collected into a jar.
                    if (riwsClassPath.endsWith(".pack.gz") && lowerCaseEntryName.equals(riwsClassPath)) {
                        tempRiwsArchiveTableName = createTempBlobTable("package_riws_archives", tempTablesList);
                        riwsArchiveDigest = insertPackedRiws(bodyStream, tempRiwsArchiveTableName);
                    } else {
                        // The temporary blob table and the jar file are created on the first RIWS
                        // entry. Afterwards, riwsJar != null means at least one entry was
                        // collected.
                        if (riwsJar == null) {
                            tempRiwsArchiveTableName = createTempBlobTable("package_riws_archives", tempTablesList);
                            riwsJar = File.createTempFile("riws", ".jar", temporaryFilesDirectory);
                            riwsJarOutputStream = new FZipOutputStream(new BufferedOutputStream(
                                    new FileOutputStream(riwsJar)));
                        }
                        putRiwIntoJar(riwsJarOutputStream, normalizedEntryName, riwsClassPath, bodyStream);
                    }
                } else {
                    EntryInfo entryInfo = null;
                    switch (lowerCaseEntryName) {
                        case "package.hdr":
                            ByteArray packageHeaderContent = new ByteArray(bodyStream);
                            // With a rewritten Products list, the header stored here is the
                            // re-serialized IniFile. That is also the header getPackages later
                            // parses.
                            if (packageHeaderProductsFixed) {
                                packageHeaderContent = new ByteArray(8192);
                                packageHeader.writeTo(packageHeaderContent);
                            }
                            entryInfo = insertEntryBody(dbOperations, tempEntryBodiesTableName,
                                    packageHeaderContent.getInputStream());
                            break;
                        case "package.ini":
                            entryInfo = insertEntryBody(dbOperations, tempEntryBodiesTableName, bodyStream);
                            break;
                        case "hotfix.ini":
                            // Buffered because the body is used twice: parsed for
                            // validateHotfixIni after the loop, and stored as an entry.
                            ByteArray hotfixIniContent = new ByteArray(bodyStream);
                            hotfixIni = new IniFile(hotfixIniContent.getInputStream());
                            entryInfo = insertEntryBody(dbOperations, tempEntryBodiesTableName,
                                    hotfixIniContent.getInputStream());
                            break;
                        // The MSI template becomes a blob, not an entry. entryInfo stays null, so
                        // no package_entries row is added, and its digest is the verifier's digest
                        // of this entry.
                        case "fsa/msi/template.msi":
                            tempMsiTemplateTableName = createTempBlobTable("package_msi_templates",
                                    tempTablesList);
                            msiTemplateDigest = insertBlob(tempMsiTemplateTableName, bodyStream, verifier);
                            packageContainsFiles = true;
                            break;
                        default:
                            // A settings.zip in any folder is matched by file name. Its body is
                            // buffered so the Cosmos schema can be updated from it before the same
                            // bytes are stored.
                            if (InstallationPackageUtils.entryFileName(lowerCaseEntryName).equals("settings.zip")) {
                                ByteArray settingsZip = new ByteArray(bodyStream);
                                cosmosSchemaService.updateSchemaFromSettingsZip(settingsZip.getInputStream());
                                entryInfo = insertEntryBody(dbOperations, tempEntryBodiesTableName,
                                        settingsZip.getInputStream());

                            } else {
                                entryInfo = insertEntryBody(dbOperations, tempEntryBodiesTableName, bodyStream);
                                packageContainsFiles = true;
                            }
                            break;
                        }
                    // Slot values: sequence id, package id placeholder, name, CRC-32, verifier
                    // digest, byte length. They must stay in this order for the batch INSERT
                    // below.
                    if (entryInfo != null) {
                        entryArgs.add(new Object[]{
                                entryInfo.getId(), -1, normalizedEntryName, entryInfo.getCrc32(),
                                verifier.getCurrentEntryDigest(), entryInfo.getLength()});
                    }
                }
            }
        } finally {
            // Closing completes the jar file so packRiws can open it as a JarFile. Doing it in
            // finally also releases the file when an entry fails.
            if (riwsJarOutputStream != null) {
                riwsJarOutputStream.close();
            }
        }
        // A collected jar is Pack200-compressed and stored, which yields the digest. Without a
        // jar, a class path that matched neither a pre-packed archive nor any directory entry
        // leaves riwsArchiveDigest null and aborts the import.
        if (riwsJar != null) {
            riwsArchiveDigest = packRiws(riwsJar, tempRiwsArchiveTableName);
        } else {
            if (riwsClassPath != null && riwsArchiveDigest == null) {
                throw new InstallationPackageImportFailureException(
                        "'ClassPath' entry in section(s) 'InstallationWizard' and 'UninstallationWizard' does not point to wizard entities");
            }
        }

        // Reached when no regular file or MSI template was stored and no RIWS jar was built, e.g.
        // an archive holding only package.hdr and .mib.ser files. Its MIB files are still applied.
        // Passing null as class path means only included MIB files can make an unsigned package
        // fail here.
        if (!packageContainsFiles && riwsJar == null) {
            // a package without any files: only its signature is checked
            checkSignature(verifier, mibsIncluded, null);
            updateMibs(mibContents);
            // and it is not stored
            return -1L;
        }

        // Validation runs only now because the mandatory-entry check needs every name seen in the
        // loop.
        packageValidator.validateMandatoryEntries();
        packageValidator.validatePackageHeader(packageHeader);
        packageValidator.validateHotfixIni(hotfixIni);
        // The signature is checked after all entries are read and before updateMibs, so MIB files
        // from a rejected unsigned package are never applied.
        boolean packageSigned = checkSignature(verifier, mibsIncluded, riwsClassPath);
        updateMibs(mibContents);
        // Blobs are deduplicated by digest. An MSI template or RIWS archive already stored with
        // the same digest is reused instead of copied again.
        Long riwsArchiveId = copyBlobIfNeeded(
                tempRiwsArchiveTableName, riwsArchiveDigest, "package_riws_archives");
        Long msiTemplateId = copyBlobIfNeeded(
                tempMsiTemplateTableName, msiTemplateDigest, "package_msi_templates");
        // The insert yields the package id, which is then written in place into slot 1 of every
        // collected entry row before the batch insert.
        Long packageId = insertPackage(
                packageFileName, packageHeader, msiTemplateId, riwsArchiveId, tempEntryBodiesTableName, packageSigned);
        entryArgs.forEach(args -> args[1] = packageId);
        dbOperations.batchUpdate(
                "INSERT INTO package_entries (id, package_id, name, crc32, body_digest, body_length)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", entryArgs);
        // All entry bodies are moved from the temporary table in one INSERT ... SELECT. The
        // non-MySQL branch uses that database's DIRECT SORTED form of the statement.
        if (dbType == DbType.MYSQL) {
            dbOperations.update(
                    "INSERT INTO package_entry_bodies (package_entry_id, part_index, body_part)"
                            + " SELECT package_entry_id, part_index, body_part"
                            + " FROM " + tempEntryBodiesTableName);
        } else {
            dbOperations.update(
                    "INSERT INTO package_entry_bodies (package_entry_id, part_index, body_part)"
                            + " DIRECT SORTED SELECT package_entry_id, part_index, body_part"
                            + " FROM " + tempEntryBodiesTableName);
        }

        return packageId;
    }

    /**
     * Creates the per-import table for entry body parts, keyed by entry id and part index. The
     * MySQL variant declares a primary key on those two columns; the other dialect uses a
     * transactional local temporary table without a key.
     */
    private String createTempEntryBodiesTable(DbOperations dbOperations, List<String> tempTablesList) {
        String tempTableName = generateTempTableName("package_entry_bodies");
        if (dbType == DbType.MYSQL) {
            dbOperations.update(
                    "CREATE TEMPORARY TABLE " + tempTableName + " (" +
                            "  package_entry_id BIGINT NOT NULL," +
                            "  part_index INT NOT NULL," +
                            "  body_part VARBINARY(65520) NOT NULL," +
                            "  PRIMARY KEY (package_entry_id, part_index)" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci");
        } else {
            dbOperations.update(
                    "CREATE LOCAL TEMPORARY TABLE " + tempTableName + " (" +
                            "  package_entry_id BIGINT NOT NULL," +
                            "  part_index INT NOT NULL," +
                            "  body_part VARBINARY NOT NULL" +
                            ") TRANSACTIONAL");
        }
        tempTablesList.add(tempTableName);
        return tempTableName;
    }

    /**
     * Works on the lower-cased raw entry name, so directories, signature files and the skipped
     * extension folders are dropped regardless of case.
     */
    private boolean skipStoringInDb(ZipEntry entry) {
        String name = StringUtils.toLowerCase(entry.getName());
        return entry.isDirectory() ||
                SKIPPED_FILES.contains(name) ||
                SKIPPED_FILES_PATTERN.matcher(name).matches();
    }

    /**
     * Reports whether General/Products was rewritten. Example: FSMA,FSAV becomes FSAV and returns
     * true. FSMA alone, or a blank value, returns false and leaves the header untouched. A list of
     * several products without FSMA is still re-composed and returns true.
     */
    private boolean fixPackageHeaderProducts(IniFile packageHeader) {
        String productCodeName = packageHeader.getString("General", "Products");
        if (StringUtils.isBlank(productCodeName)) {
            return false;
        }
        List<String> products = StringUtils.parseCommaSeparatedValuesAsList(productCodeName);
        // FSMA is removed from header product lists that name more than one product
        if (products.size() <= 1) {
            return false;
        }
        products = removeFsmaFromProductsList(products);
        packageHeader.setString("General", "Products", StringUtils.composeCommaSeparatedString(products));
        return true;
    }

    /**
     * Compares case-insensitively, so fsma is removed as well. A null list yields an empty result.
     */
    private List<String> removeFsmaFromProductsList(List<String> products) {
        List<String> result = new ArrayList<>();
        if (products == null) {
            return result;
        }
        for (String product : products) {
            if ("FSMA".equalsIgnoreCase(product)) {
                continue;
            }
            result.add(product);
        }
        return result;
    }

    /**
     * Wraps the entry stream so that the single pass made by
     * InstallationPackageUtils.insertEntryBody also updates the CRC-32 and the byte count. Both
     * are read only after that insert has consumed the stream. The id comes from the
     * PACKAGE_ENTRY_ID sequence and later becomes package_entries.id. The name stays null because
     * entryArgs carries it.
     */
    private EntryInfo insertEntryBody(
            DbOperations dbOperations, String tempEntriesTableName, InputStream entryInputStream) {
        CRC32 crc32 = new CRC32();
        CountingInputStream bodyStream = new CountingInputStream(
                new CheckedInputStream(new CloseSuppressingInputStream(entryInputStream), crc32));
        long entryId = sequenceRepository.next(SequenceRepository.Sequence.PACKAGE_ENTRY_ID);
        InstallationPackageUtils.insertEntryBody(dbOperations, tempEntriesTableName, entryId, bodyStream);
        return new EntryInfo(entryId, null, crc32.getValue(), bodyStream.getReadBytesCount());
    }

    /**
     * Holds the body row of one MSI template or RIWS archive until copyBlobIfNeeded decides
     * whether to copy it. The table is registered for dropping after completion.
     */
    private String createTempBlobTable(String baseName, List<String> tempTablesList) {
        String tempTableName = generateTempTableName(baseName);
        if (dbType == DbType.MYSQL) {
            dbOperations.update(
                    "CREATE TEMPORARY TABLE " + tempTableName + " (" +
                            "  body LONGBLOB NOT NULL" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci");
        } else {
            dbOperations.update(
                    "CREATE LOCAL TEMPORARY TABLE " + tempTableName + " (" +
                            "  body BLOB NOT NULL" +
                            ") TRANSACTIONAL");
        }
        tempTablesList.add(tempTableName);
        return tempTableName;
    }

    /**
     * A random UUID keeps concurrent imports from sharing table names. Its dashes become
     * underscores so the result is a plain SQL identifier, e.g. temp_package_msi_templates_
     * followed by the UUID.
     */
    private String generateTempTableName(String baseName) {
        return "temp_" + baseName + '_' + UUID.randomUUID().toString().replace('-', '_');
    }

    /**
     * Streams the body into the temporary blob table. The returned digest is the one the verifier
     * tracks for the current entry, not one computed here.
     */
    private String insertBlob(String tempTableName, InputStream inputStream, JarVerifier verifier) {
        InputStream bodyStream = new CloseSuppressingInputStream(inputStream);
        dbOperations.update(
                "INSERT INTO " + tempTableName + " (body) VALUES (?)", bodyStream);
        return verifier.getCurrentEntryDigest();
    }

    /**
     * Replays the buffered .mib.ser bodies in archive order. The first MibUpdateException stops
     * the loop and fails the whole import.
     */
    private void updateMibs(List<ByteArray> mibContents) throws IOException, InstallationPackageImportFailureException {
        for (ByteArray mibContent : mibContents) {
            updateMib(mibContent.getInputStream());
        }
    }

    private void updateMib(InputStream mibContentStream) throws IOException, InstallationPackageImportFailureException {
        try {
            mibService.updateMib(mibContentStream);
        } catch (MibUpdateException e) {
            throw new InstallationPackageImportFailureException(e);
        }
    }

    /**
     * Returns whether the verifier found a valid signature, which is stored in packages.signed. An
     * unsigned package is rejected only while unsigned RIWS/MIB packages are not allowed and it
     * includes MIB files or a RIWS class path. Verification errors become import failures.
     */
    private boolean checkSignature(
            JarVerifier verifier,
            boolean mibsIncluded,
            String classPath)
            throws IOException, InstallationPackageImportFailureException {
        try {
            boolean packageSigned = verifier.verifySignature();
            if (!packageSigned && !unsignedWithRiwsAndMibsAllowed && (mibsIncluded || classPath != null)) {
                throw new InstallationPackageImportFailureException(
                        ResourceUtils.getResourceString("unsignedPackageContainsRIWs"));
            }
            return packageSigned;
        } catch (JarVerificationException e) {
            throw new InstallationPackageImportFailureException(e);
        }
    }

    /**
     * Pack200-compresses the collected jar into a gzip file and streams it into the temporary blob
     * table through a SHA-1 DigestInputStream. It returns the Base64 digest of exactly the bytes
     * stored. The pack file is deleted in finally, or scheduled for deletion at JVM exit if the
     * delete fails.
     */
    private String packRiws(File riwsJar, String tempRiwsArchiveTableName) throws IOException {
        MessageDigest digest = SecurityUtils.getStandardMessageDigest(DigestAlgorithm.SHA1);
        File packFile = File.createTempFile("riws", ".pack.gz", temporaryFilesDirectory);
        pack200Riws(riwsJar, packFile);
        try (InputStream bodyStream = new DigestInputStream(
                new BufferedInputStream(new FileInputStream(packFile)), digest)) {
            dbOperations.update(
                    "INSERT INTO " + tempRiwsArchiveTableName + " (body) VALUES (?)", bodyStream);
            bodyStream.close();
            return Base64.getEncoder().encodeToString(digest.digest());
        } finally {
            if (!packFile.delete()) {
                packFile.deleteOnExit();
            }
        }
    }

    /**
     * The jar file is deleted after packing whether or not packing succeeds, so nothing may use
     * riwsJar after this call.
     */
    private void pack200Riws(File jarFile, File packFile) throws IOException {
        Pack200.Packer packer = Pack200.newPacker();
        try (JarFile jar = new JarFile(jarFile);
                OutputStream out = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(packFile)))) {
            packer.pack(jar, out);
        } finally {
            if (!jarFile.delete()) {
                jarFile.deleteOnExit();
            }
        }
    }

    /**
     * Copies one RIWS entry into the temporary jar with the first classPath.length() characters
     * cut off. For example, with class path fsa/riws/ the entry fsa/riws/com/a/B.class becomes
     * com/a/B.class. STORED entries need size and CRC before putNextEntry, so the body is buffered
     * first. The zero timestamp keeps the jar independent of import time.
     */
    private void putRiwIntoJar(
            FZipOutputStream out,
            String entryName,
            String classPath,
            InputStream body) {
        try {
            ByteArray bodyBytes = new ByteArray(body);
            CRC32 crc32 = new CRC32();
            crc32.update(bodyBytes.getBytes(), 0, bodyBytes.getSize());
            String newEntryName = entryName.substring(classPath.length());
            ZipEntry jarEntry = new ZipEntry(newEntryName);
            jarEntry.setTime(0);
            jarEntry.setMethod(ZipEntry.STORED);
            jarEntry.setSize(bodyBytes.getSize());
            jarEntry.setCrc(crc32.getValue());
            out.putNextEntry(jarEntry);
            out.write(bodyBytes.getBytes(), 0, bodyBytes.getSize());
        } catch (IOException e) {
            throw new LobRetrievalFailureException("Cannot copy riws entry " + entryName, e);
        }
    }

    /**
     * Stores a pre-packed archive unchanged. The SHA-1 covers the bytes the insert reads, so the
     * digest is taken only after update has returned.
     */
    private String insertPackedRiws(InputStream body, String tempRiwsArchiveTableName) {
        MessageDigest digest = SecurityUtils.getStandardMessageDigest(DigestAlgorithm.SHA1);
        InputStream bodyStream = new DigestInputStream(body, digest);
        dbOperations.update(
                "INSERT INTO " + tempRiwsArchiveTableName + " (body) VALUES (?)", bodyStream);
        return Base64.getEncoder().encodeToString(digest.digest());
    }

    /**
     * InstallationWizard takes precedence. The ClassPath of UninstallationWizard is used only when
     * the first section has none.
     */
    private String getRiwsClassPath(IniFile packageHeader) {
        String classPath = getNormalizedClassPath(packageHeader, "InstallationWizard");
        if (classPath == null) {
            return getNormalizedClassPath(packageHeader, "UninstallationWizard");
        }
        return classPath;
    }

    /**
     * A .pack.gz path is normalized and lower-cased for an exact match against lower-cased entry
     * names. Any other path is treated as a directory prefix. Returns null when the section lacks
     * ClassPath.
     */
    private String getNormalizedClassPath(IniFile packageHeader, String sectionName) {
        String classPath = packageHeader.getString(sectionName, "ClassPath");
        if (classPath == null) {
            return null;
        }
        if (classPath.endsWith(".pack.gz")) {
            return StringUtils.toLowerCase(InstallationPackageUtils.normalizeEntryName(classPath));
        }
        return InstallationPackageUtils.normalizeDirectoryName(classPath);
    }

    /**
     * Returns the id of a stored blob with the same digest, otherwise copies the temporary row and
     * returns the new id, otherwise null. Without an MSI template or RIWS, the digest is null and
     * WHERE digest = NULL matches no row in SQL. The temporary table name is null too, so the
     * package column stays null.
     */
    private Long copyBlobIfNeeded(
            String tempTableName, String digest, String targetTableName) {
        Long existingBlobId = getExistingBlobId(digest, targetTableName);
        if (existingBlobId != null) {
            return existingBlobId;
        }
        if (tempTableName != null) {
            return copyBlob(tempTableName, digest, targetTableName);
        }
        return null;
    }

    /**
     * At most one blob per digest is expected. A second match fails the assertion instead of
     * picking one at random.
     */
    private Long getExistingBlobId(String digest, String tableName) {
        List<Long> values = dbOperations.query(
                "SELECT id FROM " + tableName + " WHERE digest = ?",
                new SingleColumnRowMapper<Long>(), digest);
        AssertUtils.assertTrue(values.size() <= 1);
        if (values.size() == 1) {
            return values.get(0);
        }
        return null;
    }

    /**
     * Copies the single temporary body row together with its digest. The returned key becomes the
     * package's msi_template_id or riws_archive_id.
     */
    private Long copyBlob(String tempTableName, String digest, String targetTableName) {
        if (dbType == DbType.MYSQL) {
            return dbOperations.insert(
                    "INSERT INTO " + targetTableName + " (body, digest)"
                            + " SELECT body, ? FROM " + tempTableName, digest);
        } else {
            return dbOperations.insert(
                    "INSERT INTO " + targetTableName + " (body, digest)"
                            + " DIRECT SORTED SELECT body, ? FROM " + tempTableName, digest);
        }
    }

    /**
     * packageSize sums the stored entry part lengths, so MSI template and RIWS blobs are not
     * counted. The row is first inserted under a random UUID name. Older packages with the same
     * file name are then deleted with their usages, and only then is the new row renamed. Because
     * of the UUID name, the lookup by file name cannot match and delete the new row.
     */
    private Long insertPackage(
            String packageFileName,
            IniFile packageHeader,
            Long msiTemplateId,
            Long riwsArchiveId,
            String tempEntriesTableName,
            boolean packageSigned) {
        long packageSize = dbOperations.queryForObject(
                "SELECT SUM(LENGTH(body_part)) FROM " + tempEntriesTableName, Long.class);
        Long packageId = (Long) insertPackage.executeAndReturnKey(FCollections.asMap(
                FCollections.entry("name", UUID.randomUUID().toString()),
                FCollections.entry("product_oid", getProductOid(packageHeader)),
                FCollections.entry("product_name_default", getProductName(packageHeader)),
                FCollections.entry("product_version", getProductVersion(packageHeader)),
                FCollections.entry("package_size", packageSize),
                FCollections.entry("msi_template_id", msiTemplateId),
                FCollections.entry("riws_archive_id", riwsArchiveId),
                FCollections.entry("signed", packageSigned)));
        List<Long> existingPackageIds = dbOperations.query(
                "SELECT id FROM packages WHERE name = ?", new SingleColumnRowMapper<Long>(), packageFileName);
        existingPackageIds.forEach(this::deletePackageWithUsages);
        dbOperations.update(
                "UPDATE packages SET name = ? WHERE id = ?", packageFileName, packageId);
        return packageId;
    }

    /**
     * Runs after transaction completion, so failures are only logged. MySQL needs DROP TEMPORARY
     * TABLE; the other dialect takes a plain DROP TABLE.
     */
    private void dropTableQuietly(DbOperations dbOperations, String tempTableName) {
        if (tempTableName == null) {
            return;
        }
        try {
            if (dbType == DbType.MYSQL) {
                dbOperations.update("DROP TEMPORARY TABLE " + tempTableName);
            } else {
                dbOperations.update("DROP TABLE " + tempTableName);
            }
        } catch (DataAccessException e) {
            logger.error("Cannot drop temporary table " + tempTableName, e);
        }
    }

    /**
     * Builds the package configuration from the spec and writes the matching entries as a zip.
     * finish completes the archive, but this method never closes the caller's stream. A spec
     * without a package id is reported as a missing package.
     */
    @Override
    @Transactional(readOnly = true)
    public void exportPackage(InstallationPackageConfig spec, OutputStream packageOutputStream)
            throws InstallationPackageNotFoundException, IOException, PolicyValidationException {
        Objects.requireNonNull(spec);
        Objects.requireNonNull(packageOutputStream);
        if (spec.getPackageId() == null) {
            throw new InstallationPackageNotFoundException();
        }
        PackageConfig config = configRepository.build(spec);
        FZipOutputStream zipOutput = new FZipOutputStream(packageOutputStream);
        exportEntries(config, zipOutput);
        zipOutput.finish();
    }

    /**
     * Reads the package id and the JSON included/excluded file lists from package_configs. A
     * missing row surfaces as IncorrectResultSizeDataAccessException and is reported as
     * NotFoundException for this config id.
     */
    @Transactional(readOnly = true)
    public void exportPackage(long configId, OutputStream packageOutputStream) throws NotFoundException, IOException {
        try {
            Map<String, Object> configProperties = dbOperations.queryForMap(
                    "SELECT package_id, included_files, excluded_files FROM package_configs WHERE id = ?", configId);
            PackageConfig config = PackageConfig.Builder
                    .installationPackageConfig()
                    .id(configId)
                    .packageId((Long) configProperties.get("package_id"))
                    .includedFiles(getListProperty(configProperties, "included_files"))
                    .excludedFiles(getListProperty(configProperties, "excluded_files"))
                    .build();
            FZipOutputStream zipOutput = new FZipOutputStream(packageOutputStream);
            exportEntries(config, zipOutput);
            zipOutput.finish();
        } catch (IncorrectResultSizeDataAccessException e) {
            throw new NotFoundException(PackageConfig.class, configId);
        }
    }

    /**
     * Parses a JSON array column such as ["a","b"] into a list of strings. Parse and mapping
     * errors are rethrown unchecked.
     */
    private List<String> getListProperty(Map<String, Object> configProperties, String key) {
        try {
            return JsonUtils.fromJsonToListOfStrings(configProperties.get(key).toString());
        } catch (JsonParseException | JsonMappingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Selects the package's entries filtered by the configuration's include and exclude lists,
     * then swaps in overridden bodies. Overridden entries absent from the database are added, and
     * each entry is written as a STORED zip entry. The query parameters are the package id, the
     * default config id and this config's id.
     */
    private void exportEntries(PackageConfig config, FZipOutputStream zipOutput) {
        String sql = EntrySelectionQueryBuilder
                .selectEntries()
                .withColumns(
                        "id",
                        "name",
                        "crc32",
                        "body_length")
                .including(config.getIncludedFiles())
                .excluding(config.getExcludedFiles());
        // we need a map because duplicate entries could occur
        Map<String, EntryInfo> entryNameToInfo = new HashMap<>();
        // Starts with every overridden name. Names found in the database are removed, so only
        // overrides without a stored entry remain for the second pass.
        Set<String> addedEntries = new LinkedHashSet<>(config.getOverriddenEntries().keySet());

        dbOperations.query(
                sql,
                new RowCallbackHandler() {
                    private String previousEntryName = null;

                    @Override
                    public void processRow(@NotNull ResultSet rs) throws SQLException {
                        // Only a row whose name equals, ignoring case, the name of the row just
                        // before is dropped. Identical names that are not adjacent both reach the
                        // map, where the later row replaces the earlier one.
                        String entryName = rs.getString(2);
                        // of consecutive rows with the same name, the first one wins
                        if (entryName.equalsIgnoreCase(previousEntryName)) {
                            return;
                        }
                        previousEntryName = entryName;

                        // if this entry is overridden, don't add or modify it from db
                        byte[] body = config.getOverriddenEntryBody(entryName);
                        if (body != null) {
                            entryNameToInfo.put(entryName, new EntryInfo(entryName, body));
                            addedEntries.remove(entryName);
                        } else {
                            long entryId = rs.getLong(1);
                            long crc32 = rs.getLong(3);
                            long length = rs.getLong(4);
                            entryNameToInfo.put(entryName, new EntryInfo(entryId, entryName, crc32, length));
                        }
                    }
                },
                config.getPackageId(),
                InstallationPackageUtils.DEFAULT_CONFIG_ID,
                config.getId());

        // now add remaining entries
        // these are the entries that are overridden and not in the db
        for (String entryName : addedEntries) {
            byte[] body = config.getOverriddenEntryBody(entryName);
            entryNameToInfo.put(entryName, new EntryInfo(entryName, body));
        }

        // entryNameToInfo is a HashMap, so zip entries come out in hash order, not query order.
        // Stored bodies carry positive sequence ids, while inline override bodies carry id -1.
        if (!entryNameToInfo.isEmpty()) {
            entryNameToInfo.forEach((entryName, entryInfo) -> {
                putNexEntryToZipOutput(entryInfo, zipOutput);
                long entryId = entryInfo.getId();
                if (entryId > 0) { // body stored in db
                    exportEntryBody(entryId, entryName, zipOutput);
                } else {
                    try {
                        zipOutput.write(entryInfo.getBody());
                    } catch (IOException e) {
                        throw new LobRetrievalFailureException("Cannot write package entry '" + entryName + "'", e);
                    }
                }
            });
        }
    }

    /**
     * STORED zip entries must carry size and CRC before putNextEntry. Both come from
     * package_entries or from the override bytes, and they must match the bytes written next.
     */
    private void putNexEntryToZipOutput(EntryInfo entryInfo, FZipOutputStream zipOutput) {
        ZipEntry entry = new ZipEntry(entryInfo.getName());
        entry.setTime(0);
        entry.setMethod(ZipEntry.STORED);
        try {
            entry.setSize(entryInfo.getLength());
            entry.setCrc(entryInfo.getCrc32());
            zipOutput.putNextEntry(entry);
        } catch (IOException e) {
            throw new LobRetrievalFailureException("Cannot create package entry '" + entry.getName() + "'", e);
        }
    }

    /**
     * Resolves the template id, where a missing package and a null msi_template_id raise different
     * exceptions, then streams the blob into the caller's stream.
     */
    @Override
    @Transactional(readOnly = true)
    public void getMsiTemplate(long packageId, OutputStream msiTemplateStream)
            throws InstallationPackageNotFoundException,
            MsiTemplateNotFoundException {
        Objects.requireNonNull(msiTemplateStream);
        Long templateId = getTemplateId(packageId);
        copyBlobToOutput(templateId, "package_msi_templates", msiTemplateStream);
    }

    /**
     * Streams the single body column into the given stream. An id without a row writes nothing.
     * The table name is used only to pick the label in the error message.
     */
    private void copyBlobToOutput(Long objectId, String tableName, OutputStream objectStream) {
        dbOperations.query(
                "SELECT body FROM " + tableName + " WHERE id = ?",
                (RowCallbackHandler) rs -> {
                    try (InputStream bodyStream = rs.getBinaryStream("body")) {
                        IOUtils.copyStream(bodyStream, objectStream, 16384);
                    } catch (IOException e) {
                        String objectName = tableName.equals("package_riws_archives") ?
                                "riws archive" : "msi template";
                        throw new LobRetrievalFailureException(
                                "Cannot retrieve body of " + objectName + " with id = '" + objectId + "'", e);
                    }
                }, objectId);
    }

    /**
     * queryForObject throws EmptyResultDataAccessException when no package row exists, which is
     * mapped to package-not-found. A row whose msi_template_id is null means the package has no
     * template.
     */
    private Long getTemplateId(long packageId)
            throws InstallationPackageNotFoundException, MsiTemplateNotFoundException {
        try {
            Long templateId = dbOperations.queryForObject(
                    "SELECT msi_template_id FROM packages WHERE id = ?",
                    Long.class,
                    packageId);
            if (templateId == null) {
                throw new MsiTemplateNotFoundException();
            }
            return templateId;
        } catch (EmptyResultDataAccessException e) {
            throw new InstallationPackageNotFoundException();
        }
    }

    /**
     * Same flow as getMsiTemplate, but for the package's RIWS archive blob.
     */
    @Override
    @Transactional(readOnly = true)
    public void getRiws(long packageId, OutputStream riwsStream)
            throws InstallationPackageNotFoundException, RiwsNotFoundException {
        Objects.requireNonNull(riwsStream);
        Long riwsArchiveId = getRiwsArchiveId(packageId);
        copyBlobToOutput(riwsArchiveId, "package_riws_archives", riwsStream);
    }

    /**
     * A missing package row becomes InstallationPackageNotFoundException. A null riws_archive_id
     * means the package was imported without a RIWS class path.
     */
    private Long getRiwsArchiveId(long packageId)
            throws InstallationPackageNotFoundException, RiwsNotFoundException {
        try {
            Long riwsArchiveId = dbOperations.queryForObject(
                    "SELECT riws_archive_id FROM packages WHERE id = ?",
                    Long.class,
                    packageId);
            if (riwsArchiveId == null) {
                throw new RiwsNotFoundException();
            }
            return riwsArchiveId;
        } catch (EmptyResultDataAccessException e) {
            throw new InstallationPackageNotFoundException();
        }
    }

    /**
     * Package existence is checked first, so an unknown package raises
     * InstallationPackageNotFoundException rather than PackageEntryNotFoundException. Only the
     * default configuration's entry with exactly this name is looked up.
     */
    @Override
    @Transactional(readOnly = true)
    public void getPackageEntry(long packageId,
            String entryName,
            OutputStream entryBodyStream)
            throws InstallationPackageNotFoundException,
            PackageEntryNotFoundException {
        Objects.requireNonNull(entryBodyStream);
        InstallationPackageUtils.checkPackageExists(dbOperations, packageId);
        try {
            long entryId = dbOperations.queryForObject(
                    "SELECT id FROM package_entries WHERE package_id = ? AND config_id = ? AND name = ?",
                    Long.class,
                    packageId,
                    InstallationPackageUtils.DEFAULT_CONFIG_ID,
                    entryName);
            exportEntryBody(entryId, entryName, entryBodyStream);
        } catch (EmptyResultDataAccessException e) {
            throw new PackageEntryNotFoundException();
        }
    }

    /**
     * Trace for three parts 0, 1, 2. The first round queries 0..1, ends with currentIndex 1, equal
     * to maxIndex, so it continues at 2. The second round queries 2..3, writes part 2, and 2 is
     * not 3, so it stops. With exactly two parts the second round finds nothing and stops; with
     * none, nothing is written. Part indexes must run without gaps from 0.
     */
    private void exportEntryBody(long entryId, String entryName, OutputStream out) {
        AtomicInteger currentIndex = new AtomicInteger();
        int maxIndex;
        // body parts are read two indexes at a time until a batch ends before its upper bound
        do {
            maxIndex = currentIndex.get() + 1;
            dbOperations.query(
                    "SELECT body_part, part_index FROM package_entry_bodies" +
                            " WHERE package_entry_id = ? AND part_index BETWEEN ? AND ?" +
                            " ORDER BY package_entry_id, part_index",
                    (RowCallbackHandler) rs -> {
                        try {
                            int partIndex = rs.getInt("part_index");
                            currentIndex.set(partIndex);
                            out.write(rs.getBytes("body_part"));
                        } catch (IOException e) {
                            throw new LobRetrievalFailureException(
                                    "Cannot write package entry '" + entryName + "'", e);
                        }
                    }, entryId, currentIndex.get(), maxIndex);
        } while (currentIndex.getAndIncrement() == maxIndex);
    }

    /**
     * Runs as the system user. It reads the stored settings entry into memory, generates the
     * schema for the given domain and product, and writes the settings zip updated with that
     * schema.
     */
    @Override
    @Transactional(readOnly = true)
    public void getUpdatedSettingsZip(
            long packageId,
            String entryName,
            Long includedPolicyDomainId,
            OutputStream updatedContent,
            Integer productId)
            throws InstallationPackageNotFoundException,
            PackageEntryNotFoundException {
        AuthUtils.runAsSystemUser(() -> {
            ByteArrayOutputStream settingsZip = new ByteArrayOutputStream();
            getPackageEntry(packageId, entryName, settingsZip);
            byte[] schema = getCosmosSchema(includedPolicyDomainId, productId);
            try {
                updatedContent.write(cosmosSchemaService.updateSettingsZip(settingsZip.toByteArray(), schema));
            } catch (IOException e) {
                throw new LobRetrievalFailureException("Cannot write settings.zip", e);
            }
        });
    }

    /**
     * Builds a host, adding the domain id when given and the product id as a status info value. It
     * then exports that host's policy and generates the schema from it. block waits on the calling
     * thread for the reactive result.
     */
    public byte[] getCosmosSchema(
            Long includedPolicyDomainId, Integer productId) {
        return AuthUtils.getAsSystemUser(() -> {
            Host.Builder builder = Host.host();
            if (includedPolicyDomainId != null) {
                builder.id(includedPolicyDomainId);
            }
            Host host = builder.build();
            if (productId != null) {
                host.setStatusInfo(
                        "windows.secl.subscriptions.product_id",
                        productId.toString());
            }
            PolicyExport policyExport = policies.exportPolicy(host, "1");
            return cosmosSchemaGenerator.generateSchema(policyExport)
                    .map(DataBufferUtils::dataBufferToBytes)
                    .block();
        });
    }

    /**
     * Maps each product OID to the highest version among stored packages. Rows (A, 1.0) then (A,
     * 2.0) give A→2.0; in reverse order the 1.0 row is skipped. A one-client version is put for
     * every OID of its cluster, so a later, older row for another OID of that cluster does not
     * lower it.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<String, FscVersion> getPackagesOidToVersionMap() {
        Map<String, FscVersion> oidToVersionMap = new HashMap<>();
        dbOperations.query("SELECT product_oid, product_version FROM packages", (RowCallbackHandler) resultSet -> {
            String product_oid = resultSet.getString("product_oid");
            FscVersion currentVersion = oidToVersionMap.get(product_oid);
            FscVersion receivedVersion = FscVersion.parseFscVersion(resultSet.getString("product_version"));
            if (currentVersion == null || currentVersion.compareTo(receivedVersion) < 0) {
                getAllPackageOids(product_oid, receivedVersion.toString())
                        .forEach(oid -> oidToVersionMap.put(oid, receivedVersion));
            }
        });
        return oidToVersionMap;
    }

    /**
     * An OID that Product does not know, or a version that is not one-client, maps only to itself.
     */
    private List<String> getAllPackageOids(String baseOid, String version) {
        Product product = Product.getProductByOid(baseOid);
        // a one-client product version stands for every product of its cluster
        if (product != null && new ProductVersion(product, version).isOneClient()) {
            return product.getCluster().stream().map(Product::getProductOid).collect(Collectors.toList());
        } else {
            return Collections.singletonList(baseOid);
        }
    }

    /**
     * Uses two queries. The first concatenates the body parts of every default-config package.hdr
     * and hotfix.ini per package. The second lists only packages that have a default-config
     * package.hdr entry and builds each summary from the collected header. Packages without
     * hotfix.ini get a null hotfix description.
     */
    @Override
    @Transactional(readOnly = true)
    public List<InstallationPackage> getPackages() {
        // hotfix.ini bodies by package id
        Map<Long, ByteArray> hotfixInis = new HashMap<>();
        // package.hdr bodies by package id
        Map<Long, ByteArray> packageHeaders = new HashMap<>();

        dbOperations.query(
                "SELECT p.id, body_part, e.name" +
                        " FROM packages AS p" +
                        " JOIN package_entries AS e ON p.id = e.package_id" +
                        " AND (e.name = ? OR e.name = ?) AND e.config_id = ?" +
                        " JOIN package_entry_bodies b ON e.id = b.package_entry_id" +
                        " ORDER BY package_entry_id, part_index",
                new RowCallbackHandler() {
                    private Long currentPackageId;

                    @Override
                    public void processRow(@NotNull ResultSet rs) throws SQLException {
                        long packageId = rs.getLong("id");
                        if (currentPackageId == null || currentPackageId != packageId) {
                            currentPackageId = packageId;
                        }

                        // Rows arrive ordered by entry id and part index, so appending each part
                        // rebuilds every body in the right order.
                        if (rs.getString("name").equals("hotfix.ini")) {
                            hotfixInis.computeIfAbsent(currentPackageId, id -> new ByteArray())
                                    .addBytes(rs.getBytes("body_part"));
                        } else {
                            packageHeaders.computeIfAbsent(currentPackageId, id -> new ByteArray())
                                    .addBytes(rs.getBytes("body_part"));
                        }
                    }
                },
                "hotfix.ini", "package.hdr", InstallationPackageUtils.DEFAULT_CONFIG_ID);

        return dbOperations.query(
                "SELECT packages.id, packages.name, signed, product_oid, product_name_default, product_version, package_size"
                        + " FROM packages JOIN package_entries AS package_headers ON packages.id = package_headers.package_id"
                        + " AND package_headers.name = ? AND package_headers.config_id = ? ",
                (rs, rowNum) -> {
                    long packageId = rs.getLong("id");
                    String packageName = rs.getString("name");
                    boolean signed = rs.getBoolean("signed");
                    String productOid = rs.getString("product_oid");
                    String productNameDefault = rs.getString("product_name_default");
                    FscVersion productVersion = FscVersion.parseFscVersion(rs.getString("product_version"));
                    long packageSize = rs.getLong("package_size");

                    // Header fields come from the stored package.hdr. After import, that header
                    // may be the rewritten one with FSMA removed from Products.
                    IniFile packageHeader = readPackageHeader(packageHeaders.get(packageId).getInputStream());
                    String productCodeName = packageHeader.getString("General", "Products");
                    FscVersion minPmcVersion = FscVersion.parseFscVersion(
                            packageHeader.getString("General", "FSAMinVersion"));
                    String installationWizardClassName = packageHeader.getString("InstallationWizard",
                            "ClassName");
                    String uninstallationWizardClassName = packageHeader.getString("UninstallationWizard",
                            "ClassName");
                    ByteArray hotfixIni = hotfixInis.get(packageId);
                    HotfixDescription hotfixDescription = readHotfixDescription(hotfixIni);
                    String anonymousPolicyFile = packageHeader.getString(
                            REMOTE_MANAGEMENT_SECTION, ANONYMOUS_POLICY_FILE_PROPERTY);
                    // Support is signalled by any non-blank AnonymousPolicyFile value in the
                    // remote-management section.
                    boolean anonymousPolicyFileSupported = !StringUtils.isBlank(anonymousPolicyFile);
                    String prepareMsiCommand = packageHeader.getString(
                            REMOTE_MANAGEMENT_SECTION, PREPARE_MSI_COMMAND_PROPERTY);
                    String msiPath = packageHeader.getString(REMOTE_MANAGEMENT_SECTION, MSI_PATH_PROPERTY);
                    return InstallationPackage.Builder
                            .installationPackage()
                            .id(packageId)
                            .name(packageName)
                            .packageSize(packageSize)
                            .packageName(packageHeader.getString("General", "PacketName"))
                            .packageId(packageHeader.getString("General", "ID"))
                            .signed(signed)
                            .productCode(productCodeName)
                            .productOid(productOid)
                            .productNameDefault(productNameDefault)
                            .productVersion(productVersion)
                            .uninstallArgs(getProductUninstallArgs(packageHeader))
                            .minPmcVersion(minPmcVersion)
                            .anonymousPolicyFileSupported(anonymousPolicyFileSupported)
                            .prepareMsiCommand(prepareMsiCommand)
                            .msiPath(msiPath)
                            .installationWizardClassName(installationWizardClassName)
                            .uninstallationWizardClassName(uninstallationWizardClassName)
                            .componentsToDeletableFilesMap(getComponentsToDeletableFilesMap(packageHeader))
                            .hotfixDescription(hotfixDescription)
                            .build();
                },
                "package.hdr", InstallationPackageUtils.DEFAULT_CONFIG_ID);
    }

    private IniFile readPackageHeader(InputStream packageHeaderStream) {
        Objects.requireNonNull(packageHeaderStream);
        try {
            return new IniFile(packageHeaderStream);
        } catch (IOException e) {
            throw new LobRetrievalFailureException(
                    "Cannot retrieve body of package entry 'package.hdr'", e);
        }
    }

    /**
     * General/Products names the header section that holds the product fields. This getter and the
     * three that follow read OID, Name, Version and UninstallArgument from that section. With
     * Products=X, the OID is read from section [X].
     */
    private String getProductOid(IniFile packageHeader) {
        String productSectionName = packageHeader.getString("General", "Products");
        return packageHeader.getString(productSectionName, "OID");
    }

    private String getProductName(IniFile packageHeader) {
        String productSectionName = packageHeader.getString("General", "Products");
        return packageHeader.getString(productSectionName, "Name");
    }

    private String getProductVersion(IniFile packageHeader) {
        String productSectionName = packageHeader.getString("General", "Products");
        return packageHeader.getString(productSectionName, "Version");
    }

    private String getProductUninstallArgs(IniFile packageHeader) {
        String productSectionName = packageHeader.getString("General", "Products");
        return packageHeader.getString(productSectionName, "UninstallArgument");
    }

    /**
     * Reads the comma-separated Components list from the product section. For each component, it
     * reads the comma-separated DeletableFiles of the section named after that component. The
     * whole DeletableFiles string is normalized as an entry name before it is split.
     */
    private Map<String, List<String>> getComponentsToDeletableFilesMap(IniFile packageHeader) {
        String productSectionName = packageHeader.getString("General", "Products");
        String componentsStr = StringUtils.normalizeNullToEmpty(
                packageHeader.getString(productSectionName, "Components"));
        Map<String, List<String>> componentsToDeletableFilesMap = new HashMap<>();
        for (String component : StringUtils.parseCommaSeparatedValuesAsList(componentsStr)) {
            String deletableFiles = InstallationPackageUtils.normalizeEntryName(
                    StringUtils.normalizeNullToEmpty(
                            packageHeader.getString(component, "DeletableFiles")));
            componentsToDeletableFilesMap.put(
                    component, StringUtils.parseCommaSeparatedValuesAsList(deletableFiles));
        }
        return componentsToDeletableFilesMap;
    }

    /**
     * Long.valueOf makes the call resolve to the private Long overload instead of recursing into
     * this method.
     */
    @Override
    public void deletePackage(long packageId) throws InstallationPackageIsInUseException {
        deletePackage(Long.valueOf(packageId));
    }

    /**
     * Called when a re-import replaces older packages with the same file name. Referencing policy
     * rows are removed first, so an in-use failure afterwards is rethrown unchecked.
     */
    public void deletePackageWithUsages(long packageId) {
        Long id = packageId;
        deletePackageUsages(id);
        try {
            deletePackage(id);
        } catch (InstallationPackageIsInUseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An integrity violation on the packages delete is reported as in use. Afterwards, every MSI
     * template and RIWS archive referenced by no package is deleted. Because blobs are shared by
     * digest, a blob survives as long as any package still points to it.
     */
    private void deletePackage(Long packageId) throws InstallationPackageIsInUseException {
        try {
            configRepository.removeConfigsForDeletedOperations();
            dbOperations.update("DELETE FROM packages WHERE id = ?", packageId);
        } catch (DataIntegrityViolationException e) {
            throw new InstallationPackageIsInUseException();
        }
        dbOperations.update("DELETE FROM package_msi_templates" +
                " WHERE NOT EXISTS (SELECT 1 FROM packages WHERE packages.msi_template_id = package_msi_templates.id)");
        dbOperations.update("DELETE FROM package_riws_archives" +
                " WHERE NOT EXISTS (SELECT 1 FROM packages WHERE packages.riws_archive_id = package_riws_archives.id)");
    }

    /**
     * Inside the policy counter update, finds the policy table rows tied through installation
     * operations to configs of this package, deletes them and adds the affected hosts to the
     * selection. Host rows add their own domain id. Composite rows add every HOST whose node_path
     * starts with the composite's path.
     */
    private void deletePackageUsages(Long packageId) {
        JdbcBatchUpdater updater = JdbcBatchUpdaters.createSplittingUpdater(
                dbOperations, "DELETE FROM policy_table_rows WHERE id = ?", 1000);

        Set<String> compositePaths = new HashSet<>();
        policies.increasePolicyCounters(
                selection -> {
                    dbOperations.query(
                            "SELECT policy_table_rows.id, domain_id, node_path, node_type = 'HOST' AS is_host"
                                    + " FROM policy_table_rows"
                                    + " JOIN domain_tree ON domain_id = domain_tree.id"
                                    + " WHERE EXISTS (SELECT 1 FROM installation_operations"
                                    + " WHERE EXISTS (SELECT 1 FROM package_configs WHERE package_configs.package_id = ? AND package_configs.id = installation_operations.config_id)"
                                    + " AND policy_table_rows.id = installation_operations.policy_table_row_id)",
                            (java.sql.ResultSet rs) -> {
                                Long rowId = (Long) rs.getObject(1);
                                Long domainId = (Long) rs.getObject(2);
                                String nodePath = rs.getString(3);
                                boolean isHost = rs.getBoolean(4);
                                // Row ids are only queued while the result set is read;
                                // batchUpdate deletes them after the query has finished.
                                updater.addArgs(rowId);
                                if (isHost) {
                                    selection.addHost(domainId);
                                } else {
                                    compositePaths.add(nodePath);
                                }
                            }, packageId);
                    updater.batchUpdate();

                    // all hosts below the affected composite nodes are affected as well
                    compositePaths.forEach(nodePath -> dbOperations.query(
                            "SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '%') AND node_type = 'HOST'",
                            (java.sql.ResultSet rs) -> {
                                long hostId = rs.getLong(1);
                                selection.addHost(hostId);
                            }, nodePath));
                });
    }

    /**
     * Returns null when the package has no hotfix.ini. Otherwise it takes the product OID and
     * version range from [Product] and the English description from [General].
     */
    private HotfixDescription readHotfixDescription(ByteArray hotfixIniBytes) {
        if (hotfixIniBytes == null) {
            return null;
        }
        try {
            IniFile hotfixIni = new IniFile(hotfixIniBytes.getInputStream());
            return new HotfixDescription(
                    hotfixIni.getString("Product", "ProductOID"),
                    hotfixIni.getString("General", "Description_ENG"),
                    hotfixIni.getString("Product", "VerMin"),
                    hotfixIni.getString("Product", "VerMax"));
        } catch (IOException e) {
            throw new LobRetrievalFailureException(
                    "Cannot retrieve body of package entry 'hotfix.ini'", e);
        }
    }

    /**
     * Uses the same row selection as deletePackageUsages: true when any policy table row
     * references an installation operation on a config of this package.
     */
    @Override
    public boolean isInUse(long packageId) {
        return dbOperations.queryForObject(
                "SELECT EXISTS (SELECT 1 FROM policy_table_rows"
                        + " JOIN domain_tree ON domain_id = domain_tree.id"
                        + " WHERE EXISTS (SELECT 1 FROM installation_operations"
                        + " WHERE EXISTS (SELECT 1 FROM package_configs WHERE package_configs.package_id = ? AND package_configs.id = installation_operations.config_id)"
                        + " AND policy_table_rows.id = installation_operations.policy_table_row_id))",
                Boolean.class, packageId);
    }

    /**
     * Affects only temporary files created by later imports.
     */
    public void setTemporaryFilesDirectory(File temporaryFilesDirectory) {
        this.temporaryFilesDirectory = temporaryFilesDirectory;
    }

    public void setAllowUnsignedWithRiwsAndMibs(boolean unsignedWithRiwsAndMibsAllowed) {
        this.unsignedWithRiwsAndMibsAllowed = unsignedWithRiwsAndMibsAllowed;
    }

    /**
     * Describes one entry for import or export. It is either stored in the database, with a
     * sequence or row id and a null body, or an inline override body with id -1. exportEntries
     * tells the two forms apart by id > 0.
     */
    private static final class EntryInfo {
        private final long id;
        private final String name;
        private final long length;
        private final long crc32;
        private final transient byte[] body;

        EntryInfo(long id, String name, long crc32, long length) {
            this.id = id;
            this.name = name;
            this.crc32 = crc32;
            this.length = length;
            this.body = null;
        }

        /**
         * CRC-32 and length are computed eagerly so putNexEntryToZipOutput can set them before the
         * body is written. The body must not be null.
         */
        EntryInfo(String name, byte[] body) {
            this.id = -1;
            this.name = name;
            CRC32 crc32 = new CRC32();
            crc32.update(body);
            this.crc32 = crc32.getValue();
            this.length = body.length;
            this.body = body;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public long getCrc32() {
            return crc32;
        }

        public long getLength() {
            return length;
        }

        public byte[] getBody() {
            return body;
        }

        @Override
        public String toString() {
            return ObjectUtils.reflectionToString(this);
        }
    }
}
