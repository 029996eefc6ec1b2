/*
 * Immutable, serializable pairing of a product with an optional parsed version, with equality,
 * hashing and a total ordering. The ordering groups values by product declaration order and,
 * within a product, by version with an unknown version last.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.commons.java.util.version.FscVersion;

import java.io.Serializable;

public final class ProductVersion implements Serializable, Comparable<ProductVersion>
{
    private static final long serialVersionUID = 9063986144055974499L;
    private final Product product;
    private final FscVersion version;

    public ProductVersion(Product product, String version) throws IllegalArgumentException
    {
        AssertUtils.checkParamIsNotNull(product);
        this.product = product;
        // A null version stays null, meaning unknown; a non-null string is parsed into an
        // FscVersion.
        this.version = version != null ? FscVersion.parseFscVersion(version) : null;
    }

    public Product getProduct()
    {
        return product;
    }

    public FscVersion getVersion()
    {
        return version;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        ProductVersion that = (ProductVersion) o;

        if (product != that.product)
        {
            return false;
        }
        if (!ObjectUtils.equal(version, that.version))
        {
            return false;
        }

        return true;
    }

    /**
     * Matches equals: product hash, then the version hash, with 0 for a null version.
     */
    @Override
    public int hashCode()
    {
        int result = product.hashCode();
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    /**
     * Orders first by product declaration order, then by version. For example, two CLIENT_SECURITY
     * values, one with version null and one with "1.0", compare the null one as 1, so it sorts
     * after.
     */
    @Override
    public int compareTo(ProductVersion that)
    {
        int productComparisonResult = product.compareTo(that.product);
        if (productComparisonResult != 0)
        {
            return productComparisonResult;
        }
        else
        {
            // A reference check covers the both-null case, so null versions never reach compareTo.
            if (version == that.version)
            {
                return 0;
            }
            if (version == null)
            {
                return 1;
            }
            if (that.version == null)
            {
                return -1;
            }
            return version.compareTo(that.version);
        }
    }

    @Override
    public String toString()
    {
        return "ProductVersion [product=" + product + ", version=" + version + ']';
    }
}
