/*
 * Creates a new configuration of an existing installation package and writes its entries to
 * package_entries under the new config id, inside one transaction. It reads the package's default
 * package.hdr, strips the wizard sections and inserts a package_configs row. It then stores the
 * rewritten header, an optional generated policy file, an optional admin public key and the
 * caller's entries. Last, it builds a manifest and a signature file over the selected entries of
 * the default and new configs, DSA-signs them and stores the three META-INF files. The
 * packageHeader field is set by loadPackageHeader, which must run before every other step that
 * reads the header.
 */
package com.telteno.fspms.installation;

import static com.telteno.common.lang.ClassUtils.thisClass;
import static com.telteno.common.lang.LongUtils.asLong;
import static com.telteno.common.lang.StringUtils.isNullOrEmpty;
import static com.telteno.common.lang.StringUtils.normalizeNullToEmpty;
import static com.telteno.common.lang.StringUtils.parseCommaSeparatedValuesAsList;
import static com.telteno.common.lang.StringUtils.toLowerCase;
import static com.telteno.common.util.FCollections.asMap;
import static com.telteno.common.util.FCollections.entry;
import static com.telteno.fspms.installation.InstallationPackageUtils.DEFAULT_CONFIG_ID;
import static com.telteno.fspms.installation.InstallationPackageUtils.PACKAGE_HDR_ENTRY_NAME;
import static com.telteno.fspms.installation.InstallationPackageUtils.PACKAGE_INI_ENTRY_NAME;
import static com.telteno.fspms.installation.InstallationPackageUtils.checkPackageExists;
import static com.telteno.fspms.installation.InstallationPackageUtils.normalizeEntryName;

import com.telteno.common.io.ByteArray;
import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.util.Base64Encoder;
import com.telteno.common.util.IniFile;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.installation.InstallationPackageConfig;
import com.telteno.fspms.api.installation.InstallationPackageNotFoundException;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyFileGenerationException;
import com.telteno.fspms.db.DbOperations;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

final class InstallationPackageConfigPersistor {

	private final Logger logger = LoggerFactory.getLogger(thisClass());

	private final DbOperations dbOperations;
	private final ManagementKeys managementKeys;
	private final Policies policies;
	private final InstallationPackageConfig config;

	private final ManifestGenerator manifestGenerator = new ManifestGenerator();
	private final SignatureFileGenerator signatureFileGenerator = new SignatureFileGenerator();
	private final SimpleJdbcInsertOperations insertPackage;
	private static final String REMOTE_MANAGEMENT_SECTION = "RemoteManagement";

	private static final String ANONYMOUS_POLICY_FILE_FSPMC_PROPERTY = "AnonymousPolicyFileFSPMC";

	/**
	 * Null until loadPackageHeader runs; getIncludedEntries, addAdminPublicKey and the policy step
	 * all read it.
	 */
	private IniFile packageHeader;

	InstallationPackageConfigPersistor(DbOperations dbOperations, Policies policies, ManagementKeys managementKeys, InstallationPackageConfig config) {
		this.dbOperations = dbOperations;
		this.policies = policies;
		this.managementKeys = managementKeys;
		this.config = config;
		// Returns the generated id column, which insertConfig stores as the config id used by
		// every later entry insert.
		this.insertPackage = dbOperations.createInsert().withTableName("package_configs").usingGeneratedKeyColumns("id");
	}

	IniFile getPackageHeader() {
		return packageHeader;
	}

	/**
	 * doInTransaction declares no checked exceptions, so the two checked ones are wrapped in
	 * CheckedExceptionWrapper to leave the callback and are rethrown by type after execute. Any
	 * other wrapped cause propagates as the wrapper itself.
	 */
	Long savePackageConfig() throws InstallationPackageNotFoundException, PolicyFileGenerationException {
		try {
			return dbOperations.getTransactionOperations().execute(
				new LoggingTransactionCallback<>(logger, "saving installation package configuration", new TransactionCallback<Long>() {

					@Override
					public Long doInTransaction(TransactionStatus status) {
						try {
							// The existence check runs in the same transaction as the inserts that
							// follow.
							checkPackageExists(dbOperations, config.getPackageId());

							return savePackageConfigInTransaction();
						} catch (InstallationPackageNotFoundException e) {
							throw new CheckedExceptionWrapper(e);
						} catch (PolicyFileGenerationException e) {
							throw new CheckedExceptionWrapper(e);
						}
					}
				})
			);
		} catch (CheckedExceptionWrapper e) {
			e.rethrowIfIs(InstallationPackageNotFoundException.class);
			e.rethrowIfIs(PolicyFileGenerationException.class);
			throw e;
		}
	}

	/**
	 * insertConfig must run before insertEntries and addSignature, because both use
	 * config.getId(), which only insertConfig sets.
	 */
	Long savePackageConfigInTransaction() throws PolicyFileGenerationException {
		ByteArray packageHeaderBytes = loadPackageHeader();

		List<String> includedFiles = getIncludedEntries();
		List<String> excludedFiles = config.getExcludedFiles();

		insertConfig(config.getPackageId(), includedFiles, excludedFiles);
		// case insensitive map to allow simple replacing package.hdr file
		Map<String, byte[]> overriddenEntries = new TreeMap<String, byte[]>(String.CASE_INSENSITIVE_ORDER);

		// The header goes in first and caller entries go in last through putAll. Because the map
		// compares keys case-insensitively, a caller entry named "PACKAGE.HDR" replaces it.
		overriddenEntries.put(PACKAGE_HDR_ENTRY_NAME, packageHeaderBytes.getBytesCopy());

		String anonymousPolicyFileFspmc = packageHeader.getString(REMOTE_MANAGEMENT_SECTION, ANONYMOUS_POLICY_FILE_FSPMC_PROPERTY);

		// A policy file is generated only when a base-policy domain is set and the header's
		// RemoteManagement section names a target. That target value is then used as the entry
		// name.
		if (config.getDomainIdForBasePolicyFile() != null && !isNullOrEmpty(anonymousPolicyFileFspmc)) {
			try {
				ByteArray policyFileContent = new ByteArray(256 * 1024);
				policies.generatePolicyFile(config.getDomainIdForBasePolicyFile(), null, "1", false, policyFileContent);
				overriddenEntries.put(anonymousPolicyFileFspmc, policyFileContent.getBytesCopy());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		if (config.getOperationType().isIncludeAdminPub())
			addAdminPublicKey(overriddenEntries);

		// Caller entries override the header, the policy file and the admin key when a name
		// matches, ignoring case.
		overriddenEntries.putAll(config.getEntries());

		insertEntries(overriddenEntries);
		addSignature(includedFiles, excludedFiles);
		return config.getId();
	}

	private ByteArray loadPackageHeader() {
		try {
			// Reads package.hdr from the package's default config (config_id 0). Spring's
			// queryForObject throws if there is not exactly one row.
			ByteArray packageHeaderBytes = new ByteArray(dbOperations.getJdbcOperations().queryForObject("SELECT body FROM package_entries" +
				" WHERE name = ? AND package_id = ? AND config_id = ?", byte[].class, PACKAGE_HDR_ENTRY_NAME, asLong(config.getPackageId()), DEFAULT_CONFIG_ID));
			packageHeader = new IniFile(packageHeaderBytes.getInputStream(), true);

			removeRiwsSection(packageHeader);
			// The buffer is refilled with the rewritten header, so the stored package.hdr lacks
			// both wizard sections.
			packageHeaderBytes.clear();
			packageHeader.writeTo(packageHeaderBytes);

			return packageHeaderBytes;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void removeRiwsSection(IniFile packageHeader) {
		packageHeader.removeSection("InstallationWizard");
		packageHeader.removeSection("UninstallationWizard");
	}

	private List<String> getIncludedEntries() {
		// General/Products names a product section, and the operation type names the key in that
		// section that lists files. For a value listing "a" and "b", the result is [a, b,
		// package.hdr, package.ini, META-INF/MANIFEST.MF, META-INF/admin.sf, META-INF/admin.dfs].
		String productSectionName = packageHeader.getString("General", "Products");
		String sectionEntryName = config.getOperationType().getIncludedFilesHeaderSection();

		List<String> includedFiles = new ArrayList<String>(parseCommaSeparatedValuesAsList(
			normalizeNullToEmpty(packageHeader.getString(productSectionName, sectionEntryName))));

		// An empty list adds no include condition to the entry query. The fixed entries are added
		// only when a filter exists, so that header and signature files still pass it.
		if (!includedFiles.isEmpty()) {
			includedFiles.add(PACKAGE_HDR_ENTRY_NAME);
			includedFiles.add(PACKAGE_INI_ENTRY_NAME);
			includedFiles.add("META-INF/MANIFEST.MF");
			includedFiles.add("META-INF/admin.sf");
			includedFiles.add("META-INF/admin.dfs");
		}

		return includedFiles;
	}

	private void insertConfig(long packageId, List<String> includedFiles, List<String> excludedFiles) {
		Gson gson = new Gson();
		// Both lists are stored as JSON arrays. The generated key becomes this config's id.
		config.setId(asLong(insertPackage.executeAndReturnKey(asMap(
			entry("package_id", asLong(packageId)),
			entry("included_files", gson.toJson(includedFiles)),
			entry("excluded_files", gson.toJson(excludedFiles)))
		).longValue()));
	}

	private void addAdminPublicKey(Map<String, byte[]> overriddenEntries) {
		String pathToStoreAdminPub = packageHeader.getString("RemoteManagement", "AdminPublicKey");

		// The key is stored only when the header names a path; backslashes in that path become
		// forward slashes.
		if (!isNullOrEmpty(pathToStoreAdminPub)) {
			String entryName = InstallationPackageUtils.normalizeEntryName(pathToStoreAdminPub);
			overriddenEntries.put(entryName, managementKeys.getPublicKey());
		}
	}

	/**
	 * Selects name and body_digest rows of this package from config 0 and the new config, filtered
	 * by the include and exclude lists and ordered by name, then config_id descending.
	 */
	private void addSignature(List<String> includedFiles, List<String> excludedFiles) {
		String sql = EntrySelectionQueryBuilder.selectEntries()
			.withColumns("name", "body_digest")
			.including(includedFiles)
			.excluding(excludedFiles);

		dbOperations.getJdbcOperations().query(sql, new RowCallbackHandler() {

			private String previousEntryName = null;

			public void processRow(ResultSet rs) throws SQLException {
				String entryName = rs.getString("name");

				// Rows for one name are adjacent, and the row with the higher config_id comes
				// first. Skipping repeats, ignoring case, signs only that row: if package.hdr
				// exists in configs 0 and 7, only config 7's digest is used. previousEntryName
				// starts null, so the first row is never skipped.
				if (entryName.equalsIgnoreCase(previousEntryName))
					return;

				previousEntryName = entryName;

				// The manifest section built from the stored Base64 digest is what the
				// signature-file generator receives for this entry.
				String manifestEntry = manifestGenerator.processEncodedEntry(entryName, rs.getString("body_digest"));
				signatureFileGenerator.processRawEntry(entryName, manifestEntry);
			}

				}, asLong(config.getPackageId()), InstallationPackageUtils.DEFAULT_CONFIG_ID, config.getId());

		// The same bytes are stored as admin.sf and signed into admin.dfs, so the signature covers
		// exactly the stored file.
		byte[] signatureFileContent = StringUtils.getAsciiBytes(signatureFileGenerator.getSignatureFile());

		// These three entries are inserted after the query has run, so they are not listed in the
		// manifest. They are stored with an empty digest.
		insertEntry("META-INF/MANIFEST.MF", StringUtils.getAsciiBytes(manifestGenerator.getManifest()), "");
		insertEntry("META-INF/admin.sf", signatureFileContent, "");
		insertEntry("META-INF/admin.dfs", getDfSignatureFile(signatureFileContent), "");
	}

	/**
	 * Signs the signature file with the management private key using DSA; a SignatureException
	 * becomes a RuntimeException.
	 */
	private byte[] getDfSignatureFile(byte[] signatureFileContent) {
		try {
			Signature signer = createSigner();
			signer.update(signatureFileContent);
			return signer.sign();
		} catch (SignatureException ex) {
			throw new RuntimeException(ex);
		}
	}

	private Signature createSigner() {
		try {
			PrivateKey privateKey = managementKeys.getPrivateKey();
			Signature signer = SecurityUtils.getStandardSignature(SecurityUtils.SignatureAlgorithm.DSA);
			signer.initSign(privateKey);
			return signer;
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}

	private void insertEntries(Map<String, byte[]> overriddenEntries) {

		for (Map.Entry<String, byte[]> entry : overriddenEntries.entrySet()) {
			byte[] entryBytes = entry.getValue();
			// Names are stored lowercased with forward slashes. This matches the lowercased LIKE
			// prefixes built by normalizeDirectoryName. Each body's SHA-1 digest is stored
			// Base64-encoded.
			String entryName = toLowerCase(normalizeEntryName(entry.getKey()));
			MessageDigest digest = SecurityUtils.getStandardMessageDigest(SecurityUtils.DigestAlgorithm.SHA1);
			String bodyDigestStr = Base64Encoder.encodeToBase64(digest.digest(entryBytes));

			insertEntry(entryName, entryBytes, bodyDigestStr);
		}
	}

	private void insertEntry(String entryName, byte[] entryBytes, String bodyDigestStr) {
		CRC32 crc32 = new CRC32();
		crc32.update(entryBytes);
		// CRC32 yields an unsigned 32-bit value, held in a long.
		long crc = crc32.getValue();

		dbOperations.update("INSERT INTO package_entries (package_id, config_id, name, body, crc32, body_digest)" +
			" VALUES (?, ?, ?, ?, ?, ?)", asLong(config.getPackageId()), config.getId(), entryName, entryBytes, asLong(crc), bodyDigestStr);
	}
}
