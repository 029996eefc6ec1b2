/*
 * Checks an installation package before import. The caller passes each entry name to
 * checkPackageEntry and then calls validateMandatoryEntries, which fails unless a "package.hdr"
 * entry was seen. validatePackageHeader runs the header checks in a fixed order and stops at the
 * first failure. validateHotfixIni checks an optional hotfix.ini on its own. Each failure is an
 * InstallationPackageImportFailureException whose message names the entry at fault. The only
 * mutable state is the header-found flag, which is never reset.
 */
package com.telteno.fspms.service.installation;

import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.IniFile;
import com.telteno.common.util.Oid;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.installation.InstallationPackageImportFailureException;

/**
 * Validates the integrity of the installation package to be imported.
 */
final class InstallationPackageValidator {

    /**
     * validateFormatVersion tests for exact equality, so any other number, lower or higher, is
     * rejected as unsupported.
     */
    private static final int SUPPORTED_FORMAT_VERSION = 1;

    private final String packageName;

    /**
     * The running server's version. validateMinimumPmsVersion rejects a header whose
     * FSMSMinVersion is higher than this.
     */
    private final FscVersion pmsVersion;

    /**
     * checkPackageEntry only ever sets this to true. Once one entry has matched,
     * validateMandatoryEntries passes for the rest of this instance's life.
     */
    private boolean packageHeaderFound = false;

    /**
     * Constructor.
     * 
     * @param packageName is the name of the installation package
     * @param pmsVersion is the FSMS-version
     */
    InstallationPackageValidator(final String packageName, final FscVersion pmsVersion) {
        this.packageName = packageName;
        this.pmsVersion = pmsVersion;
    }

    /**
     * Records whether the entry name read from the installation package is the package header.
     * 
     * @param entryName to be checked
     */
    void checkPackageEntry(final String entryName) {

        // The comparison ignores case, so "PACKAGE.HDR" counts. The whole name must match, so an
        // entry such as "sub/package.hdr" does not.
        if (entryName.equalsIgnoreCase("package.hdr")) {
            packageHeaderFound = true;
        }
    }
    
    /**
     * Validates that all the mandatory entries are present.
     * 
     * @throws InstallationPackageImportFailureException if a mandatory entry is missing
     */
    void validateMandatoryEntries() throws InstallationPackageImportFailureException {
        
        // Call this only after every entry has gone through checkPackageEntry. If it runs earlier,
        // the header is reported missing even when it comes later in the package.
        if (!packageHeaderFound) {
            throw new InstallationPackageImportFailureException(
                    "Installation package is invalid: 'package.hdr' file is missing");
        }
    }

    /**
     * Validates that the installation package header is valid
     * 
     * @param packageHdrFile is the package header
     * 
     * @throws InstallationPackageImportFailureException if the package header is invalid
     */
    void validatePackageHeader(final IniFile packageHdrFile) throws InstallationPackageImportFailureException {

        // The order decides which error the caller sees when several entries are wrong. A bad
        // FormatVersion hides every later problem, and FSAMinVersion is checked before
        // FSMSMinVersion.
        this.validateFormatVersion(packageHdrFile);
        this.validateMinimumPmcVersion(packageHdrFile);
        this.validateMinimumPmsVersion(packageHdrFile);
        this.validateProduct(packageHdrFile);
        this.validateRiws(packageHdrFile);
    }

    /**
     * Validates the hotfix.ini file
     * 
     * @param hotfixIni to be validated
     * 
     * @throws InstallationPackageImportFailureException if the hotfix.ini is invalid
     */
    void validateHotfixIni(final IniFile hotfixIni) throws InstallationPackageImportFailureException {

        // Null means the package has no hotfix.ini. The checks below run only when a file is
        // given.
        if (hotfixIni == null) { // it's optional, so we just do nothing
            return;
        }

        final String productOid = hotfixIni.getString("Product", "ProductOID");

        final String minVersionString = hotfixIni.getString("Product", "VerMin");

        final String maxVersionString = hotfixIni.getString("Product", "VerMax");

        // ProductOID is tested only for null, not for blank. An empty value therefore goes to
        // Oid.isValidMibOid instead of being reported as missing.
        if (productOid == null) {
            throw new InstallationPackageImportFailureException(
                    "'ProductOID' entry is missing from section 'Product' in hotfix.ini");
        } else if (!Oid.isValidMibOid(productOid)) {
            throw new InstallationPackageImportFailureException(
                    "'ProductOID' entry in section 'Product' of hotfix.ini is not a valid OID: " + productOid);
        }

        // Unlike ProductOID, both version bounds are tested with StringUtils.isBlank before the
        // format check.
        if (StringUtils.isBlank(minVersionString)) {
            throw new InstallationPackageImportFailureException(
                    "'VerMin' entry in section 'Product' in hotfix.ini is missing.");
        } else if (!FscVersion.isValidFscVersion(minVersionString)) {
            throw new InstallationPackageImportFailureException(
                    "'VerMin' entry in section 'Product' in hotfix.ini is not a valid version: " + minVersionString);
        }

        if (StringUtils.isBlank(maxVersionString)) {
            throw new InstallationPackageImportFailureException(
                    "'VerMax' entry in section 'Product' in hotfix.ini is missing.");
        } else if (!FscVersion.isValidFscVersion(maxVersionString)) {
            throw new InstallationPackageImportFailureException(
                    "'VerMax' entry in section 'Product' in hotfix.ini is not a valid version: " + maxVersionString);
        }

        // parse to check if min version is higher than max version

        final FscVersion minVersion = FscVersion.parseFscVersion(minVersionString);

        // Both strings already passed isValidFscVersion above, so these parses are expected to
        // succeed.
        final FscVersion maxVersion = FscVersion.parseFscVersion(maxVersionString);

        // Only a minimum strictly above the maximum fails. A range whose two ends are the same
        // version is accepted.
        if (minVersion.compareTo(maxVersion) > 0) {
            throw new InstallationPackageImportFailureException(
                    "[VerMin, VerMax] version range is invalid in section 'Product' of hotfix.ini: [" + minVersionString + ", "
                    + maxVersionString + "]");
        }
    }

    /**
     * Validates the 'format version'
     * 
     * @param packageheader to be validated
     * @throws InstallationPackageImportFailureException if the package header is invalid
     */
    private void validateFormatVersion(final IniFile packageheader) throws InstallationPackageImportFailureException {

        final String formatVersionString = packageheader.getString("General", "FormatVersion");

        // The catch turns a non-numeric FormatVersion into an import failure that quotes the raw
        // text.
        try {
            if (StringUtils.isBlank(formatVersionString)) {
                throw new InstallationPackageImportFailureException(
                        "Installation package header is invalid: 'FormatVersion' entry is missing from section 'General'");
            } else {
                final int formatVersion = IntegerUtils.parseInt(formatVersionString);

                // For example, "2" parses to 2. That differs from 1, so it is reported as an
                // unsupported format rather than an invalid value.
                if (formatVersion != SUPPORTED_FORMAT_VERSION) {
                    throw new InstallationPackageImportFailureException("Installation package format version " + formatVersionString
                            + " is not supported");
                }
            }
        } catch (FNumberFormatException ex) {
            throw new InstallationPackageImportFailureException(
                    "Installation package header is invalid: 'FormatVersion' entry in section 'General' has invalid value: '"
                            + formatVersionString + "'");
        }
    }

    /**
     * Validates the 'minimum PMS version'
     * 
     * @param packageHdrFile to be validated
     * @throws InstallationPackageImportFailureException if the package header is invalid
     */
    private void validateMinimumPmsVersion(final IniFile packageHdrFile) throws InstallationPackageImportFailureException {

        final String minPmsVersionString = packageHdrFile.getString("General", "FSMSMinVersion");

        if (StringUtils.isBlank(minPmsVersionString)) {
            throw new InstallationPackageImportFailureException(
                    "Installation package header is invalid: 'FSMSMinVersion' entry is missing from section 'General'");
        } else {
            try {
                // Here a bad format shows up as IllegalArgumentException from parseFscVersion, not
                // as a prior isValidFscVersion test.
                final FscVersion minPmsVersion = FscVersion.parseFscVersion(minPmsVersionString);

                // The check rejects only when the server is older than the required minimum, so an
                // equal version passes. The message comes from the "newerPmsIsRequired" resource,
                // with the package name and required version as arguments.
                if (pmsVersion.compareTo(minPmsVersion) < 0) {
                    throw new InstallationPackageImportFailureException(ResourceUtils.getResourceString(
                            "newerPmsIsRequired", new Object[] { packageName, minPmsVersionString }));
                }
            } catch (IllegalArgumentException ex) {
                throw new InstallationPackageImportFailureException(
                        "Installation package header is invalid: 'FSMSMinVersion' entry in section 'General' has invalid format: '"
                                + minPmsVersionString);
            }
        }
    }

    /**
     * Validates the 'minimum PMC version'
     * 
     * @param packageHdrFile to be validated
     * @throws InstallationPackageImportFailureException if the package header is invalid
     */
    private void validateMinimumPmcVersion(final IniFile packageHdrFile) throws InstallationPackageImportFailureException {

        final String minPmcVersionString = packageHdrFile.getString("General", "FSAMinVersion");

        if (StringUtils.isBlank(minPmcVersionString)) {
            throw new InstallationPackageImportFailureException(
                    "Installation package header is invalid: 'FSAMinVersion' entry is missing from section 'General'");
        } else {
            try {
                // The parsed value is discarded. FSAMinVersion is checked only for presence and
                // format and is not compared with any running version.
                FscVersion.parseFscVersion(minPmcVersionString);
            } catch (IllegalArgumentException ex) {
                throw new InstallationPackageImportFailureException(
                        "Installation package header is invalid: 'FSAMinVersion' entry in section 'General' has invalid format: '"
                                + minPmcVersionString);
            }
        }
    }

    /**
     * Validates the 'product'-section of the package header
     * 
     * @param packageHdrFile to be validated
     * @throws InstallationPackageImportFailureException if the package header is invalid
     */
    private void validateProduct(final IniFile packageHdrFile) throws InstallationPackageImportFailureException {

        // The value of Products is used as the name of another section, and that section must hold
        // OID, Name and Version. For example, Products=Main makes the lookups below read section
        // [Main].
        final String productSectionName = packageHdrFile.getString("General", "Products");

        if (StringUtils.isBlank(productSectionName)) {
            throw invalidHeader("'Products' entry is missing from section 'General'");
        }

        // OID is only required to be non-blank here. Unlike ProductOID in hotfix.ini, its format
        // is not checked.
        if (StringUtils.isBlank(packageHdrFile.getString(productSectionName, "OID"))) {
            throw invalidHeader("'OID' entry is missing from product section '" + productSectionName + "'");
        }

        if (StringUtils.isBlank(packageHdrFile.getString(productSectionName, "Name"))) {
            throw invalidHeader("'Name' entry is missing from product section '" + productSectionName + "'");
        }

        final String versionStr = packageHdrFile.getString(productSectionName, "Version");

        if (StringUtils.isBlank(versionStr)) {
            throw invalidHeader("'Version' entry is missing from product section '" + productSectionName + "'");
        }

        if (!FscVersion.isValidFscVersion(versionStr)) {
            throw invalidHeader("'Version' entry in product section '" + productSectionName
                    + "' has invalid format: " + versionStr);
        }
    }

    /**
     * Validates the sections related to remote installer wizards
     * 
     * @param packageHdrFile to be validated
     * @throws InstallationPackageImportFailureException if the package header is invalid
     */
    private void validateRiws(final IniFile packageHdrFile) throws InstallationPackageImportFailureException {

        // Both class paths are normalized before they are compared, so differences that
        // normalizeDirectoryName removes do not count.
        final String instClassPath = InstallationPackageUtils.normalizeDirectoryName(packageHdrFile.getString(
                "InstallationWizard", "ClassPath"));

        final String uninstClassPath = InstallationPackageUtils.normalizeDirectoryName(packageHdrFile.getString(
                "UninstallationWizard", "ClassPath"));

        // This fails only when both wizards give a class path and the two differ. If either or
        // both are missing, the check passes.
        if (!StringUtils.isBlank(instClassPath)
                && !StringUtils.isBlank(uninstClassPath)
                && !instClassPath.equals(uninstClassPath)) {
            throw invalidHeader("'ClassPath' entry in section 'InstallationWizard' (" + instClassPath
                    + ") differs from the one in in section 'UninstallationWizard' (" + uninstClassPath + ")");
        }
    }

    /**
     * The exception is returned rather than thrown, so callers write "throw invalidHeader(...)"
     * and the compiler sees that the branch ends.
     */
    private static InstallationPackageImportFailureException invalidHeader(final String reason) {
        return new InstallationPackageImportFailureException("Installation package header is invalid: " + reason);
    }
}
