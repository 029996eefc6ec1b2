/*
 * Immutable, serializable value for one available upgrade: the product OID, operating system,
 * version, release date and product page. The constructor also derives a display name from the
 * OID. equals and hashCode use the same six fields. getVersionVisualRepresentation shows the
 * version without its fourth part.
 */
package com.telteno.fspms.api.upgrades;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.installation.Product;

import java.io.Serializable;
import java.net.URI;
import java.time.LocalDate;
import java.util.Objects;

public class Upgrade implements Serializable {


  private static final long serialVersionUID = 9193135806990290474L;

  public static final String PM_PRODUCT_OID = "1.3.6.1.4.1.2213.84";

  private final String productOid;
  private final String productName;
  private final String os;
  private final FscVersion version;
  private final LocalDate releaseDate;
  private final URI productPage;

  public Upgrade(String productOid, String os, FscVersion version, LocalDate released, URI productPage) {
    this.productOid = productOid;
    // The name is worked out once, here, and kept in a final field. It takes part in equals and
    // hashCode and is never looked up again.
    this.productName = resolveProductName(productOid);
    this.os = os;
    this.version = version;
    this.releaseDate = released;
    this.productPage = productPage;
  }

  /**
   * The OID held in PM_PRODUCT_OID maps to the "policyManager" resource string. Any other OID is
   * looked up in Product, and "Unknown product" is the fallback when no product matches.
   */
  private static String resolveProductName(String productOid) {
    if (PM_PRODUCT_OID.equals(productOid)) {
      return ResourceUtils.getResourceString("policyManager");
    } else {
      Product product = Product.getProductByOid(productOid);
      return product != null ? product.getName() : "Unknown product";
    }
  }

  public String getProductOid() {
    return productOid;
  }

  public String getOs() {
    return os;
  }

  public String getProductName() {
    return productName;
  }

  public FscVersion getVersion() {
    return version;
  }

  public LocalDate getReleaseDate() {
    return releaseDate;
  }

  public URI getProductPage() {
    return productPage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Upgrade upgrade = (Upgrade) o;
    // Objects.equals treats two nulls as equal, so an upgrade with no release date or page can
    // still match.
    return Objects.equals(releaseDate, upgrade.releaseDate)
      && Objects.equals(productOid, upgrade.productOid)
      && Objects.equals(os, upgrade.os)
      && Objects.equals(productName, upgrade.productName)
      && Objects.equals(version, upgrade.version)
      && Objects.equals(productPage, upgrade.productPage);
  }

  @Override
  public int hashCode() {
    return Objects.hash(productOid, os, productName, version, releaseDate, productPage);
  }

  @Override
  public String toString() {
    return ObjectUtils.reflectionToString(this);
  }

  public String getVersionVisualRepresentation() {
    return new ShortFscVersion(version).toString();
  }
}
