/*
 * Lists the installable products and gives ways to look them up. Each constant carries a
 * protectsHosts flag, the ComponentOid reporting its version, and its hotfix OIDs. A static block
 * derives two read-only sets: all version OIDs, and the product OIDs computed from them. Lookups
 * by version OID or product OID scan the constants in declaration order and return null when
 * nothing matches. Static sets also mark products that cannot be installed, or clean-installed,
 * remotely, and getCluster groups base and premium editions.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.util.FCollections;
import com.telteno.common.util.Oid;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.mib.ComponentOid;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public enum Product {
    CLIENT_SECURITY(true, ComponentOid.FSAVCS_VERSION, Collections.singletonList(ComponentOid.FSAVCS_HOTFIXES)),
    CLIENT_SECURITY_PREMIUM(true, ComponentOid.FSCSPREMIUM_VERSION, Collections.singletonList(ComponentOid.FSCSPREMIUM_HOTFIXES)),
    ANTI_VIRUS_FOR_WORKSTATIONS(true, ComponentOid.AV4WKS_VERSION, Collections.singletonList(ComponentOid.AV4WKS_HOTFIXES)),
    /**
     * This is one of the two constants with protectsHosts false, and it has three hotfix OIDs
     * where most constants have one.
     */
    INTERNET_GATEKEEPER(false, ComponentOid.FSIGK_VERSION, Arrays.asList(ComponentOid.FSIGK_HOTFIXES, ComponentOid.FSAV4IM_HOTFIXES, ComponentOid.FSCSS_HOTFIXES)),
    LINUX_SECURITY(true, ComponentOid.FSAVSS_LINUX_VERSION, Collections.singletonList(ComponentOid.FSAVSS_LINUX_HOTFIXES)),
    /**
     * It shares FSAVSS_LINUX_HOTFIXES with LINUX_SECURITY, so one hotfix OID can belong to two
     * products.
     */
    LINUX_SECURITY_64(true, ComponentOid.LINUX_SECURITY_64_VERSION, Collections.singletonList(ComponentOid.FSAVSS_LINUX_HOTFIXES)),
    /**
     * An empty list gives an empty hotfix set, so getHotfixOids returns an empty set for this
     * product, not null.
     */
    ATLANT(true, ComponentOid.ATLANT_VERSION, Collections.emptyList()),
    ATLANT_PREMIUM(true, ComponentOid.ATLANT_PREMIUM_VERSION, Collections.emptyList()),
    ATLANT_FOR_VIRTUAL_ENVIRONMENTS(true, ComponentOid.ATLANT_FOR_VIRTUAL_ENVIRONMENTS_VERSION, Collections.emptyList()),
    POLICY_MANAGER_PROXY(false, ComponentOid.FSPMP_VERSION, Collections.singletonList(ComponentOid.FSPMP_HOTFIXES)),
    EMAIL_AND_SERVER_SECURITY(true, ComponentOid.FSESS_VERSION, Collections.singletonList(ComponentOid.FSESS_HOTFIXES)),
    EMAIL_AND_SERVER_SECURITY_PREMIUM(true, ComponentOid.FSESSPREMIUM_VERSION, Collections.singletonList(ComponentOid.FSESSPREMIUM_HOTFIXES)),
    SERVER_SECURITY(true, ComponentOid.FSERVESEC_VERSION, Collections.singletonList(ComponentOid.FSERVESEC_HOTFIXES)),
    SERVER_SECURITY_PREMIUM(true, ComponentOid.FSERVESECPREMIUM_VERSION, Collections.singletonList(ComponentOid.FSERVESECPREMIUM_HOTFIXES)),
    SCANNING_AND_REPUTATION_SERVER(true, ComponentOid.FSSRS_VERSION, Collections.singletonList(ComponentOid.FSSRS_HOTFIXES)),
    CLIENT_SECURITY_MAC(true, ComponentOid.FSCSMAC_VERSION, Collections.singletonList(ComponentOid.FSCSMAC_HOTFIXES));

    /**
     * Minimum major version of Client Security that is a One Client version.
     */
    public static final int CLIENT_SECURITY_ONE_CLIENT_MIN_VERSION = 14;

    /**
     * These are sets, so a version OID used by two constants would appear only once.
     */
    private static final Set<ComponentOid> PRODUCT_COMPONENT_OIDS;
    private static final Set<String> PRODUCT_OIDS;
    /**
     * Only constants listed here are refused by isInstallableRemotely; LINUX_SECURITY_64 is not
     * listed, so it counts as remotely installable.
     */
    private static final Set<Product> NON_INSTALLABLE_REMOTELY = FCollections.asSet(LINUX_SECURITY, SCANNING_AND_REPUTATION_SERVER, CLIENT_SECURITY_MAC);
    private static final Set<Product> NON_CLEAN_INSTALLABLE_REMOTELY = FCollections.asSet(EMAIL_AND_SERVER_SECURITY, EMAIL_AND_SERVER_SECURITY_PREMIUM);
    /**
     * No product appears in two clusters, so getCluster's findAny has at most one match.
     */
    private static final List<List<Product>> PRODUCT_CLUSTERS = Arrays.asList(
        Arrays.asList(CLIENT_SECURITY, CLIENT_SECURITY_PREMIUM),
        Arrays.asList(SERVER_SECURITY, SERVER_SECURITY_PREMIUM),
        Arrays.asList(EMAIL_AND_SERVER_SECURITY, EMAIL_AND_SERVER_SECURITY_PREMIUM)
    );

    static {
        // This block runs after the constants and the static fields above it are set up, so
        // values() is complete here. Wrapping the set as unmodifiable lets the getters hand it out
        // directly.
        PRODUCT_COMPONENT_OIDS = Collections.unmodifiableSet(
                Arrays.stream(Product.values())
                        .map(Product::getVersionOid)
                        .collect(Collectors.toSet()));

        // Here Oid.getProductOid is applied to every full code directly, whereas the instance
        // method getProductOid first checks Oid.isValidMibOid.
        PRODUCT_OIDS = Collections.unmodifiableSet(
                PRODUCT_COMPONENT_OIDS.stream()
                        .map(ComponentOid::getFullCode)
                        .map(Oid::getProductOid)
                        .collect(Collectors.toSet()));
    }

    public static boolean isInstallableRemotely(Product product) {
        return !NON_INSTALLABLE_REMOTELY.contains(product);
    }

    public static boolean isCleanInstallableRemotely(Product product) {
        return !NON_CLEAN_INSTALLABLE_REMOTELY.contains(product);
    }

    public static Collection<ComponentOid> getProductComponentOids() {
        return PRODUCT_COMPONENT_OIDS;
    }

    public static Collection<String> getProductOids() {
        return PRODUCT_OIDS;
    }

    /**
     * The match is an exact string comparison against each constant's version OID full code.
     * Callers must handle the null returned when no constant matches.
     */
    public static Product getProductByVersionOid(String versionOid) {
        for (Product product : Product.values()) {
            if (product.getVersionOid().getFullCode().equals(versionOid)) {
                return product;
            }
        }

        return null;
    }

    /**
     * It compares against each constant's derived product OID; if two constants derived the same
     * value, the one declared first would be returned.
     */
    public static Product getProductByOid(String productOid) {
        for (Product product : Product.values()) {
            if (product.getProductOid().equals(productOid)) {
                return product;
            }
        }

        return null;
    }

    private final boolean protectsHosts;
    private final ComponentOid versionOid;
    private final Set<ComponentOid> hotfixOids;

    Product(boolean protectsHosts, ComponentOid versionOid, List<ComponentOid> hotfixOids) {
        this.protectsHosts = protectsHosts;
        this.versionOid = versionOid;
        // The list is copied into a HashSet, so duplicates collapse and iteration order is not the
        // list order; the unmodifiable wrapper lets getHotfixOids return it directly.
        this.hotfixOids = Collections.unmodifiableSet(new HashSet<>(hotfixOids));
    }

    public boolean protectsHosts() {
        return protectsHosts;
    }

    public String getName() {
        // The resource key is the constant's name, for example CLIENT_SECURITY.
        return ResourceUtils.getResourceString(name());
    }

    public String getProductOid() {
        // A valid MIB OID is reduced to its product OID. Any other full code is returned unchanged
        // and serves as the product OID itself.
        return Oid.isValidMibOid(versionOid.getFullCode()) ? Oid.getProductOid(versionOid.getFullCode()) : versionOid.getFullCode();
    }

    public ComponentOid getVersionOid() {
        return versionOid;
    }

    public Set<ComponentOid> getHotfixOids() {
        return hotfixOids;
    }

    /**
     * For example, SERVER_SECURITY_PREMIUM gives [SERVER_SECURITY, SERVER_SECURITY_PREMIUM], while
     * ATLANT, which is in no cluster, gives the one-element list [ATLANT]. Neither kind of
     * returned list can change size.
     */
    public List<Product> getCluster() {
        return PRODUCT_CLUSTERS.stream()
            .filter(cluster -> cluster.contains(this))
            .findAny()
            .orElse(Collections.singletonList(this));
    }
}
