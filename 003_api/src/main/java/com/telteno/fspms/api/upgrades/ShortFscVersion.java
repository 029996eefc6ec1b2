/*
 * Compares FscVersion values on their major, minor and service release parts only, by wrapping
 * each in a copy whose fourth part is zero. Ordering, equality, hashing and text all delegate to
 * that copy, so two versions that differ only in the fourth part count as the same. The static
 * helpers build two wrappers and compare them.
 */
package com.telteno.fspms.api.upgrades;

import com.telteno.commons.java.util.version.FscVersion;

public final class ShortFscVersion implements Comparable<ShortFscVersion> {

  public static int compareAsShortVersions(FscVersion v1, FscVersion v2) {
    return new ShortFscVersion(v1).compareTo(new ShortFscVersion(v2));
  }

  public static boolean equalsAsShortVersions(FscVersion v1, FscVersion v2) {
    return new ShortFscVersion(v1).equals(new ShortFscVersion(v2));
  }

  private final FscVersion shortVersion;

  public ShortFscVersion(FscVersion version) {
    shortVersion = FscVersion.createFscVersion(version.getMajorVersion(), version.getMinorVersion(), version.getServiceReleaseVersion(), 0);
  }

  @Override
  public int compareTo(ShortFscVersion o) {
    return shortVersion.compareTo(o.shortVersion);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ShortFscVersion that = (ShortFscVersion) o;
    return shortVersion.equals(that.shortVersion);
  }

  @Override
  public int hashCode() {
    return shortVersion.hashCode();
  }

  @Override
  public String toString() {
    return shortVersion.toString();
  }
}
