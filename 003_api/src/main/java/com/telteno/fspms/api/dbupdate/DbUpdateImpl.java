/*
 * Concrete DbUpdate that holds a series name (returned as the identifier), a display name and a
 * DbVersion, which supplies the version string and the release date. The parsing constructors
 * split a full update name into a name and a version, while the Jackson constructor takes the
 * three parts as stored. Equality and hashing cover all three fields.
 */
package com.telteno.fspms.api.dbupdate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

public class DbUpdateImpl implements DbUpdate {

  private static final long serialVersionUID = 3979543764980651445L;

  private final String seriesName;
  private final String name;
  private final DbVersion dbVersion;

  public DbUpdateImpl() {
    this("");
  }

  public DbUpdateImpl(String versionString) {
    this("", versionString);
  }

  public DbUpdateImpl(String seriesName, String fullName) {
    this(seriesName, fullName, 0);
  }

  /**
   * fullName must not be null. A name that does not match the update pattern gives a null version,
   * and DbVersion then sets the release date to Instant.MIN unless releaseVersion is a positive
   * epoch second in the past.
   */
  public DbUpdateImpl(String seriesName, String fullName, long releaseVersion) {
    this.seriesName = seriesName;
    Pair<String, String> nameAndVersion = DbUpdate.getNameAndVersion(Objects.requireNonNull(fullName));
    name = StringUtils.normalizeNullToEmpty(nameAndVersion.getLeft());
    dbVersion = new DbVersion(nameAndVersion.getRight(), releaseVersion);
  }

  /**
   * Jackson maps the JSON property identifier to seriesName, which matches getIdentifier. The
   * values are stored without parsing or null checks.
   */
  @JsonCreator
  public DbUpdateImpl(@JsonProperty("identifier") String seriesName,
                  @JsonProperty("name") String name,
                  @JsonProperty("dbVersion") DbVersion dbVersion) {
    this.seriesName = seriesName;
    this.name = name;
    this.dbVersion = dbVersion;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  @JsonIgnore
  public String getVersionString() {
    return dbVersion.getVersion();
  }

  @JsonIgnore
  public String getReleaseDateString() {
    Instant creationDate = getReleaseDate();
    // Instant.MIN marks an unknown date, for which this returns null. Any other date is formatted
    // in the server's default zone, with a medium date and a short time.
    if (creationDate.isAfter(Instant.MIN)) {
      final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT);
      return dateTimeFormatter.format(LocalDateTime.ofInstant(creationDate, ZoneId.systemDefault()));
    } else {
      return null;
    }
  }

  @Override
  public String getIdentifier() {
    return seriesName;
  }

  @JsonIgnore
  @Override
  public Instant getReleaseDate() {
    return dbVersion.getReleaseDate();
  }

  public DbVersion getDbVersion() {
    return dbVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DbUpdateImpl)) return false;
    DbUpdateImpl dbUpdate = (DbUpdateImpl) o;
    return Objects.equals(seriesName, dbUpdate.seriesName) &&
        Objects.equals(name, dbUpdate.name) &&
        Objects.equals(dbVersion, dbUpdate.dbVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hash(seriesName, name, dbVersion);
  }

  @Override
  public String toString() {
    return ObjectUtils.reflectionToString(this);
  }

}
