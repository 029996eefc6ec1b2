/*
 * Imports signed installation packages into the database, serves their stored parts back, lists
 * them and deletes them. importPackage streams every archive entry through a signature verifier
 * into per-import temporary tables, then packs any wizard classes into a compressed archive,
 * checks the signature, pushes bundled MIB files to the Mibs service and copies the data into the
 * permanent package tables in one transaction. Blobs for MSI templates and wizard archives are
 * shared between packages by digest, and deletions remove blobs no package refers to any more.
 * Export writes the entries picked by a package configuration as a ZIP stream. Each public
 * operation runs in its own transaction and carries checked exceptions out of the callback inside
 * CheckedExceptionWrapper.
 */
package com.telteno.fspms.installation;

import com.telteno.common.io.ByteArray;
import com.telteno.common.io.CloseSuppressingInputStream;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.Base64Encoder;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.IniFile;
import com.telteno.common.util.jar.FscSignedJarVerifier;
import com.telteno.common.util.jar.JarVerificationException;
import com.telteno.common.util.jar.JarVerifier;
import com.telteno.common.util.zip.FZipOutputStream;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.installation.HotfixDescription;
import com.telteno.fspms.api.installation.InstallationPackage;
import com.telteno.fspms.api.installation.InstallationPackageAlreadyExistsException;
import com.telteno.fspms.api.installation.InstallationPackageConfig;
import com.telteno.fspms.api.installation.InstallationPackageConfigNotFoundException;
import com.telteno.fspms.api.installation.InstallationPackageImportFailureException;
import com.telteno.fspms.api.installation.InstallationPackageIsInUseException;
import com.telteno.fspms.api.installation.InstallationPackageNotFoundException;
import com.telteno.fspms.api.installation.InstallationPackages;
import com.telteno.fspms.api.installation.MsiTemplateNotFoundException;
import com.telteno.fspms.api.installation.PackageEntryNotFoundException;
import com.telteno.fspms.api.installation.RiwsNotFoundException;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.api.mib.MibUpdateException;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyFileGenerationException;
import com.telteno.fspms.db.DbOperations;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.jar.Pack200;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.LobRetrievalFailureException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

import static com.telteno.common.io.ClosingUtils.closeQuietly;
import static com.telteno.common.io.IOUtils.copyStream;
import static com.telteno.common.lang.AssertUtils.checkParamIsNotNull;
import static com.telteno.common.lang.LongUtils.asLong;
import static com.telteno.common.lang.StringUtils.isNullOrEmpty;
import static com.telteno.common.lang.StringUtils.normalizeNullToEmpty;
import static com.telteno.common.security.SecurityUtils.DigestAlgorithm.SHA1;
import static com.telteno.common.security.SecurityUtils.getStandardMessageDigest;
import static com.telteno.common.util.FCollections.entry;
import static com.telteno.common.util.ResourceUtils.getResourceString;
import static com.telteno.fspms.installation.InstallationPackageUtils.DEFAULT_CONFIG_ID;
import static com.telteno.fspms.installation.InstallationPackageUtils.checkPackageExists;
import static com.telteno.fspms.installation.InstallationPackageUtils.normalizeDirectoryName;
import static com.telteno.fspms.installation.InstallationPackageUtils.normalizeEntryName;

@SuppressWarnings("OverlyComplexClass")
public final class InstallationPackagesImpl
		implements InstallationPackages {
	/**
	 * Gson target type used by exportEntries to parse the JSON arrays held in the included_files
	 * and excluded_files columns.
	 */
	private static final Type LIST_OF_STRINGS_TYPE = new TypeToken<List<String>>() {}.getType();
	/**
	 * Lower-case names of signature and manifest files that are never stored; skipStoringInDb
	 * lower-cases the raw entry name before the lookup, so any casing in the archive matches.
	 */
	private static final Collection<String> SKIPPED_FILES = Arrays.asList("meta-inf/all.dfs", "meta-inf/all.sf",
			"meta-inf/admin.dfs", "meta-inf/admin.sf", "meta-inf/manifest.mf");
	/**
	 * Matches files directly inside the mib, mib/images, mib/xmleditor and lib folders under
	 * fsa/extensions; each [^/]+ stops at one level, so files in deeper subfolders are still
	 * stored.
	 */
	private static final Pattern SKIPPED_FILES_PATTERN = Pattern.compile(
			"fsa/extensions/(?:mib/[^/]+|mib/images/[^/]+|mib/xmleditor/[^/]+|lib/[^/]+)");
	/**
	 * Picks out serialized MIB files among the skipped entries; only these are buffered and sent
	 * to the Mibs service instead of being stored as package entries.
	 */
	private static final Pattern MIB_FILES_PATTERN = Pattern.compile("fsa/extensions/mib/[^/]+\\.mib\\.ser");
	private static final String REMOTE_MANAGEMENT_SECTION = "RemoteManagement";
	private static final String ANONYMOUS_POLICY_FILE_PROPERTY = "AnonymousPolicyFile";

	private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

	private final DbOperations dbOperations;
	private final ManagementKeys managementKeys;
	private final Policies policies;
	private final Mibs mibs;
	/**
	 * Prepared insert into the packages table that returns the generated id column, used by
	 * insertPackage.
	 */
	private final SimpleJdbcInsertOperations insertPackage;

	/**
	 * Folder for the temporary jar and pack files built while packing wizards; when null,
	 * File.createTempFile falls back to the default temporary folder.
	 */
	private File temporaryFilesDirectory = null;
	/**
	 * When true, checkSignature accepts unsigned packages even if they carry MIB files or wizard
	 * classes.
	 */
	private boolean unsignedWithRiwsAndMibsAllowed = false;

	@Inject
	public InstallationPackagesImpl(final DbOperations dbOperations, final Policies policies, final ManagementKeys managementKeys, final Mibs mibs) {
		this.dbOperations = dbOperations;
		this.policies = policies;
		this.managementKeys = managementKeys;
		this.mibs = mibs;
		this.insertPackage = dbOperations.createInsert().withTableName("packages")
				.usingGeneratedKeyColumns("id");
	}

	public void setTemporaryFilesDirectory(File temporaryFilesDirectory) {
		this.temporaryFilesDirectory = temporaryFilesDirectory;
	}

	public void setAllowUnsignedWithRiwsAndMibs(boolean isUnsignedWithRiwsAndMibsAllowed) {
		this.unsignedWithRiwsAndMibsAllowed = isUnsignedWithRiwsAndMibsAllowed;
	}

	/**
	 * Runs the import in one transaction and drops every temporary table afterwards, whether the
	 * import succeeded, failed or was rolled back.
	 */
	@Override
	public long importPackage(final InputStream content, final String packageFileName, boolean replace)
			throws InstallationPackageImportFailureException, InstallationPackageAlreadyExistsException, IOException {
		checkParamIsNotNull(content);

		// Filled by the create methods while the transaction runs, so the finally block can still
		// see and drop every table that was created even when the callback throws partway through.
		final List<String> tempTablesList = new ArrayList<String>();
		try {
			return dbOperations
					.getTransactionOperations()
					.execute(
							new LoggingTransactionCallback<Long>(
									logger,
									"importing installation package",
									new TransactionCallback<Long>() {
										@Override
										public Long doInTransaction(
												TransactionStatus status) {
											try {
												return importPackageInTransaction(
														content,
														packageFileName,
														replace,
														tempTablesList);
											} catch (InstallationPackageImportFailureException e) {
												// The callback cannot throw checked exceptions, so
												// they leave it wrapped; the unchecked wrapper also
												// makes the transaction roll back.
												throw new CheckedExceptionWrapper(
														e);
											} catch (InstallationPackageAlreadyExistsException e) {
												throw new CheckedExceptionWrapper(
														e);
											} catch (IOException e) {
												throw new CheckedExceptionWrapper(
														e);
											}
										}
									}));
		} catch (CheckedExceptionWrapper e) {
			// Unwraps the three checked types the signature allows; any other wrapped cause is
			// rethrown as the wrapper itself.
			e.rethrowIfIs(InstallationPackageImportFailureException.class);
			e.rethrowIfIs(InstallationPackageAlreadyExistsException.class);
			e.rethrowIfIs(IOException.class);
			throw e;
		} finally {
			for (String tempTableName : tempTablesList) {
				dropTableQuietly(dbOperations, tempTableName);
			}
		}
	}

	/**
	 * Reads the archive once, entry by entry, sorting each into a temporary table or an in-memory
	 * list, then validates, packs the wizard classes, checks the signature, updates MIBs, and
	 * finally creates the package row and copies the entries over. Returns -1 when the archive
	 * holds only header data and no files.
	 */
	private Long importPackageInTransaction(InputStream content, String packageFileName, boolean replace, List<String> tempTablesList) throws InstallationPackageImportFailureException, InstallationPackageAlreadyExistsException, IOException {
		String tempEntriesTableName = null;
		String tempRiwsArchiveTableName = null;
		String tempMsiTemplateTableName = null;
		InstallationPackageValidator packageValidator = new InstallationPackageValidator(packageFileName);
		// The verifier both yields the entries and later verifies the signature, so the entry loop
		// has to finish before checkSignature is called.
		JarVerifier verifier = new FscSignedJarVerifier(content, "all", FscPublicKey.KEY, true);

		IniFile packageHeader = null;
		IniFile hotfixIni = null;

		tempEntriesTableName = createTempEntriesTable(dbOperations, tempTablesList);

		String msiTemplateDigest = null;

		boolean mibsIncluded = false;
		boolean packageContainsFiles = false;
		List<ByteArray> mibContents = new ArrayList<ByteArray>();

		// Each entry's stream is read fully within its own loop turn, because getNextEntry moves
		// the verifier on to the next entry.
		for (ZipEntry entry = verifier.getNextEntry(); entry != null; entry = verifier.getNextEntry()) {
			String normalizedEntryName = normalizeEntryName(entry.getName());
			String lowerCaseEntryName = StringUtils.toLowerCase(normalizedEntryName);
			// Validation sees the normalized name of every entry, including the ones that are
			// skipped and never stored.
			packageValidator.checkPackageEntry(normalizedEntryName);
			// skipStoringInDb tests the raw lower-cased name, while the MIB pattern below tests
			// the normalized lower-cased name.
			if (!skipStoringInDb(entry)) {
				if (lowerCaseEntryName.equals("package.hdr")) {
					// The header is buffered so it can be parsed here and still be stored; if the
					// Products list is changed, the rewritten header is stored instead of the
					// archived bytes.
					ByteArray packageHeaderContent = new ByteArray(verifier.getCurrentEntryInputStream());
					packageHeader = new IniFile(packageHeaderContent.getInputStream());
					if (fixPackageHeaderProducts(packageHeader)) {
						packageHeaderContent = new ByteArray(8192);
						packageHeader.writeTo(packageHeaderContent);
					}
					insertEntry(dbOperations, tempEntriesTableName, normalizedEntryName, packageHeaderContent.getInputStream(), verifier);
				} else if (lowerCaseEntryName.equals("package.ini")) {
					insertEntry(dbOperations, tempEntriesTableName, normalizedEntryName, verifier.getCurrentEntryInputStream(), verifier);
				} else if (lowerCaseEntryName.equals("hotfix.ini")) {
					// Buffered for the same reason as the header: the same bytes are parsed for
					// validation and stored as an entry.
					ByteArray hotfixIniContent = new ByteArray(verifier.getCurrentEntryInputStream());
					hotfixIni = new IniFile(hotfixIniContent.getInputStream());
					insertEntry(dbOperations, tempEntriesTableName, normalizedEntryName, hotfixIniContent.getInputStream(), verifier);
				} else if (lowerCaseEntryName.equals("fsa/msi/template.msi")) {
					// The MSI template goes to its own blob table, not the entries table, and its
					// digest from the verifier is later used to find an identical template that is
					// already stored.
					tempMsiTemplateTableName = createTempBlobTable("package_msi_templates", tempTablesList);
					msiTemplateDigest = insertBlob(tempMsiTemplateTableName, verifier.getCurrentEntryInputStream(), verifier);
					packageContainsFiles = true;
				} else {
					insertEntry(dbOperations, tempEntriesTableName, normalizedEntryName, verifier.getCurrentEntryInputStream(), verifier);
					packageContainsFiles = true;
				}
			} else if (MIB_FILES_PATTERN.matcher(lowerCaseEntryName).matches()) {
				mibsIncluded = true;
				mibContents.add(new ByteArray(verifier.getCurrentEntryInputStream()));
			}
		}

		// Header, package.ini and hotfix.ini entries never set packageContainsFiles, so an archive
		// with a header and nothing else only checks the signature and updates MIBs; no package
		// row is created and the temporary tables are dropped.
		if (packageHeader != null && !packageContainsFiles) {
			checkSignature(verifier, mibsIncluded, null);
			updateMibs(mibContents);
			return -1L;
		}

		packageValidator.validateMandatoryEntries();
		packageValidator.validatePackageHeader(packageHeader);
		packageValidator.validateHotfixIni(hotfixIni);

		// The installation wizard's ClassPath wins; the uninstallation wizard's is used only when
		// the first is missing.
		String classPath = getRiwsClassPath(packageHeader);
		String riwsArchiveDigest = null;
		if (classPath != null) {
			tempRiwsArchiveTableName = createTempBlobTable("package_riws_archives", tempTablesList);
			// packRiws also deletes the packed class entries from the temporary entries table, so
			// they are neither copied into package_entries nor counted in package_size.
			riwsArchiveDigest = packRiws(tempEntriesTableName, classPath, tempRiwsArchiveTableName);
		}

		// Checked only after the whole archive has been read and the wizard classes packed; the
		// result is stored in the signed column.
		boolean packageSigned = checkSignature(verifier, mibsIncluded, classPath);
		updateMibs(mibContents);

		// Reuses an existing blob with the same digest, otherwise copies the temporary blob into
		// the permanent table; with no wizard or no template the id stays null.
		Long riwsArchiveId = copyBlobIfNeeded(tempRiwsArchiveTableName, riwsArchiveDigest, "package_riws_archives");
		Long msiTemplateId = copyBlobIfNeeded(tempMsiTemplateTableName, msiTemplateDigest, "package_msi_templates");

		Long packageId = insertPackage(packageFileName, packageHeader, msiTemplateId, riwsArchiveId, replace, tempEntriesTableName, packageSigned);

		// Copies every remaining temporary entry under the new package id in one statement,
		// together with the CRC and digest filled in by insertEntry.
		dbOperations.update("INSERT INTO package_entries (package_id, name, body, crc32, body_digest) "
				+ "DIRECT SORTED SELECT ?, name, body, crc32, body_digest FROM " + tempEntriesTableName, packageId);
		return packageId;
	}

	/**
	 * Sends each buffered MIB to the Mibs service in archive order; the first failure stops the
	 * loop and rolls back the whole import.
	 */
	private void updateMibs(List<ByteArray> mibContents) throws IOException, InstallationPackageImportFailureException {
		for (ByteArray mibContent : mibContents) {
			updateMib(mibContent.getInputStream());
		}
	}

	private void updateMib(InputStream mibContentStream) throws IOException, InstallationPackageImportFailureException {
		try {
			mibs.updateMib(mibContentStream);
		} catch (MibUpdateException e) {
			throw new InstallationPackageImportFailureException(e);
		}
	}

	/**
	 * Returns whether the signature verified. An unsigned package is rejected only if it carries
	 * MIBs or wizard classes and the unsigned flag is off; for example, unsigned with no MIBs and
	 * no ClassPath returns false and the import goes on.
	 */
	private boolean checkSignature(JarVerifier verifier, boolean mibsIncluded, String classPath) throws IOException,
			InstallationPackageImportFailureException {
		try {
			boolean packageSigned = verifier.verifySignature();
			if (!packageSigned && !unsignedWithRiwsAndMibsAllowed && (mibsIncluded || classPath != null)) {
				throw new InstallationPackageImportFailureException(getResourceString("unsignedPackageContainsRIWs"));
			}
			return packageSigned;
		} catch (JarVerificationException e) {
			throw new InstallationPackageImportFailureException(e);
		}
	}

	/**
	 * This method removes the FSMA item from the products list.
	 */
	private static List<String> removeFsmaFromProductsList(List<String> products) {
		List<String> result = new ArrayList<String>();
		if (products != null) {
			for (String product : products) {
				// Compare case insensitive
				if ("FSMA".equalsIgnoreCase(product)) {
					continue;
				}
				result.add(product);
			}
		}
		return result;
	}

	/**
	 * Returns true only when the header was changed. With a single product or an empty value the
	 * header stays as it is; with a list such as P1,X,P2, where X is the code that
	 * removeFsmaFromProductsList drops, the value is rewritten as P1,P2.
	 */
	private static boolean fixPackageHeaderProducts(IniFile packageHeader) {
		String productCodeName = packageHeader.getString("General", "Products");
		if (isNullOrEmpty(productCodeName)) {
			return false;
		}
		List<String> products = StringUtils.parseCommaSeparatedValuesAsList(productCodeName);
		if (products.size() <= 1) {
			return false;
		}
		products = removeFsmaFromProductsList(products);
		packageHeader.setString("General", "Products", StringUtils.composeCommaSeparatedString(products));
		return true;
	}

	/**
	 * Directories, signature and manifest files and the extension folders matched by the pattern
	 * are kept out of the entries table.
	 */
	private boolean skipStoringInDb(ZipEntry entry) {
		String name = StringUtils.toLowerCase(entry.getName());
		return entry.isDirectory()
				|| SKIPPED_FILES.contains(name)
				|| SKIPPED_FILES_PATTERN.matcher(name).matches();
	}

	/**
	 * The name column ignores case, so later lookups by name, including the UPDATE in insertEntry
	 * and the LIKE used by the wizard packing, match in any casing.
	 */
	private String createTempEntriesTable(DbOperations dbOperations, List<String> tempTablesList) {
		String tempTableName = generateTempTableName("package_entries");
		dbOperations.update("CREATE TEMPORARY TABLE " + tempTableName + " (name VARCHAR_IGNORECASE NOT NULL, body BLOB NOT NULL, "
				+ "crc32 BIGINT NULL, body_digest VARCHAR NULL, config_id BIGINT NULL) "
				+ " TRANSACTIONAL");
		tempTablesList.add(tempTableName);
		return tempTableName;
	}

	private String createTempBlobTable(String baseName, List<String> tempTablesList) {
		String tempTableName = generateTempTableName(baseName);
		dbOperations.update("CREATE TEMPORARY TABLE " + tempTableName + " (body BLOB NOT NULL) TRANSACTIONAL");
		tempTablesList.add(tempTableName);
		return tempTableName;
	}

	private String generateTempTableName(String baseName) {
		// Hyphens in the random UUID become underscores because a hyphen cannot appear in an
		// unquoted SQL table name; the random part keeps imports that run at the same time in
		// separate tables.
		return "temp_" + baseName + '_' + UUID.randomUUID().toString().replace('-', '_');
	}

	/**
	 * Stores the entry body in two steps: the insert reads the stream and feeds the CRC as it
	 * goes, so the CRC and the verifier's digest for the entry are only final once the insert has
	 * finished, and the UPDATE writes them then.
	 */
	private void insertEntry(DbOperations dbOperations, String tempEntriesTableName, String normalizedEntryName, InputStream entryInputStream, JarVerifier verifier) {
		CRC32 crc32 = new CRC32();
		InputStream bodyStream = new CheckedInputStream(new CloseSuppressingInputStream(entryInputStream), crc32);
		dbOperations.update("INSERT INTO " + tempEntriesTableName + " (name, body) VALUES (?, ?)",
				normalizedEntryName, bodyStream);
		String bodyDigestStr = verifier.getCurrentEntryDigest();
		dbOperations.update("UPDATE " + tempEntriesTableName + " SET crc32=?, body_digest=?"
				+ " WHERE name=?",
				asLong(crc32.getValue()), bodyDigestStr, normalizedEntryName);
	}

	/**
	 * Stores a single blob and returns the verifier's digest of the current entry, which is read
	 * once the insert has consumed the stream.
	 */
	private String insertBlob(String tempTableName, InputStream inputStream, JarVerifier verifier) {
		InputStream bodyStream = new CloseSuppressingInputStream(inputStream);
		dbOperations.update("INSERT INTO " + tempTableName + " (body) VALUES (?)", bodyStream);
		return verifier.getCurrentEntryDigest();
	}

	/**
	 * Builds the packed wizard archive in a temporary file, streams it into the blob table while
	 * computing its SHA-1, and returns that digest in Base64 for the lookup that reuses identical
	 * archives.
	 */
	private String packRiws(String tempEntriesTableName, String classPath, String tempRiwsArchiveTableName) throws IOException, InstallationPackageImportFailureException {
		MessageDigest digest = getStandardMessageDigest(SHA1);
		File packFile = File.createTempFile("riws", ".pack.gz", temporaryFilesDirectory);
		InputStream bodyStream = null;
		try {
			packRiws(tempEntriesTableName, classPath, packFile);

			bodyStream = new DigestInputStream(new BufferedInputStream(new FileInputStream(packFile)), digest);
			dbOperations.getJdbcOperations().update("INSERT INTO " + tempRiwsArchiveTableName + " (body) VALUES (?)", bodyStream);
			// Closed before the digest is read, so an error while closing still fails the import;
			// the closeQuietly in finally only covers the failure paths.
			bodyStream.close();
			String digestInBase64 = Base64Encoder.encodeToBase64(digest.digest());

			// Runs only after the archive has been stored, so a failure while packing leaves the
			// entries in place until the rollback.
			deleteByClassPath(tempEntriesTableName, classPath);
			return digestInBase64;
		} finally {
			closeQuietly(bodyStream);
			// The temporary file is removed in every case; if deleting fails now, it is scheduled
			// for deletion when the JVM exits.
			if (!packFile.delete()) {
				packFile.deleteOnExit();
			}
		}
	}

	/**
	 * Writes the wizard classes to a temporary jar, then passes it through the Pack200 packer into
	 * a gzip-compressed file at packFile.
	 */
	private void packRiws(String tempEntriesTableName, String classPath, File packFile) throws IOException, InstallationPackageImportFailureException {
		File jarFile = File.createTempFile("riws", ".jar", temporaryFilesDirectory);
		JarFile jar = null;
		OutputStream out = null;
		try {
			packRiwsIntoJar(tempEntriesTableName, classPath, jarFile);
			Pack200.Packer packer = Pack200.newPacker();
			jar = new JarFile(jarFile);
			out = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(packFile)));
			packer.pack(jar, out);
			// Both are closed explicitly so the gzip trailer gets written and any close error is
			// thrown rather than swallowed.
			jar.close();
			out.close();
		} finally {
			closeQuietly(jar);
			closeQuietly(out);
			if (!jarFile.delete()) {
				jarFile.deleteOnExit();
			}
		}
	}

	/**
	 * Copies every temporary entry whose name starts with classPath into a jar, with classPath cut
	 * off the front of each name; for example, with classPath wiz/ the entry wiz/a/B.class becomes
	 * a/B.class. Fails if no entry matches.
	 */
	private void packRiwsIntoJar(String tempEntriesTableName, final String classPath, File jarFile) throws IOException, InstallationPackageImportFailureException {
		final FZipOutputStream out = new FZipOutputStream(new BufferedOutputStream(new FileOutputStream(jarFile)));
		// A one-element array, because the anonymous row handler can only capture final locals but
		// must report back that at least one row was seen.
		final boolean[] entriesExist = { false };
		try {
			dbOperations.getJdbcOperations().query(
					"SELECT name, LENGTH(body) AS body_length, body, crc32 FROM " + tempEntriesTableName
							+ " WHERE name LIKE ? ORDER BY name",
					new RowCallbackHandler() {
						private final byte[] buffer = new byte[16 * 1024];

						@Override
						public void processRow(ResultSet rs) throws SQLException {
							// Set before the checks below, so a dropped one-byte class still
							// counts as a match for the emptiness check.
							entriesExist[0] = true;
							String entryName = rs.getString("name");
							long bodyLength = rs.getLong("body_length");
							// The rename happens before the size check below, so a renamed entry
							// whose body is one byte long is dropped as well.
							if("FSA/Extensions/com/telteno/riws/common/awt/~fc0WizardNavigationButton.class".equalsIgnoreCase(normalizeEntryName(entryName))) {
								entryName = "FSA/Extensions/com/telteno/riws/common/awt/WizardNavigationButton.class";
								logger.warn("Corrupted RIWs detected, renaming ~fc0WizardNavigationButton.class to WizardNavigationButton.class");
							}
							if("FSA/Extensions/com/telteno/riws/common/awt/WizardNavigationButton.class".equalsIgnoreCase(normalizeEntryName(entryName)) && bodyLength == 1L) {
								logger.warn("Corrupted RIWs detected, dropping WizardNavigationButton.class of size 1");
								return;
							}
							InputStream bodyStream = rs.getBinaryStream("body");
							long crc32 = rs.getLong("crc32");
							try {
								String newEntryName = entryName.substring(classPath.length());
								ZipEntry jarEntry = new ZipEntry(newEntryName);
								// Zero timestamps keep the jar bytes the same for the same input;
								// STORED requires size and CRC before putNextEntry, and both come
								// from the values insertEntry saved.
								jarEntry.setTime(0L);
								jarEntry.setMethod(ZipEntry.STORED);
								jarEntry.setSize(bodyLength);
								jarEntry.setCrc(crc32);
								out.putNextEntry(jarEntry);
								copyStream(bodyStream, out, buffer);
							} catch (IOException e) {
								throw new LobRetrievalFailureException("Cannot copy riws entry " + entryName, e);
							} finally {
								closeQuietly(bodyStream);
							}
						}
					},
					classPath + "%");
			// No stored entry lies under the header's ClassPath, so the package cannot supply the
			// wizard it declares.
			if (!entriesExist[0]) {
				throw new InstallationPackageImportFailureException("'ClassPath' entry in section(s) 'InstallationWizard' and 'UninstallationWizard' does not point to wizard entities");
			}
			out.close();
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Returns null when neither wizard section has a ClassPath, which tells
	 * importPackageInTransaction to skip the packing.
	 */
	private String getRiwsClassPath(IniFile packageHeader) {
		String classPath = getNormalizedClassPath(packageHeader, "InstallationWizard");
		if (classPath == null) {
			classPath = getNormalizedClassPath(packageHeader, "UninstallationWizard");
		}
		return classPath;
	}

	private String getNormalizedClassPath(IniFile packageHeader, String sectionName) {
		return normalizeDirectoryName(packageHeader.getString(sectionName, "ClassPath"));
	}

	private void deleteByClassPath(String tempEntriesTableName, String classPath) {
		dbOperations.update("DELETE FROM " + tempEntriesTableName + " WHERE name LIKE ?", classPath + "%");
	}

	/**
	 * Looks up the digest first, so an identical blob already stored is shared even though this
	 * import staged its own copy. A null digest matches no row under SQL equality, so with no
	 * temporary table the result is null.
	 */
	private Long copyBlobIfNeeded(String tempTableName, String digest, String targetTableName) {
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
	 * The assertion allows at most one row per digest, which copyBlobIfNeeded keeps by inserting
	 * only when the lookup finds nothing.
	 */
	private Long getExistingBlobId(String digest, String tableName) {
		List<Long> values = dbOperations.query("SELECT id FROM " + tableName + " WHERE digest = ?", new SingleColumnRowMapper<Long>(), digest);
		AssertUtils.assertTrue(values.size() <= 1);
		if (values.size() == 1) {
			return values.get(0);
		}
		return null;
	}

	/**
	 * Copies the single staged row into the permanent table with its digest and returns the
	 * generated id.
	 */
	private Long copyBlob(String tempTableName, String digest, String targetTableName) {
		return asLong(dbOperations.insert("INSERT INTO " + targetTableName + " (body, digest) DIRECT SORTED"
				+ " SELECT body, ? FROM " + tempTableName, digest));
	}

	/**
	 * With replace set, an existing package of the same file name is deleted in this transaction
	 * before the new row goes in; without it, the name clash throws. The package size is the sum
	 * of the body lengths left in the temporary table.
	 */
	private Long insertPackage(String packageFileName, IniFile packageHeader, Long msiTemplateId, Long riwsArchiveId, boolean replace, String tempEntriesTableName, boolean packageSigned)
			throws InstallationPackageAlreadyExistsException {
		List<Long> existingPackageId = dbOperations.query("SELECT id FROM packages WHERE name = ?", new SingleColumnRowMapper<Long>(), packageFileName);
		AssertUtils.assertTrue(existingPackageId.size() <= 1);
		boolean packageExists = (existingPackageId.size() == 1);
		if (packageExists) {
			Long packageId = existingPackageId.get(0);
			if (replace) {
				dbOperations.update("DELETE FROM packages WHERE id=?", packageId);
			} else {
				throw new InstallationPackageAlreadyExistsException();
			}
		}
		long packageSize = dbOperations.queryForLong("SELECT SUM (LENGTH (body)) FROM " + tempEntriesTableName);
		return asLong(insertPackage.executeAndReturnKey(FCollections.asMap(
				entry("name", packageFileName),
				entry("product_oid", getProductOid(packageHeader)),
				entry("product_name_default", getProductName(packageHeader)),
				entry("product_version", getProductVersion(packageHeader)),
				entry("package_size", asLong(packageSize)),
				entry("msi_template_id", msiTemplateId),
				entry("riws_archive_id", riwsArchiveId),
				entry("signed", packageSigned)))
				.longValue()
		);
	}

	/**
	 * Drop failures are logged and not thrown, so cleanup in importPackage does not hide the
	 * import's own result or exception.
	 */
	private void dropTableQuietly(DbOperations dbOperations, String tempTableName) {
		if (tempTableName != null) {
			try {
				dbOperations.update("DROP TABLE " + tempTableName);
			} catch (DataAccessException e) {
				logger.error("Cannot drop temporary table " + tempTableName, e);
			}
		}
	}

	/**
	 * Saves the given configuration to get an id, exports by that id, and then always removes the
	 * saved configuration in its own transaction, ignoring any failure while removing it.
	 */
	@Override
	public void exportPackage(InstallationPackageConfig config, OutputStream packageOutputStream) throws
			InstallationPackageNotFoundException, IOException, PolicyFileGenerationException {
		checkParamIsNotNull(packageOutputStream);
		checkParamIsNotNull(config);

		InstallationPackageConfigPersistor configPersistor = new InstallationPackageConfigPersistor(dbOperations, policies, managementKeys, config);
		Long configId = configPersistor.savePackageConfig();
		try {
			exportPackage(configId, packageOutputStream);
		} catch (InstallationPackageConfigNotFoundException e) {
			// the configuration has just been saved
			throw new RuntimeException(e);
		} finally {
			try {
				removePackageConfig(configId);
			} catch (Throwable t) {
				// failure to remove the temporary configuration is ignored
			}
		}
	}

	private void removePackageConfig(final Long configId) {
		dbOperations.getTransactionOperations().execute(
				new LoggingTransactionCallback<Object>(
						logger,
						"removing installation package configuration",
						new TransactionCallbackWithoutResult() {
							@Override
							protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
								dbOperations.update("DELETE from package_configs WHERE id = ?", configId);
							}
						})
		);
	}

	@Override
	public void exportPackage(final long configId, final OutputStream packageOutputStream) throws
			InstallationPackageConfigNotFoundException, IOException {
		// Runs the export in a transaction so the entry bodies can be streamed from the database
		// while the rows are read.
		checkParamIsNotNull(packageOutputStream);
		try {
			dbOperations.getTransactionOperations().execute(
					new LoggingTransactionCallback<Object>(
							logger,
							"exporting installation package",
							new TransactionCallbackWithoutResult() {
								@Override
								public void doInTransactionWithoutResult(
										TransactionStatus status) {
									try {
										exportPackageInTransaction(packageOutputStream, asLong(configId));
									} catch (InstallationPackageConfigNotFoundException e) {
										throw new CheckedExceptionWrapper(e);
									} catch (IOException e) {
										throw new CheckedExceptionWrapper(e);
									}
								}
							})
			);
		} catch (CheckedExceptionWrapper e) {
			e.rethrowIfIs(InstallationPackageConfigNotFoundException.class);
			e.rethrowIfIs(IOException.class);
			throw e;
		}
	}

	private void exportPackageInTransaction(OutputStream packageOutputStream, Long configId) throws IOException,
			InstallationPackageConfigNotFoundException {
		try {
			// A missing configuration row makes queryForLong throw a result-size exception, which
			// is reported as a missing configuration.
			long packageId = dbOperations.queryForLong("SELECT package_id FROM package_configs WHERE id = ?", configId);
			FZipOutputStream zipOutput = new FZipOutputStream(packageOutputStream);
			exportEntries(zipOutput, packageId, configId);
			// The ZIP is finished, not closed, and the caller's output stream is left to the
			// caller.
			zipOutput.finish();
		} catch (IncorrectResultSizeDataAccessException e) {
			throw new InstallationPackageConfigNotFoundException();
		}
	}

	/**
	 * Selects the package's entries through the query builder using the configuration's included
	 * and excluded lists, with the package id, the default configuration id and this configuration
	 * id as parameters, and writes each row as a ZIP entry.
	 */
	private void exportEntries(final FZipOutputStream zipOutput, long packageId, Long configId) {
		Map<String, Object> configProperties = dbOperations.queryForMap("SELECT included_files, excluded_files FROM " +
				"package_configs WHERE id = ?", configId);
		Gson gson = new Gson();
		List<String> includedFiles = gson.fromJson(configProperties.get("included_files").toString(), LIST_OF_STRINGS_TYPE);
		List<String> excludedFiles = gson.fromJson(configProperties.get("excluded_files").toString(), LIST_OF_STRINGS_TYPE);
		String sql = EntrySelectionQueryBuilder.selectEntries()
				.withColumns("name", "LENGTH(body) AS body_length", "body", "crc32", "body_digest")
				.including(includedFiles)
				.excluding(excludedFiles);
		dbOperations.getJdbcOperations().query(sql, new RowCallbackHandler() {
					private String previousEntryName = null;
					private final byte[] buffer = new byte[16 * 1024];

					@Override
					public void processRow(ResultSet rs) throws SQLException {
						final String entryName = rs.getString("name");
						// Only a row whose name equals the previous row's name, ignoring case, is
						// skipped, so the first row of each name is the one written and duplicates
						// are caught only when they come next to each other in the query's order.
						if (entryName.equalsIgnoreCase(previousEntryName)) {
							// skip duplicated entries
							return;
						}
						previousEntryName = entryName;
						final InputStream bodyStream = rs.getBinaryStream("body");
						final long bodyLength = rs.getLong("body_length");
						final long crc32 = rs.getLong("crc32");
						try {
							ZipEntry zipEntry = new ZipEntry(entryName);
							zipEntry.setTime(0L);
							// .fip entries are written uncompressed, which requires the stored
							// length and CRC to be set up front; all other entries use the
							// stream's default method.
							if (alreadyCompressed(entryName)) {
								zipEntry.setMethod(ZipEntry.STORED);
								zipEntry.setSize(bodyLength);
								zipEntry.setCrc(crc32);
							}
							zipOutput.putNextEntry(zipEntry);
							copyStream(bodyStream, zipOutput, buffer);
						} catch (IOException e) {
							throw new LobRetrievalFailureException("Cannot retrieve body of package entry '" + entryName + "'", e);
						} finally {
							closeQuietly(bodyStream);
						}
					}
				},
				asLong(packageId),
				DEFAULT_CONFIG_ID,
				configId
		);
	}

	private boolean alreadyCompressed(String entryName) {
		return StringUtils.toLowerCase(entryName).endsWith(".fip");
	}

	/**
	 * Copies a package's MSI template blob to the stream; a missing package and a package without
	 * a template raise different exceptions.
	 */
	@Override
	public void getMsiTemplate(final long packageId, final OutputStream msiTemplateStream) throws
			InstallationPackageNotFoundException, MsiTemplateNotFoundException {
		checkParamIsNotNull(msiTemplateStream);
		try {
			dbOperations.getTransactionOperations().execute(
					new LoggingTransactionCallback<Object>(
							logger,
							"getting msi template",
							new TransactionCallbackWithoutResult() {
								@Override
								public void doInTransactionWithoutResult(
										TransactionStatus status) {
									try {
										Long templateId = getTemplateId(packageId);
										copyBlobToOutput(templateId, "package_msi_templates", msiTemplateStream);
									} catch (InstallationPackageNotFoundException e) {
										throw new CheckedExceptionWrapper(e);
									} catch (MsiTemplateNotFoundException e) {
										throw new CheckedExceptionWrapper(e);
									}
								}
							})
			);
		} catch (CheckedExceptionWrapper e) {
			e.rethrowIfIs(InstallationPackageNotFoundException.class);
			e.rethrowIfIs(MsiTemplateNotFoundException.class);
			throw e;
		}
	}

	/**
	 * Streams the body of the row with the given id; a read error names the object by table, as
	 * riws archive or msi template.
	 */
	private void copyBlobToOutput(final Long objectId, final String tableName, final OutputStream objectStream) {
		dbOperations.getJdbcOperations().query("SELECT body FROM " + tableName + " WHERE id = ?", new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				final InputStream bodyStream = rs.getBinaryStream("body");
				try {
					copyStream(bodyStream, objectStream, 16 * 1024);
				} catch (IOException e) {
					String objectName = tableName.equals("package_riws_archives") ? "riws archive" : "msi template";
					throw new LobRetrievalFailureException("Cannot retrieve body of " + objectName + " with id = '" + objectId + "'", e);
				} finally {
					closeQuietly(bodyStream);
				}
			}
		}, objectId);
	}

	/**
	 * queryForObject throws on zero rows, which means the package is missing; a row with a null
	 * column means the package has no template.
	 */
	private Long getTemplateId(long packageId) throws InstallationPackageNotFoundException, MsiTemplateNotFoundException {
		Long templateId;
		try {
			templateId = dbOperations.getJdbcOperations().queryForObject("SELECT msi_template_id FROM packages where id = ?", Long.class, asLong(packageId));
		} catch (EmptyResultDataAccessException e) {
			throw new InstallationPackageNotFoundException();
		}
		if (templateId == null) {
			throw new MsiTemplateNotFoundException();
		}
		return templateId;
	}

	/**
	 * Same flow as getMsiTemplate, but for the packed wizard archive made during import.
	 */
	@Override
	public void getRiws(final long packageId, final OutputStream riwsStream) throws
			InstallationPackageNotFoundException, RiwsNotFoundException {
		checkParamIsNotNull(riwsStream);
		try {
			dbOperations.getTransactionOperations().execute(
					new LoggingTransactionCallback<Object>(
							logger,
							"getting riws archive",
							new TransactionCallbackWithoutResult() {
								@Override
								public void doInTransactionWithoutResult(
										TransactionStatus status) {
									try {
										Long riwsArchiveId = getRiwsArchiveId(packageId);
										copyBlobToOutput(riwsArchiveId, "package_riws_archives", riwsStream);
									} catch (InstallationPackageNotFoundException e) {
										throw new CheckedExceptionWrapper(e);
									} catch (RiwsNotFoundException e) {
										throw new CheckedExceptionWrapper(e);
									}
								}
							})
			);
		} catch (CheckedExceptionWrapper e) {
			e.rethrowIfIs(InstallationPackageNotFoundException.class);
			e.rethrowIfIs(RiwsNotFoundException.class);
			throw e;
		}
	}

	/**
	 * Zero rows means the package is missing; a null column means the package had no wizard
	 * ClassPath.
	 */
	private Long getRiwsArchiveId(long packageId) throws InstallationPackageNotFoundException, RiwsNotFoundException {
		Long riwsArchiveId;
		try {
			riwsArchiveId = dbOperations.getJdbcOperations().queryForObject("SELECT riws_archive_id FROM packages where id = ?", Long.class, asLong(packageId));
		} catch (EmptyResultDataAccessException e) {
			throw new InstallationPackageNotFoundException();
		}
		if (riwsArchiveId == null) {
			throw new RiwsNotFoundException();
		}
		return riwsArchiveId;
	}

	/**
	 * Checks first that the package exists and then that the entry exists, so each case gets its
	 * own exception, and then copies the entry body to the stream.
	 */
	@Override
	public void getPackageEntry(final long packageId, final String entryName, final OutputStream entryBodyStream) throws
			InstallationPackageNotFoundException, PackageEntryNotFoundException {
		checkParamIsNotNull(entryBodyStream);
		try {
			dbOperations.getTransactionOperations().execute(
					new LoggingTransactionCallback<Object>(
							logger,
							"getting riws archive",
							new TransactionCallbackWithoutResult() {
								@Override
								public void doInTransactionWithoutResult(
										TransactionStatus status) {
									try {
										checkPackageExists(dbOperations, packageId);
										int count = dbOperations.queryForInt("SELECT count(*) FROM package_entries"
												+ " WHERE package_id = ? and name = ?", asLong(packageId), entryName);
										if (count == 0) {
											throw new PackageEntryNotFoundException();
										}
										copyPackageEntryBody(packageId, entryName, entryBodyStream);
									} catch (InstallationPackageNotFoundException e) {
										throw new CheckedExceptionWrapper(e);
									} catch (PackageEntryNotFoundException e) {
										throw new CheckedExceptionWrapper(e);
									}
								}
							})
			);
		} catch (CheckedExceptionWrapper e) {
			e.rethrowIfIs(InstallationPackageNotFoundException.class);
			e.rethrowIfIs(PackageEntryNotFoundException.class);
			throw e;
		}
	}

	/**
	 * Copies the body of every row matching the package id and name; getPackageEntry has already
	 * checked that at least one exists.
	 */
	private void copyPackageEntryBody(final long packageId, final String entryName, final OutputStream entryBodyStream) {
		dbOperations.getJdbcOperations().query(
				"SELECT body FROM package_entries where package_id = ? and name = ?",
				new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet rs) throws SQLException {
						final InputStream inputStream = rs.getBinaryStream("body");
						try {
							copyStream(inputStream, entryBodyStream, 16 * 1024);
						} catch (IOException e) {
							throw new LobRetrievalFailureException("Cannot retrieve body of " + entryName + " from package with id = '" + packageId + "'", e);
						}
					}
				},
				asLong(packageId),
				entryName);
	}

	/**
	 * Builds one InstallationPackage per package from the table columns and the stored header,
	 * which is read again for each row.
	 */
	@Override
	public List<InstallationPackage> getPackages() {
		return dbOperations.getTransactionOperations().execute(
				new LoggingTransactionCallback<List<InstallationPackage>>(
					logger,
					"getting installation packages",
					new TransactionCallback<List<InstallationPackage>>() {
						@Override
						public List<InstallationPackage> doInTransaction(TransactionStatus status) {
							// The inner join on package.hdr under the default configuration leaves
							// out any package without such an entry; the left join makes the
							// hotfix column null when there is no hotfix.ini.
							return dbOperations.query(
									"SELECT id, packages.name, signed, product_oid, product_name_default, product_version," +
											" package_size, package_headers.body AS package_header, hotfix_inis.body AS hotfix_ini" +
											" FROM packages JOIN package_entries AS package_headers" +
											" ON packages.id = package_headers.package_id" +
											" AND package_headers.name = ? AND package_headers.config_id = ?" +
											" LEFT JOIN package_entries AS hotfix_inis" +
											" ON packages.id = hotfix_inis.package_id" +
											" AND hotfix_inis.name = ? AND hotfix_inis.config_id = ? ",
									new RowMapper<InstallationPackage>() {
										@Override
										public InstallationPackage mapRow(ResultSet rs, int rowNum) throws SQLException {
											long packageId = rs.getLong("id");
											String packageName = rs.getString("name");
											boolean signed = rs.getBoolean("signed");
											String productOid = rs.getString("product_oid");
											String productNameDefault = rs.getString("product_name_default");
											FscVersion productVersion = FscVersion.parseFscVersion(rs.getString("product_version"));
											long packageSize = rs.getLong("package_size");
											IniFile packageHeader = readPackageHeader(rs.getBinaryStream("package_header"));
											// Products is returned raw here, while OID, name and
											// version were saved in table columns at import time.
											String productCodeName = packageHeader.getString("General", "Products");
											FscVersion minPmcVersion = FscVersion.parseFscVersion(packageHeader.getString("General", "FSAMinVersion"));
											String installationWizardClassName = packageHeader.getString("InstallationWizard", "ClassName");
											String uninstallationWizardClassName = packageHeader.getString("UninstallationWizard", "ClassName");
											HotfixDescription hotfixDescription = readHotfixDescription(rs.getBinaryStream("hotfix_ini"));
											String anonymousPolicyFile = packageHeader.getString(REMOTE_MANAGEMENT_SECTION, ANONYMOUS_POLICY_FILE_PROPERTY);
											// Support is true only when the RemoteManagement
											// section names a non-empty anonymous policy file.
											boolean anonymousPolicyFileSupported = !isNullOrEmpty(anonymousPolicyFile);

											return new InstallationPackage(
													packageId,
													packageName,
													packageSize,
													packageHeader.getString("General", "PacketName"),
													packageHeader.getString("General", "ID"),
													signed,
													productCodeName,
													productOid,
													productNameDefault,
													productVersion,
													getProductUninstallArgs(packageHeader),
													minPmcVersion,
													anonymousPolicyFileSupported,
													installationWizardClassName,
													uninstallationWizardClassName,
													getComponentsToDeletableFilesMap(packageHeader),
													hotfixDescription
												);
											}
										},
									"package.hdr", DEFAULT_CONFIG_ID, "hotfix.ini", DEFAULT_CONFIG_ID);
						}
					}));
	}

	/**
	 * The join in getPackages always supplies a header body, so a null stream here fails the
	 * parameter check.
	 */
	private IniFile readPackageHeader(InputStream packageHeaderStream) {
		checkParamIsNotNull(packageHeaderStream);
		try {
			return new IniFile(packageHeaderStream);
		} catch (IOException e) {
			throw new LobRetrievalFailureException("Cannot retrieve body of package entry 'package.hdr'", e);
		}
	}

	/**
	 * The General Products value is used as the section name; for example, with Products=P1 the
	 * OID is read from section [P1]. The three getters below follow the same lookup.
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
	 * Maps each component in the product section's Components list to the DeletableFiles list in
	 * the section named after that component; for example, Components=c1 and [c1]
	 * DeletableFiles=a.txt,b.txt give c1 to [a.txt, b.txt]. A missing value becomes an empty
	 * string before parsing.
	 */
	private Map<String, List<String>> getComponentsToDeletableFilesMap(IniFile packageHeader) {
		String productSectionName = packageHeader.getString("General", "Products");
		String componentsStr = normalizeNullToEmpty(packageHeader.getString(productSectionName,
				"Components"));
		Map<String, List<String>> componentsToDeletableFilesMap = new HashMap<String, List<String>>();
		for (String component : StringUtils.parseCommaSeparatedValuesAsList(componentsStr)) {
			// The whole comma-separated string is normalized as one entry name before it is split.
			String deletableFiles = normalizeEntryName(normalizeNullToEmpty(packageHeader.getString(component,
					"DeletableFiles")));
			componentsToDeletableFilesMap.put(component, StringUtils.parseCommaSeparatedValuesAsList(deletableFiles));
		}
		return componentsToDeletableFilesMap;
	}

	/**
	 * Deletes a package unless other rows still refer to it, in which case the caller gets
	 * InstallationPackageIsInUseException.
	 */
	@Override
	public void deletePackage(final long packageId) throws InstallationPackageIsInUseException {
		try {
			dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback<Object>(
					logger,
					"deleting installation package",
					new TransactionCallbackWithoutResult() {
						@Override
						public void doInTransactionWithoutResult(
								TransactionStatus status) {
							try {
								// asLong yields a boxed Long, so the private Long overload is
								// called here rather than this method.
								deletePackage(asLong(packageId));
							} catch (InstallationPackageIsInUseException e) {
								throw new CheckedExceptionWrapper(e);
							}
						}
					})
			);
		} catch (CheckedExceptionWrapper e) {
			e.rethrowIfIs(InstallationPackageIsInUseException.class);
			throw e;
		}
	}

	/**
	 * Deletes the policy table rows whose installation operations use this package's
	 * configurations, then deletes the package, all in one transaction.
	 */
	@Override
	public void deletePackageWithUsages(final long packageId) {
		dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback<Object>(
				logger,
				"deleting installation package with usages",
				new TransactionCallbackWithoutResult() {
					@Override
					public void doInTransactionWithoutResult(TransactionStatus status) {
						Long id = asLong(packageId);
						deletePackageUsages(id);
						try {
							deletePackage(id);
						} catch (InstallationPackageIsInUseException e) {
							// A remaining reference is turned into an unchecked exception, which
							// rolls back the usage deletions as well.
							throw new RuntimeException(e);
						}
					}
				})
		);
	}

	/**
	 * A foreign-key violation means the package is still referenced. Once the row is gone, any MSI
	 * template or wizard archive no package points to is removed; since blobs are shared by
	 * digest, they survive while another package still uses them.
	 */
	private void deletePackage(final Long id) throws InstallationPackageIsInUseException {
		try {
			dbOperations.update("DELETE FROM packages WHERE id = ?", id);
		} catch (DataIntegrityViolationException e) {
			throw new InstallationPackageIsInUseException();
		}
		dbOperations.update("DELETE FROM package_msi_templates"
				+ " WHERE NOT EXISTS (SELECT * FROM packages WHERE packages.msi_template_id = package_msi_templates.id)");
		dbOperations.update("DELETE FROM package_riws_archives"
				+ " WHERE NOT EXISTS (SELECT * FROM packages WHERE packages.riws_archive_id = package_riws_archives.id)");
	}

	/**
	 * Finds the rows through installation_operations linked to any configuration of the package
	 * and deletes them, so deletePackage no longer hits those references.
	 */
	private void deletePackageUsages(final Long packageId) {
		dbOperations.update(
				"DELETE FROM policy_table_rows WHERE EXISTS (SELECT * FROM installation_operations"
						+ " WHERE EXISTS (SELECT * FROM package_configs WHERE package_configs" +
						".package_id = ?" + " AND package_configs.id = installation_operations" +
						".config_id)" + " AND policy_table_rows.id = installation_operations" +
						".policy_table_row_id)", packageId);
	}

	/**
	 * Returns null when the package has no hotfix.ini, which is the left-join case in getPackages;
	 * otherwise it reads the product OID, English description and version range.
	 */
	private HotfixDescription readHotfixDescription(InputStream in) {
		if (in == null) {
			return null;
		}

		try {
			IniFile hotfixIni = new IniFile(in);
			return new HotfixDescription(
					hotfixIni.getString("Product", "ProductOID"),
					hotfixIni.getString("General", "Description_ENG"),
					hotfixIni.getString("Product", "VerMin"),
					hotfixIni.getString("Product", "VerMax"));
		} catch (IOException e) {
			throw new LobRetrievalFailureException("Cannot retrieve body of package entry 'hotfix.ini'", e);
		}
	}
}
