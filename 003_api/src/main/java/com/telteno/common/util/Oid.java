package com.telteno.common.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * A numbered object identifier such as "1.3.6.1.4.1.2213.11.2.4". MIB OIDs of products are laid
 * out under the enterprises arc as &lt;enterprises&gt;.&lt;company&gt;.&lt;product&gt;.&lt;branch&gt;...,
 * where branch 2 holds status values (2.4 the MIB version, 2.7 the build number) and branch 3 the
 * operations. Levels count components from 0, so a product OID is an OID at level 7.
 */
public final class Oid {

    /**
     * At most 18 digits per component always fits in a long. Empty strings, empty components
     * ("1..2") and trailing dots are rejected.
     */
    private static final Pattern VALID_OID = Pattern.compile("\\d{1,18}(\\.\\d{1,18})*");
    private static final int COMPANY_LEVEL = 6;
    private static final int PRODUCT_LEVEL = 7;
    private static final String MIB_VERSION_SUFFIX = "2.4";
    private static final String BUILD_NUMBER_SUFFIX = "2.7";
    private static final long OPERATIONS_BRANCH = 3;

    public static final Oid ENTERPRISES_OID = new Oid("1.3.6.1.4.1");
    public static final Oid TELTENO_OID = new Oid(ENTERPRISES_OID, "2213");

    /**
     * Compares numerically component by component, so "1.9" < "1.10". A prefix sorts before longer
     * OIDs, e.g. "1.3" < "1.3.6".
     */
    private static final Comparator<Oid> COMPARATOR = (oid1, oid2) -> {
        int length = Math.min(oid1.components.length, oid2.components.length);
        for (int i = 0; i < length; i++) {
            int result = Long.compare(oid1.components[i], oid2.components[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(oid1.components.length, oid2.components.length);
    };

    private final long[] components;

    public Oid(String numberedString) {
        if (!isValidOid(numberedString)) {
            throw new IllegalArgumentException("Invalid OID: \"" + numberedString + "\"");
        }
        components = Arrays.stream(numberedString.split("\\.")).mapToLong(Long::parseLong).toArray();
    }

    /**
     * The OID below parent, e.g. ENTERPRISES_OID and "2213.11" give "1.3.6.1.4.1.2213.11".
     */
    public Oid(Oid parent, String relativeNumberedString) {
        this(parent.getNumberedString() + "." + relativeNumberedString);
    }

    /**
     * Keeps the array as given. Callers here always pass a fresh copy, which keeps instances
     * immutable.
     */
    private Oid(long[] components) {
        this.components = components;
    }

    public String getNumberedString() {
        StringBuilder builder = new StringBuilder();
        for (long component : components) {
            if (builder.length() > 0) {
                builder.append('.');
            }
            builder.append(component);
        }
        return builder.toString();
    }

    /**
     * The last component.
     */
    public int getId() {
        return (int) components[components.length - 1];
    }

    /**
     * The prefix of this OID that ends at the given level, or null when this OID is shorter.
     */
    public Oid atLevel(int level) {
        // Levels count from 0, so level 6 of "1.3.6.1.4.1.2213.11" keeps 7 components,
        // "1.3.6.1.4.1.2213".
        return level < components.length ? new Oid(Arrays.copyOf(components, level + 1)) : null;
    }

    public boolean isUnder(Oid parent) {
        // Strictly below: an OID is never under itself.
        return components.length > parent.components.length
                && Arrays.equals(components, 0, parent.components.length, parent.components, 0, parent.components.length);
    }

    public static Comparator<Oid> comparator() {
        return COMPARATOR;
    }

    public static boolean isValidOid(String oid) {
        return oid != null && VALID_OID.matcher(oid).matches();
    }

    /**
     * Whether the OID is a product OID or an OID below one.
     */
    public static boolean isValidMibOid(String oid) {
        if (!isValidOid(oid)) {
            return false;
        }
        Oid parsed = new Oid(oid);
        // Needs at least 8 components under the 6 of enterprises. "1.3.6.1.4.1.2213" fails, while
        // "1.3.6.1.4.1.2213.11" passes.
        return parsed.isUnder(ENTERPRISES_OID) && parsed.atLevel(PRODUCT_LEVEL) != null;
    }

    /**
     * The company OID of a MIB OID, e.g. "1.3.6.1.4.1.2213", or null for other OIDs.
     */
    public static String getCompanyOid(String oid) {
        // atLevel cannot return null here, since isValidMibOid guarantees at least 8 components.
        return isValidMibOid(oid) ? new Oid(oid).atLevel(COMPANY_LEVEL).getNumberedString() : null;
    }

    /**
     * The product OID of a MIB OID, e.g. "1.3.6.1.4.1.2213.11", or null for other OIDs.
     */
    public static String getProductOid(String oid) {
        return isValidMibOid(oid) ? new Oid(oid).atLevel(PRODUCT_LEVEL).getNumberedString() : null;
    }

    /**
     * The OID of the MIB version status value of the product of a MIB OID, or null for other OIDs.
     */
    public static String getMibVersionOid(String oid) {
        String productOid = getProductOid(oid);
        // For example, "1.3.6.1.4.1.2213.11.3.1" gives "1.3.6.1.4.1.2213.11.2.4".
        return productOid != null ? productOid + "." + MIB_VERSION_SUFFIX : null;
    }

    public static boolean isMibVersionOid(String oid) {
        // String equality: true only for the exact version OID of its own product, and never for
        // null or non-MIB OIDs.
        return oid != null && oid.equals(getMibVersionOid(oid));
    }

    /**
     * The OID of the build number status value of the product of a MIB OID, or null for other
     * OIDs.
     */
    public static String getProductBuildOid(String oid) {
        String productOid = getProductOid(oid);
        return productOid != null ? productOid + "." + BUILD_NUMBER_SUFFIX : null;
    }

    /**
     * Whether a MIB OID lies in the operations branch of its product.
     */
    public static boolean isUnderOperations(String oid) {
        if (!isValidMibOid(oid)) {
            return false;
        }
        Oid parsed = new Oid(oid);
        // Index 8 is the branch right below the product. The product OID itself has only 8
        // components, so it is not under operations.
        return parsed.components.length > PRODUCT_LEVEL + 1 && parsed.components[PRODUCT_LEVEL + 1] == OPERATIONS_BRANCH;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Oid && Arrays.equals(components, ((Oid) o).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        return getNumberedString();
    }
}
