package com.telteno.fspms.api.installation;

import com.telteno.common.monitoring.Monitored;
import com.telteno.fspms.api.security.UserOwnsDomains;

import java.util.Map;
import java.util.Set;

/**
 * domainIds are varargs, so calling with no ids passes an empty array.
 */
@Monitored
public interface ProductStatistics {
    /**
     * Gets installed product statistics for specific domain.
     * <p>
     * Returned map contains actual product as key (not proxy) together with map of product version and count of hosts.
     * <p>
     * Returned product information doesn't include hotfix information.
     *
     * @param recursively specifies if subdomains should be included
     * @param domainIds  domain id
     * @return installed product statistics
     */
    Map<Product, Map<String, Integer>> getInstalledProducts(boolean recursively, @UserOwnsDomains long... domainIds);

    /**
     * Gets installed product statistics for specific domain. Returned product versions is count of hosts and proxies.
     * For a products which have proxy, returned products includes only the proxy products not the products itself.
     * <p>
     * Returned product information doesn't include hotfix information.
     *
     * @param recursively specifies if subdomains should be included
     * @param domainIds   domain ids
     * @return installed product statistics
     */
    Map<Product, Map<String, Integer>> getInstalledProductsWithProxy(boolean recursively, @UserOwnsDomains long... domainIds);

    /**
     * Returns the domains in which a certain {@code product} is installed
     *
     * @param product    the product to check
     * @param domainIds  domain ids
     * @return Set of domains of hosts where the products in installed
     */
    Set<Long> getDomainsForProduct(Product product, @UserOwnsDomains long... domainIds);
}
