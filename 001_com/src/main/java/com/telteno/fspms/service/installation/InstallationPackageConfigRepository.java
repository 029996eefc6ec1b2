/*
 * Builds and stores per-package configurations of an installation package, each a set of entries
 * that replace or add to the package's own stored entries. build reads the stored header entry of
 * the default config, picks the entries to include, and fills one insertion-ordered map with
 * replacement entries: the rewritten header, an optional anonymous policy file, an optional admin
 * public key and any caller-supplied entries. It then signs. The manifest, signature file and
 * signature are written into that same map last, so signing must follow every other step. save
 * runs build, inserts a package_configs row, then writes each map entry with its body split into
 * parts. A scheduled job deletes auto-removable configs that no installation operation references.
 */
package com.telteno.fspms.service.installation;

import com.telteno.common.io.ByteArray;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.security.DigestAlgorithm;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.util.IniFile;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.installation.InstallationPackageConfig;
import com.telteno.fspms.api.installation.InstallationPackageNotFoundException;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyExport;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.service.scheduling.PmsDefaultScheduled;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import static com.telteno.common.lang.StringUtils.getAsciiBytes;
import static com.telteno.common.lang.StringUtils.normalizeNullToEmpty;
import static com.telteno.common.lang.StringUtils.parseCommaSeparatedValuesAsList;
import static com.telteno.common.lang.StringUtils.toLowerCase;
import static com.telteno.common.util.FCollections.asMap;
import static com.telteno.common.util.FCollections.entry;
import static com.telteno.fspms.auth.AuthUtils.getAsSystemUser;
import static com.telteno.fspms.hostinterface.PolicyFileGenerator.generatePolicyFile;
import static com.telteno.fspms.keys.FspmsSignatureUtils.createFspmsSigner;
import static com.telteno.fspms.service.installation.EntrySelectionQueryBuilder.selectEntries;
import static com.telteno.fspms.service.installation.InstallationPackageUtils.DEFAULT_CONFIG_ID;
import static com.telteno.fspms.service.installation.InstallationPackageUtils.PACKAGE_HDR_ENTRY_NAME;
import static com.telteno.fspms.service.installation.InstallationPackageUtils.PACKAGE_INI_ENTRY_NAME;
import static com.telteno.fspms.service.installation.InstallationPackageUtils.insertEntryBody;
import static com.telteno.fspms.service.installation.InstallationPackageUtils.normalizeEntryName;
import static java.util.stream.Collectors.toMap;

@Repository
@Transactional
public class InstallationPackageConfigRepository {
    private static final String REMOTE_MANAGEMENT_SECTION = "RemoteManagement";
    private static final String ANONYMOUS_POLICY_FILE_FSPMC_PROPERTY = "AnonymousPolicyFileFSPMC";
    /**
     * These three generated signing entries go into the map under exactly these names.
     * insertEntries matches them by name, so they keep their upper-case form and get an empty
     * digest.
     */
    private static final String MANIFEST = "META-INF/MANIFEST.MF";
    private static final String ADMIN_SIGNATURE_FILE = "META-INF/admin.sf";
    private static final String ADMIN_DF_SIGNATURE = "META-INF/admin.dfs";

    private final DbOperations dbOperations;
    private final ManagementKeys managementKeys;
    private final Policies policies;
    private final DomainTree domainTree;
    private final SequenceRepository sequenceRepository;

    /**
     * Insert into package_configs that returns the generated id column, used by insertConfig.
     */
    private final SimpleJdbcInsertOperations insertConfig;

    public InstallationPackageConfigRepository(DbOperations dbOperations, ManagementKeys managementKeys,
                                               Policies policies, DomainTree domainTree, SequenceRepository sequenceRepository) {
        this.dbOperations = dbOperations;
        this.managementKeys = managementKeys;
        this.policies = policies;
        this.domainTree = domainTree;
        this.sequenceRepository = sequenceRepository;
        this.insertConfig = dbOperations.createInsert().withTableName("package_configs")
                .usingGeneratedKeyColumns("id");
    }

    /**
     * Computes the configuration without writing to the database and throws when packageId has no
     * row in packages. The map keeps insertion order and a later put replaces an earlier one with
     * the same key. A caller entry whose lower-cased name equals a generated name therefore
     * replaces it; for example "Package.hdr" replaces the rewritten header.
     */
    public PackageConfig build(InstallationPackageConfig spec) throws InstallationPackageNotFoundException {
        long packageId = spec.getPackageId();
        InstallationPackageUtils.checkPackageExists(dbOperations, packageId);
        IniFile packageHeader = loadPackageHeader(packageId);
        List<String> includedFiles = getIncludedEntries(packageHeader, spec);
        List<String> excludedFiles = spec.getExcludedFiles();

        Map<String, byte[]> overriddenEntries = new LinkedHashMap<>();
        // The header is stored re-serialized, after its wizard sections were removed, rather than
        // as originally uploaded.
        addPackageHeader(packageHeader, overriddenEntries);

        String anonymousPolicyFileFspmc = packageHeader.getString(REMOTE_MANAGEMENT_SECTION,
                ANONYMOUS_POLICY_FILE_FSPMC_PROPERTY);
        if (!StringUtils.isBlank(anonymousPolicyFileFspmc)) {
            addAnonymousPolicy(spec, anonymousPolicyFileFspmc, overriddenEntries);
        }
        if (spec.getOperationType().includeAdminPub()) {
            addAdminPublicKey(packageHeader, overriddenEntries);
        }
        // Keys are lower-cased before merging. Collectors.toMap throws IllegalStateException when
        // two caller keys differ only in case, and NullPointerException on a null value.
        overriddenEntries.putAll(spec.getEntries().entrySet().stream()
                .collect(toMap(entry -> toLowerCase(entry.getKey()), Map.Entry::getValue)));

        // Runs after every override is in the map, so the manifest covers the final bytes of each
        // replaced entry.
        addSignature(packageId, includedFiles, excludedFiles, overriddenEntries);

        return PackageConfig.Builder.installationPackageConfig()
                .packageId(packageId)
                .operationType(spec.getOperationType())
                .packageHeader(packageHeader)
                .includedFiles(includedFiles)
                .excludedFiles(excludedFiles)
                .overriddenEntries(overriddenEntries)
                .productId(spec.getProductId())
                .build();
    }

    /**
     * The header body is stored in parts. Ordering by part_index and concatenating the rows with
     * ByteArray rebuilds it, and the result is parsed as an INI file. IOException is rethrown
     * unchecked.
     */
    private IniFile loadPackageHeader(long packageId) {
        try {
            ByteArray body = dbOperations.query(
                    "SELECT body_part FROM package_entries e JOIN package_entry_bodies b ON e.id = b.package_entry_id " +
                            "WHERE name = ? AND package_id = ? AND config_id = ? ORDER BY package_entry_id, part_index",
                    (RowMapper<byte[]>) (rs, rowNum) -> rs.getBytes(1),
                    PACKAGE_HDR_ENTRY_NAME, packageId, DEFAULT_CONFIG_ID)
                    .stream()
                    .reduce(new ByteArray(), ByteArray::addBytes, ByteArray::addBytes);
            IniFile packageHeader = new IniFile(body.getInputStream(), true);
            // Removed before the header is used, so neither the included-file lookup nor the
            // stored copy sees these sections.
            removeRiwsSection(packageHeader);
            return packageHeader;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void removeRiwsSection(IniFile packageHeader) {
        packageHeader.removeSection("InstallationWizard");
        packageHeader.removeSection("UninstallationWizard");
    }

    /**
     * Reads the product section name from General/Products, then the comma-separated list under
     * the key the operation type names. For example, Products=P with [P] key=a.dll,b.dll gives
     * a.dll, b.dll, then the header, ini, manifest and two signature names. The mandatory names
     * are appended only when the list is non-empty, so an empty result stays empty.
     */
    private List<String> getIncludedEntries(IniFile packageHeader, final InstallationPackageConfig spec) {
        String productSectionName = packageHeader.getString("General", "Products");
        String sectionEntryName = spec.getOperationType().getIncludedFilesHeaderSection();
        List<String> includedFiles = new ArrayList<>(parseCommaSeparatedValuesAsList(
                normalizeNullToEmpty(packageHeader.getString(productSectionName, sectionEntryName))
        ));

        if (!includedFiles.isEmpty()) {
            includedFiles.add(PACKAGE_HDR_ENTRY_NAME);
            includedFiles.add(PACKAGE_INI_ENTRY_NAME);
            includedFiles.add(MANIFEST);
            includedFiles.add(ADMIN_SIGNATURE_FILE);
            includedFiles.add(ADMIN_DF_SIGNATURE);
        }
        return includedFiles;
    }

    /**
     * Puts the header first in the map, so it comes before every other added entry.
     */
    private void addPackageHeader(IniFile packageHeader, Map<String, byte[]> overriddenEntries) {
        try {
            ByteArray packageHeaderBytes = new ByteArray();
            packageHeader.writeTo(packageHeaderBytes);
            overriddenEntries.put(PACKAGE_HDR_ENTRY_NAME, packageHeaderBytes.getBytesCopy());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds nothing when the spec has no domain id for the base policy file, even if the header
     * names a path. The policy is exported as the system user, and the generated file is buffered
     * with 256 KiB initial capacity. It is stored under the header path with backslashes turned to
     * slashes and lower-cased, so "Policy\Base.fpf" becomes "policy/base.fpf".
     */
    private void addAnonymousPolicy(InstallationPackageConfig spec, String anonymousPolicyFileFspmc, Map<String, byte[]> overriddenEntries) {
        if (spec.getDomainIdForBasePolicyFile() != null) {
            Domain domain = CompositeDomain.compositeDomain().id(spec.getDomainIdForBasePolicyFile()).build();
            ByteArray policyFileContent = new ByteArray(256 * 1024);
            PolicyExport policyExport = getAsSystemUser(() -> policies.exportPolicy(domain, "1"));
            generatePolicyFile(policyExport, false, policyFileContent);
            overriddenEntries.put(
                    toLowerCase(normalizeEntryName(anonymousPolicyFileFspmc)),
                    policyFileContent.getBytesCopy());
        }
    }

    /**
     * Stores the root domain's public key under the header-named path, normalized like the policy
     * path. Adds nothing when that header value is blank.
     */
    private void addAdminPublicKey(IniFile packageHeader, Map<String, byte[]> overriddenEntries) {
        String pathToStoreAdminPub = packageHeader.getString(REMOTE_MANAGEMENT_SECTION, "AdminPublicKey");
        if (!StringUtils.isBlank(pathToStoreAdminPub)) {
            String entryName = toLowerCase(normalizeEntryName(pathToStoreAdminPub));
            overriddenEntries.put(entryName, managementKeys.getPublicKey(domainTree.getRootDomainId()));
        }
    }

    /**
     * Builds the manifest from database rows first. It queries name and stored body digest of the
     * package's default-config entries, filtered by the included and excluded lists. For each
     * name, bytes in the map take precedence over the stored digest. Map entries with no stored
     * row are appended after all database rows.
     */
    private void addSignature(long packageId, List<String> includedFiles, List<String> excludedFiles, Map<String, byte[]> overriddenEntries) {
        ManifestGenerator manifestGenerator = new ManifestGenerator();
        SignatureFileGenerator signatureFileGenerator = new SignatureFileGenerator();

        String sql = selectEntries()
                .withColumns("name", "body_digest")
                .including(includedFiles)
                .excluding(excludedFiles);

        // Starts as every map key and loses each key met in the query, so it ends holding only
        // entries with no stored counterpart.
        Set<String> addedEntries = new LinkedHashSet<>(overriddenEntries.keySet());

        dbOperations.query(
                sql,
                new RowCallbackHandler() {
                    private String previousEntryName = null;

                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        // The duplicate check compares only with the previous row, so it depends
                        // on the query returning all rows of one name next to each other.
                        String entryName = rs.getString("name");
                        // skip consecutive rows for the same entry name
                        if (entryName.equalsIgnoreCase(previousEntryName)) {
                            return;
                        }
                        previousEntryName = entryName;

                        String manifestEntry;
                        // The lookup uses the stored name exactly, while most map keys are
                        // lower-cased. A stored row is replaced only when its name matches a key
                        // exactly.
                        byte[] overriddenEntryBytes = overriddenEntries.get(entryName);
                        if (overriddenEntryBytes != null) {
                            // A replaced entry is hashed from its raw bytes. An untouched entry
                            // reuses the Base64 digest stored with it, so its body is never read.
                            manifestEntry = manifestGenerator.processRawEntry(entryName, overriddenEntryBytes);
                            addedEntries.remove(entryName);
                        } else {
                            String bodyDigest = rs.getString("body_digest");
                            manifestEntry = manifestGenerator.processEncodedEntry(entryName, bodyDigest);
                        }
                        // Each signature-file line is derived from the manifest entry just
                        // produced, so both files list entries in the same order.
                        signatureFileGenerator.processRawEntry(entryName, manifestEntry);
                    }
                },
                packageId,
                DEFAULT_CONFIG_ID,
                -1
        );

        // Iterates in map insertion order, so the header, policy file, admin key and caller
        // entries follow the database entries.
        for (String entryName : addedEntries) {
            byte[] entryBody = overriddenEntries.get(entryName);
            String manifestEntry = manifestGenerator.processRawEntry(entryName, entryBody);
            signatureFileGenerator.processRawEntry(entryName, manifestEntry);
        }

        // The same ASCII bytes are both stored and signed, so the signature covers exactly what is
        // written.
        byte[] signatureFileContent = getAsciiBytes(signatureFileGenerator.getSignatureFile());
        // Put only after both generators finished, so these three entries are not themselves
        // listed in the manifest.
        overriddenEntries.put(MANIFEST, getAsciiBytes(manifestGenerator.getManifest()));
        overriddenEntries.put(ADMIN_SIGNATURE_FILE, signatureFileContent);
        overriddenEntries.put(ADMIN_DF_SIGNATURE, getDfSignatureFile(signatureFileContent));
    }

    /**
     * Signs with the root domain key through createFspmsSigner and rethrows SignatureException
     * unchecked.
     */
    private byte[] getDfSignatureFile(byte[] signatureFileContent) {
        try {
            Signature signer = createFspmsSigner(managementKeys, domainTree.getRootDomainId());
            signer.update(signatureFileContent);
            return signer.sign();
        } catch (SignatureException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * All of save runs in the class-level transaction. A runtime failure while inserting entries
     * rolls back the new package_configs row as well.
     */
    public PackageConfig save(InstallationPackageConfig spec) throws InstallationPackageNotFoundException {
        PackageConfig config = build(spec);
        config = insertConfig(config);
        insertEntries(config);

        return config;
    }

    /**
     * The file lists are stored as JSON. auto_removal is always true, which makes the row eligible
     * for the scheduled cleanup. The returned copy carries the generated id needed by
     * insertEntries.
     */
    private PackageConfig insertConfig(PackageConfig config) {
        long configId = insertConfig.executeAndReturnKey(
                        asMap(
                                entry("package_id", config.getPackageId()),
                                entry("included_files", JsonUtils.toJson(config.getIncludedFiles())),
                                entry("excluded_files", JsonUtils.toJson(config.getExcludedFiles())),
                                entry("auto_removal", true),
                                entry("product_id", config.getProductId())
                        )
        ).longValue();
        return PackageConfig.Builder.sameInstallationPackageConfig(config).id(configId).build();
    }

    private void insertEntries(PackageConfig config) {
        for (Map.Entry<String, byte[]> entry : config.getOverriddenEntries().entrySet()) {
            String originalEntryName = entry.getKey();
            byte[] entryBytes = entry.getValue();

            // The three signing entries keep their exact names and an empty digest. Every other
            // entry is normalized, lower-cased and given a Base64 SHA-1 digest of its bytes.
            switch (originalEntryName) {
                case MANIFEST:
                case ADMIN_SIGNATURE_FILE:
                case ADMIN_DF_SIGNATURE:
                    insertEntry(config, originalEntryName, entryBytes, "");
                    break;
                default:
                    String entryName = toLowerCase(normalizeEntryName(originalEntryName));
                    // A SHA-1 digest is 20 bytes, so its Base64 form is always 28 characters.
                    MessageDigest digest = SecurityUtils.getStandardMessageDigest(DigestAlgorithm.SHA1);
                    String bodyDigestStr = Base64.getEncoder().encodeToString(digest.digest(entryBytes));

                    insertEntry(config, entryName, entryBytes, bodyDigestStr);
                    break;
            }
        }
    }

    /**
     * Stores a CRC32 of the whole body and its length alongside the digest. It takes a fresh id
     * from the entry sequence, so rows are never updated, and the body parts reference that id.
     */
    private void insertEntry(PackageConfig config, String entryName, byte[] entryBytes, String bodyDigestStr) {
        CRC32 crc32 = new CRC32();
        crc32.update(entryBytes);
        long crc = crc32.getValue();

        long packageEntryId = sequenceRepository.next(SequenceRepository.Sequence.PACKAGE_ENTRY_ID);
        dbOperations.update(
                "INSERT INTO package_entries (id, package_id, config_id, name, crc32, body_digest, body_length) VALUES (?, ?, ?, ?, ?, ?, ?)",
                packageEntryId,
                config.getPackageId(),
                config.getId(),
                entryName,
                crc,
                bodyDigestStr,
                entryBytes.length
        );
        insertEntryBody(dbOperations, "package_entry_bodies", packageEntryId, new ByteArrayInputStream(entryBytes));
    }

    /**
     * Each run deletes every config with auto_removal set that no installation_operations row
     * points to through config_id.
     */
    @PmsDefaultScheduled
    public void removeConfigsForDeletedOperations() {
        dbOperations.update(
                "DELETE FROM package_configs " +
                        "WHERE auto_removal = TRUE " +
                        "AND NOT EXISTS (SELECT 1 FROM installation_operations WHERE config_id = package_configs.id)"
        );
    }
}
