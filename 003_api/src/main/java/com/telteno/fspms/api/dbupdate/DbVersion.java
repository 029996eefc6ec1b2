/*
 * Holds a version string of the form yyyy-MM-dd_nn and the release instant used to order versions.
 * The checking constructors turn a malformed version into null and take the release date from a
 * valid epoch second, or else from the version itself. The Jackson constructor stores both values
 * without checks.
 */
package com.telteno.fspms.api.dbupdate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class DbVersion implements Serializable, Comparable<DbVersion> {

  /**
   * Thirteen characters. The index tables below give the positions where the digits, the dashes
   * and the underscore must sit.
   */
  private static final int VERSION_LENGTH = "2005-04-22_01".length();
  private static final int[] DIGIT_INDEXES = new int[] { 0, 1, 2, 3, 5, 6, 8, 9, 11, 12 };
  private static final int[] DASH_INDEXES = new int[] { 4, 7 };
  private static final int UNDERSCORE_INDEX = 10;

  private static final long serialVersionUID = 1016589745457076553L;

  private final String version;
  private final Instant releaseDate;

  public DbVersion(String version) {
    this(version, 0);
  }

  public DbVersion(String version, long releaseDate) {
    this.version = checkVersion(version);
    this.releaseDate = computeReleaseDate(releaseDate);
  }

  @JsonCreator
  public DbVersion(@JsonProperty("version") String version,
                   @JsonProperty("releaseDate") Instant releaseDate) {
    this.version = version;
    this.releaseDate = releaseDate;
  }

  /**
   * Returns null rather than throwing for any string that is not yyyy-MM-dd_nn position by
   * position. Only character kinds are checked, so an impossible date gets through here and then
   * makes LocalDate.parse throw in computeReleaseDate, unless a valid epoch second was given.
   */
  private String checkVersion(String version) {
    if (version == null) return null;
    if (version.length() != VERSION_LENGTH) return null;
    for (int i = DIGIT_INDEXES.length; --i >= 0;) {
      if (!Character.isDigit(version.charAt(DIGIT_INDEXES[i]))) return null;
    }
    for (int i = DASH_INDEXES.length; --i >= 0;) {
      if (version.charAt(DASH_INDEXES[i]) != '-') return null;
    }
    if (version.charAt(UNDERSCORE_INDEX) != '_') return null;
    return version;
  }

  private Instant computeReleaseDate(long releaseDate) {
    // The epoch second is used only when it is positive and before the current time, so 0 or a
    // future value falls back to the version string.
    if (releaseDate > 0 && releaseDate < Instant.now().getEpochSecond()) {
      return Instant.ofEpochSecond(releaseDate);
    }
    if (version == null) return Instant.MIN;
    // version string format is yyyy-MM-dd_nn; nn is added as nanoseconds to the start of the day
    String[] dateNumber = version.split("_");
    // For example, 2005-04-22_01 becomes 2005-04-22T00:00:00.000000001Z, so updates from the same
    // day order by their counter.
    return LocalDate.parse(dateNumber[0], DateTimeFormatter.ofPattern("yyyy-MM-dd")).atStartOfDay().plusNanos(Integer.parseInt(dateNumber[1])).toInstant(ZoneOffset.UTC);
  }

  public String getVersion() {
    return version;
  }

  public Instant getReleaseDate() {
    return releaseDate;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DbVersion dbVersion = (DbVersion) o;
    return Objects.equals(version, dbVersion.version) &&
        Objects.equals(releaseDate, dbVersion.releaseDate);
  }

  @Override
  public int hashCode() {
    return Objects.hash(version, releaseDate);
  }

  @Override
  public String toString() {
    return ObjectUtils.reflectionToString(this);
  }

  @Override
  public int compareTo(@NotNull DbVersion o) {
    return releaseDate.compareTo(o.releaseDate);
  }
}
