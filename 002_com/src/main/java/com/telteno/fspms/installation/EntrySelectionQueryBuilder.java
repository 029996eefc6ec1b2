package com.telteno.fspms.installation;

import com.telteno.common.lang.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * A package entries database query builder which lets to apply proper filtering using package includes/excludes files.
 */
final class EntrySelectionQueryBuilder {

	static EntrySelectionQueryBuilder selectEntries() {
		return new EntrySelectionQueryBuilder();
	}

	private final StringBuilder builder = new StringBuilder();

	/**
	 * Must be called first: the query's three placeholders are filled as package id and the two
	 * config ids searched, in that order.
	 */
	EntrySelectionQueryBuilder withColumns(String... columns) {
		this.builder.append("SELECT ").append(StringUtils.composeCommaSeparatedString(Arrays.asList(columns)))
			.append(" FROM package_entries WHERE package_id = ? AND config_id IN (?, ?) ");
		return this;
	}

	/**
	 * An empty list adds no filter, so every entry of the package and configs is selected.
	 */
	EntrySelectionQueryBuilder including(List<String> includedFiles) {
		if (includedFiles.isEmpty())
			return this;

		this.builder.append("AND (");
			boolean firstItem = true;
			for (String includedFile : includedFiles) {
				// Each name matches itself exactly or anything under it taken as a directory, e.g.
				// "bin\x" matches "bin/x" and names starting "bin/x/".
				includedFile = InstallationPackageUtils.normalizeEntryName(includedFile);
				// Quote the name for use inside an SQL string literal
				includedFile = includedFile.replace("'", "''");
				if (firstItem)
					firstItem = false;
				else
					this.builder.append(" OR ");
				String directoryName = InstallationPackageUtils.normalizeDirectoryName(includedFile);
				// LIKE '_' and '%' have to be escaped in a user string
				this.builder.append("name = '").append(includedFile).append("' OR name LIKE '").append(directoryName).append("%'");
			}

		this.builder.append(")");
		return this;
	}

	/**
	 * Ends the query and returns the SQL text; call after withColumns and including. Each
	 * exclusion removes the exact name and everything under it as a directory.
	 */
	String excluding(List<String> excludedFiles) {
		for (String excludedFile : excludedFiles) {
			excludedFile = InstallationPackageUtils.normalizeEntryName(excludedFile);
			// Quote the name for use inside an SQL string literal
			excludedFile = excludedFile.replace("'", "''");
			this.builder.append(" AND ");
			String directoryName = InstallationPackageUtils.normalizeDirectoryName(excludedFile);
			// LIKE '_' and '%' have to be escaped in a user string
			this.builder.append("name <> '").append(excludedFile).append("' AND name NOT LIKE '").append(directoryName).append("%'");
		}
		// Place the newest row for each name first
		this.builder.append(" ORDER BY name ASC, config_id DESC");
		return this.builder.toString();
	}
}
