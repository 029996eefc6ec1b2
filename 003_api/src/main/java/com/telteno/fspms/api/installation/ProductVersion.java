/*
 * Pairs a Product with an FscVersion parsed from a string, where the version may be null. Both
 * fields are final, and equals, hashCode and compareTo all use both of them. Ordering goes first
 * by product declaration order and then by version, with a null version sorting after any non-null
 * one. isOneClient tells whether the pair is in the One Client range.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.commons.java.util.version.FscVersion;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public final class ProductVersion implements Serializable, Comparable<ProductVersion> {
    private static final long serialVersionUID = 9063986144055974499L;

    private final Product product;
    private final FscVersion version;

    /**
     * Constructor.
     *
     * @param product the product
     * @param version the product version
     */
    public ProductVersion(Product product, String version) throws IllegalArgumentException {
        // A null product throws NullPointerException here. A null version string is kept as a null
        // version, and any other string is parsed with FscVersion.parseFscVersion.
        Objects.requireNonNull(product);
        this.product = product;
        this.version = version != null ? FscVersion.parseFscVersion(version) : null;
    }

    /**
     * Gets the product.
     */
    public Product getProduct() {
        return product;
    }

    /**
     * Gets the version of the product.
     */
    public FscVersion getVersion() {
        return version;
    }

    /**
     * Checks if the product is associated with One Client
     *
     * @return <code>True</code> if the product is One Client compliant, <code>False</code> otherwise
     */
    public boolean isOneClient() {
        // True only for the six listed products with a parsed major version of 14 or more, the
        // same value as Product.CLIENT_SECURITY_ONE_CLIENT_MIN_VERSION. For example,
        // CLIENT_SECURITY with major 14 gives true, with major 13 or a null version gives false,
        // and ATLANT gives false at any version.
        return Arrays
                .asList(Product.CLIENT_SECURITY, Product.CLIENT_SECURITY_PREMIUM,
                        Product.SERVER_SECURITY, Product.SERVER_SECURITY_PREMIUM,
                        Product.EMAIL_AND_SERVER_SECURITY, Product.EMAIL_AND_SERVER_SECURITY_PREMIUM)
                .contains(product) && (version != null && version.getMajorVersion() >= 14);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProductVersion that = (ProductVersion) o;

        // Product constants are compared by identity, which is sound for enum values.
        return product == that.product && ObjectUtils.equal(version, that.version);
    }

    @Override
    public int hashCode() {
        int result = product.hashCode();
        // This uses the standard 31-multiplier combination, with a null version counted as zero,
        // so it stays consistent with equals.
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(ProductVersion that) {
        // Enum compareTo follows declaration order, so for example CLIENT_SECURITY sorts before
        // ATLANT whatever their versions.
        int productComparisonResult = product.compareTo(that.product);

        if (productComparisonResult != 0) {
            return productComparisonResult;
        }

        // Two null versions, or the same instance, give 0. Otherwise a null version sorts last: a
        // null version compared with any parsed version of the same product returns 1.
        if (version == that.version) {
            return 0;
        } else if (version == null) {
            return 1;
        } else if (that.version == null) {
            return -1;
        } else {
            return version.compareTo(that.version);
        }
    }

    @Override
    public String toString() {
        return "ProductVersion [product=" + product + ", version=" + version + "]";
    }
}
