/*
 * Rules for whether an installed product version can be upgraded by a given package. Either the
 * package targets the same product with a newer version, or the installed product is listed as
 * shiftable to the package's product. The shift table also answers which products a given product
 * can move to.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.util.FCollections;

import java.util.Map;
import java.util.Set;

public abstract class UpgradeConstraint
{

    /**
     * Maps an installed product to the products a package may replace it with, whatever their
     * versions.
     */
    private static final Map<Product, Set<Product>> SHIFT_UPGRADES = FCollections.asMap(
        FCollections.entry(Product.ANTI_VIRUS_FOR_MS_EXCHANGE, FCollections.asSet(Product.EMAIL_AND_SERVER_SECURITY)),
        FCollections.entry(
                Product.ANTI_VIRUS_FOR_WINDOWS_SERVERS,
                FCollections.asSet(Product.SERVER_SECURITY, Product.EMAIL_AND_SERVER_SECURITY)),
        FCollections.entry(Product.SERVER_SECURITY, FCollections.asSet(Product.EMAIL_AND_SERVER_SECURITY))
    );

    /**
     * Returns true for a same-product package with a newer version, or for a listed shift target;
     * a hotfix package always gives false.
     */
    public static boolean canBeUpgraded(ProductVersion productVersion, InstallationPackage aPackage)
    {
        if (aPackage.isHotfix())
        {
            return false;
        }
        // Needs a known installed version; with a null version this step is skipped and only the
        // shift table can allow the upgrade.
        if (aPackage.getTargetProduct() == productVersion.getProduct()
                && productVersion.getVersion() != null
                && aPackage.getProductVersion().compareTo(productVersion.getVersion()) > 0) //simple upgrade
        {
            return true; //product package contains newer version
        }
        // For example, installed ANTI_VIRUS_FOR_WINDOWS_SERVERS with a SERVER_SECURITY package
        // returns true, with no version check.
        if (SHIFT_UPGRADES.containsKey(productVersion.getProduct()))
        {
            Set<Product> targetProducts = SHIFT_UPGRADES.get(productVersion.getProduct());
            return targetProducts.contains(aPackage.getTargetProduct());
        }
        return false;
    }

    /**
     * Returns null, not an empty set, for a product with no entry in the shift table.
     */
    public static Set<Product> getTargetProducts(Product product)
    {
        return SHIFT_UPGRADES.get(product);
    }
}
