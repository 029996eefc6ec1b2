/*
 * Shared entry-name constants and helpers for installation packages: the config id marking a
 * package's own entries, backslash-to-slash name normalization, lowercased directory prefixes for
 * LIKE matching, and a package existence check.
 */
package com.telteno.fspms.installation;

import static com.telteno.common.lang.LongUtils.asLong;
import static com.telteno.common.lang.StringUtils.toLowerCase;

import com.telteno.fspms.api.installation.InstallationPackageNotFoundException;
import com.telteno.fspms.db.DbOperations;

abstract class InstallationPackageUtils {

	static final String PACKAGE_HDR_ENTRY_NAME = "package.hdr";
	static final String PACKAGE_INI_ENTRY_NAME = "package.ini";
	static final String HOTFIX_INI_ENTRY_NAME = "hotfix.ini";
	static final String MSI_TEMPLATE_ENTRY_NAME = "fsa/msi/template.msi";

	/**
	 * Marks a package's own entries; each configuration adds rows under its generated id.
	 */
	static final Long DEFAULT_CONFIG_ID = asLong(0L);

	static String normalizeEntryName(String name) {
		return name.replace('\\', '/');
	}

	/**
	 * For example, "Lib\Sub" becomes "lib/sub/". Null is returned unchanged.
	 */
	static String normalizeDirectoryName(String classPath) {
		if (classPath != null) {
			classPath = toLowerCase(normalizeEntryName(classPath));
			if (!classPath.endsWith("/"))
				classPath += '/';    // Add trailing slash just in case.
		}

		return classPath;
	}

	static void checkPackageExists(DbOperations dbOperations, long packageId) throws InstallationPackageNotFoundException {
		// A count of zero means no such package and throws the checked not-found exception.
		if (dbOperations.queryForObject("SELECT count(*) FROM packages WHERE id = ?", Integer.class, asLong(packageId)) == 0)
			throw new InstallationPackageNotFoundException();
	}
}
