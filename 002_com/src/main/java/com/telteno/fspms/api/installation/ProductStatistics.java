package com.telteno.fspms.api.installation;

import java.util.Map;

/**
 * Reports how many hosts run each product version across the requested domains.
 */
public interface ProductStatistics
{
    /**
     *
     *
     * @param domainIds domainIds for which data is collected
     * @param includeSubdomains
     * @return Map of Product.getVersionOid().version: map of count of every product version installed on hosts
     */
    Map<Product, Map<VersionDefinition, Integer>> getInstalledProducts(boolean includeSubdomains, long... domainIds);

}
