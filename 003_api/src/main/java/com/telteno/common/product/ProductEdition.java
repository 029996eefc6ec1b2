package com.telteno.common.product;

import com.telteno.common.lang.Entity;

import java.util.Set;

/**
 * Product editions as reported by hosts in "windows.secl.subscriptions.product_id". The id is
 * the FSC product number (the product's arc under the company OID) where the edition has one.
 */
public enum ProductEdition implements Entity<Integer> {
    /**
     * The id is the value hosts report, so it cannot be renumbered; the constants are not in id
     * order.
     */
    CLIENT_SECURITY_STANDARD(27, "Client Security", Platform.WINDOWS_WORKSTATION),
    CLIENT_SECURITY_PREMIUM(73, "Client Security Premium", Platform.WINDOWS_WORKSTATION),
    SERVER_SECURITY_STANDARD(67, "Server Security", Platform.WINDOWS_SERVER),
    SERVER_SECURITY_PREMIUM(77, "Server Security Premium", Platform.WINDOWS_SERVER),
    EMAIL_SERVER_SECURITY_STANDARD(68, "Email and Server Security", Platform.WINDOWS_SERVER),
    EMAIL_SERVER_SECURITY_PREMIUM(78, "Email and Server Security Premium", Platform.WINDOWS_SERVER),
    CLIENT_SECURITY_FOR_LINUX(101, "Linux Security", Platform.OTHER),
    SERVER_SECURITY_FOR_LINUX(102, "Server Security for Linux", Platform.OTHER),
    CLIENT_SECURITY_FOR_MAC(85, "Client Security for Mac", Platform.OTHER),
    ATLANT_FOR_VIRTUAL_ENVIRONMENTS(103, "Atlant for Virtual Environments", Platform.OTHER),
    ATLANT(104, "Atlant", Platform.OTHER),
    ATLANT_PREMIUM(105, "Atlant Premium", Platform.OTHER),
    POLICY_MANAGER_PROXY(46, "Policy Manager Proxy", Platform.OTHER);

    /**
     * Both Windows platforms count as Windows; only WINDOWS_SERVER counts as a server.
     */
    private enum Platform { WINDOWS_WORKSTATION, WINDOWS_SERVER, OTHER }

    private final int id;
    private final String productName;
    private final Platform platform;
    /**
     * No constant passes exclusions, so every set is empty. Set.of makes it immutable and would
     * reject a duplicate oid when the class loads.
     */
    private final Set<String> cosmosExcludes;

    ProductEdition(final int id, final String productName, final Platform platform, final String... cosmosExcludes) {
        this.id = id;
        this.productName = productName;
        this.platform = platform;
        this.cosmosExcludes = Set.of(cosmosExcludes);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getProductName() {
        return productName;
    }

    public boolean isWindows() {
        return platform != Platform.OTHER;
    }

    public boolean isServer() {
        return platform == Platform.WINDOWS_SERVER;
    }

    /**
     * Cosmos setting oids that this edition does not support and that are left out of its policy.
     */
    public Set<String> getCosmosExcludes() {
        return cosmosExcludes;
    }
}
