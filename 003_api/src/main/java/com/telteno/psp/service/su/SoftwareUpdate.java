package com.telteno.psp.service.su;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * One software update known to the software updater. Identity is the digest (upper case), so an
 * update reported by a host (id -1, maybe without details) equals the stored one.
 */
public final class SoftwareUpdate implements Serializable {
    private static final long serialVersionUID = 2071536485211207352L;

    /** Id of an update that has not been stored yet. */
    public static final int UNKNOWN_ID = -1;

    private final int id;
    private final String digest;
    private final String bulletinId;
    private final String productName;
    private final String servicePackName;
    private final String patchName;
    private final Category category;
    private final Severity severity;
    private final String vendorName;
    private final String updateName;
    private final String descriptionUrl;
    private final String cveId;
    private final String kb;

    public SoftwareUpdate(int id, String digest, String bulletinId, String productName, String servicePackName,
                          String patchName, Category category, Severity severity, String vendorName,
                          String updateName, String descriptionUrl, String cveId, String kb) {
        this.id = id;
        this.bulletinId = bulletinId;
        this.productName = productName;
        this.servicePackName = servicePackName;
        // The digest below is trimmed and upper-cased when given, so a digest a host sends in
        // lower case still equals the stored one.
        this.patchName = patchName;
        // A missing digest is computed from the four identifying fields.
        this.digest = StringUtils.isBlank(digest)
                ? computeDigest(bulletinId, productName, servicePackName, patchName)
                : digest.trim().toUpperCase(Locale.ROOT);
        this.category = category;
        this.severity = severity;
        this.vendorName = vendorName;
        this.updateName = updateName;
        this.descriptionUrl = descriptionUrl;
        this.cveId = cveId;
        this.kb = kb;
    }

    /**
     * Base64 of the MD5 of the UTF-16LE concatenation of the fields (nulls as ""), upper-cased.
     */
    public static String computeDigest(String bulletinId, String productName, String servicePackName, String patchName) {
        // Fields are joined in this order with no separator. Changing either the order or the
        // joining changes every computed digest, and stored and host-computed digests would stop
        // matching.
        String joined = StringUtils.defaultString(bulletinId) + StringUtils.defaultString(productName)
                + StringUtils.defaultString(servicePackName) + StringUtils.defaultString(patchName);
        try {
            // UTF-16LE takes two bytes per char, e.g. "A" becomes 0x41 0x00.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(joined.getBytes(StandardCharsets.UTF_16LE));
            // The 16-byte MD5 gives 24 Base64 characters ending in "==". Once upper-cased, the
            // text is only compared, never decoded.
            return Base64.getEncoder().encodeToString(md5).toUpperCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Name of the software an update applies to: the product, followed by its service pack unless
     * the update itself is a service pack.
     */
    public static String getSoftware(String productName, String servicePackName, boolean isServicePack) {
        String product = StringUtils.defaultString(productName).trim();
        if (isServicePack || StringUtils.isBlank(servicePackName)) {
            return product;
        }
        // The final trim covers a blank product: (null, "SP1", false) gives "SP1", and ("Office",
        // " SP2 ", false) gives "Office SP2".
        return (product + " " + servicePackName.trim()).trim();
    }

    public int getId() {
        return id;
    }

    public String getDigest() {
        return digest;
    }

    public String getBulletinId() {
        return bulletinId;
    }

    public String getProductName() {
        return productName;
    }

    public String getServicePackName() {
        return servicePackName;
    }

    public String getPatchName() {
        return patchName;
    }

    public Category getCategory() {
        return category;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getUpdateName() {
        return updateName;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public String getCveId() {
        return cveId;
    }

    /**
     * The CVE ids in cveId, which hosts send separated by commas or spaces.
     */
    public List<String> getCveIds() {
        // Semicolons also separate, and the empty pieces a leading separator leaves are dropped,
        // e.g. ",CVE-1; CVE-2" gives [CVE-1, CVE-2]. The blank case returns an immutable list.
        return StringUtils.isBlank(cveId)
                ? Collections.emptyList()
                : Arrays.stream(cveId.trim().split("[,;\\s]+")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    public String getKb() {
        return kb;
    }

    /**
     * Details are what hosts report beyond the four identifying fields (installation logs carry
     * none of them).
     */
    public boolean hasDetails() {
        // Blank strings count as missing, so a host that sends only empty text fields reports no
        // details.
        return category != null || severity != null
                || Stream.of(vendorName, updateName, descriptionUrl, cveId, kb).anyMatch(StringUtils::isNotBlank);
    }

    public boolean hasNoDetails() {
        return !hasDetails();
    }

    /**
     * Compares every descriptive property; null and "" count as equal.
     */
    public boolean propertiesDiffer(SoftwareUpdate other) {
        // other must not be null. Enums compare by identity, and id and digest are not compared.
        return category != other.category
                || severity != other.severity
                || differ(bulletinId, other.bulletinId)
                || differ(productName, other.productName)
                || differ(servicePackName, other.servicePackName)
                || differ(patchName, other.patchName)
                || differ(vendorName, other.vendorName)
                || differ(updateName, other.updateName)
                || differ(descriptionUrl, other.descriptionUrl)
                || differ(cveId, other.cveId)
                || differ(kb, other.kb);
    }

    private static boolean differ(String a, String b) {
        return !StringUtils.defaultString(a).equals(StringUtils.defaultString(b));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // digest is never null after the constructor, and id is ignored. An UNKNOWN_ID update
        // therefore equals the stored update with the same digest.
        return digest.equals(((SoftwareUpdate) o).digest);
    }

    @Override
    public int hashCode() {
        return digest.hashCode();
    }

    @Override
    public String toString() {
        return "SoftwareUpdate{id=" + id + ", digest=" + digest + ", bulletinId=" + bulletinId
                + ", productName=" + productName + ", servicePackName=" + servicePackName
                + ", patchName=" + patchName + ", category=" + category + ", severity=" + severity
                + ", vendorName=" + vendorName + ", updateName=" + updateName + ", kb=" + kb + "}";
    }
}
