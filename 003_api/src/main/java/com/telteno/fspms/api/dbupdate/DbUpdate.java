/*
 * Describes a database update by name, version string, identifier and release date, orders updates
 * by release date, and splits raw update names into a name and a version.
 */
package com.telteno.fspms.api.dbupdate;

import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public interface DbUpdate extends Serializable, Comparable<DbUpdate> {

  // optional name, optional "Update " and a "yyyy-MM-dd_nn" version suffix
  Pattern UPDATE_NAME_PATTERN = Pattern.compile("(.+?)? ?(Update )?(\\d{4}-\\d{2}-\\d{2}_\\d{2})");

  String getName();

  String getVersionString();

  String getIdentifier();

  String getReleaseDateString();

  @Override
  default int compareTo(DbUpdate o) {
    return ObjectUtils.compareTo(getReleaseDate(), o == null ? null : o.getReleaseDate());
  }

  Instant getReleaseDate();

  /**
   * For example, "Engine Update 2005-04-22_01" gives ("Engine", "2005-04-22_01"), a bare version
   * gives a null name, and a name that does not match gives ("", null).
   */
  static Pair<String, String> getNameAndVersion(String name) {
    Matcher matcher = UPDATE_NAME_PATTERN.matcher(name);
    if (matcher.matches()) {
      return Pair.of(matcher.group(1), matcher.group(3));
    }
    return Pair.of("", null);
  }
}
