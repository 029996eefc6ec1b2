/*
 * Builds the SQL text that selects rows of package_entries for one package and two config ids,
 * optionally narrowed by file names to include and to exclude. Calls must run in order:
 * selectEntries(), then withColumns(), then optionally including(), then excluding(), which
 * appends the ordering and returns the finished string. The three "?" placeholders are left for
 * the caller to bind. File names are written into the text as quoted literals rather than bound.
 */
package com.telteno.fspms.service.installation;

import static com.telteno.common.lang.StringUtils.composeCommaSeparatedString;
import static com.telteno.fspms.service.installation.InstallationPackageUtils.normalizeDirectoryName;
import static com.telteno.fspms.service.installation.InstallationPackageUtils.normalizeEntryName;
import static java.util.Arrays.asList;

import java.util.List;

final class EntrySelectionQueryBuilder {

  static EntrySelectionQueryBuilder selectEntries() {
    return new EntrySelectionQueryBuilder();
  }

  private final StringBuilder builder = new StringBuilder();

  /**
   * Must be called first, because it writes the SELECT and WHERE head that later clauses extend.
   * The trailing space lets the next clause be appended directly.
   */
  EntrySelectionQueryBuilder withColumns(String... columns) {
    builder.append("SELECT ").append(composeCommaSeparatedString(asList(columns)))
        .append(" FROM package_entries")
        .append(" WHERE package_id = ? AND config_id IN (?, ?) ");

    return this;
  }

  /**
   * An empty list adds nothing, so every entry of the package passes. Otherwise each name matches
   * itself exactly or anything that starts with its directory form. The whole OR group is wrapped
   * in parentheses so it joins the WHERE head as a single AND condition.
   */
  EntrySelectionQueryBuilder including(List<String> includedFiles) {
    if (includedFiles.isEmpty()) {
      return this;
    }

    builder.append("AND (");
    boolean firstItem = true;

    for (String includedFile : includedFiles) {
      includedFile = normalizeEntryName(includedFile);

      if (firstItem) {
        firstItem = false;
      } else {
        builder.append(" OR ");
      }

      final String directoryName = normalizeDirectoryName(includedFile);

      builder.append("name = '").append(escapeLiteral(includedFile))
          .append("' OR name LIKE '").append(escapeLiteral(directoryName)).append("%'");
    }

    builder.append(")");

    return this;
  }

  /**
   * Ends the chain and returns the text. Each excluded name adds two AND conditions; an empty list
   * adds only the ORDER BY. Sorting config_id descending lists the higher config id first for each
   * name.
   */
  String excluding(List<String> excludedFiles) {
    for (String excludedFile : excludedFiles) {
      excludedFile = normalizeEntryName(excludedFile);

      builder.append(" AND ");

      final String directoryName = normalizeDirectoryName(excludedFile);

      builder.append("name <> '").append(escapeLiteral(excludedFile))
          .append("' AND name NOT LIKE '").append(escapeLiteral(directoryName)).append("%'");
    }

    builder.append(" ORDER BY name ASC, config_id DESC");

    return builder.toString();
  }

  /**
   * Doubling single quotes keeps a quote inside a name from closing the literal, e.g. it's becomes
   * it''s.
   */
  private static String escapeLiteral(String value) {
    return value.replace("'", "''");
  }

}
