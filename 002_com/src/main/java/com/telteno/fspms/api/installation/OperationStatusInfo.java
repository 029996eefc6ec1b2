/*
 * Immutable, serializable description of one installation operation: package, starting domain,
 * distribution flag, product identity and version, and operation type. Summaries and per-host
 * statuses both embed it, so its equals and hashCode decide when two results describe the same
 * operation. Five of the string and enum fields are treated as required. targetProductVersion may
 * be null and is handled null-safely throughout.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.lang.AssertUtils;

import java.io.Serializable;

public class OperationStatusInfo implements Serializable
{

    private static final long serialVersionUID = 357907765393220052L;

    private final String packageName;
    private final long startDomainId;
    private final boolean distributed;
    private final String productOid;
    private final String productNameDefault;
    private final ProductVersion targetProductVersion;
    private final String productVersion;
    private final InstallationOperationType operationType;

    /**
     * The argument order differs from the field order: targetProductVersion comes fourth, before
     * productOid. Neither startDomainId nor targetProductVersion is checked for null.
     */
    public OperationStatusInfo(
            String packageName,
            long startDomainId,
            boolean distributed,
            ProductVersion targetProductVersion,
            String productOid,
            String productNameDefault,
            String productVersion,
            InstallationOperationType operationType)
    {
        this.startDomainId = startDomainId;
        this.productNameDefault = productNameDefault;
        this.targetProductVersion = targetProductVersion;
        // These five values must be non-null because equals, hashCode and toString dereference
        // them with no null guard.
        AssertUtils.checkParamIsNotNull(packageName);
        AssertUtils.checkParamIsNotNull(productOid);
        AssertUtils.checkParamIsNotNull(productNameDefault);
        AssertUtils.checkParamIsNotNull(productVersion);
        AssertUtils.checkParamIsNotNull(operationType);
        this.packageName = packageName;
        this.distributed = distributed;
        this.productOid = productOid;
        this.productVersion = productVersion;
        this.operationType = operationType;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public long getStartDomainId()
    {
        return startDomainId;
    }

    public boolean isDistributed()
    {
        return distributed;
    }

    public String getProductOid()
    {
        return productOid;
    }

    public String getProductNameDefault()
    {
        return productNameDefault;
    }

    public String getProductVersion()
    {
        return productVersion;
    }

    /**
     *
     * @return null if it is unknown
     */
    public ProductVersion getTargetProductVersion()
    {
        return targetProductVersion;
    }

    public InstallationOperationType getOperationType()
    {
        return operationType;
    }

    /**
     * Compares all eight fields, cheap primitives and the enum first. Only targetProductVersion is
     * compared null-safely.
     */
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

        OperationStatusInfo that = (OperationStatusInfo) o;

        if (distributed != that.distributed)
        {
            return false;
        }
        if (startDomainId != that.startDomainId)
        {
            return false;
        }
        if (operationType != that.operationType)
        {
            // Compared by reference, since an enum has one instance per constant.
            return false;
        }
        if (!packageName.equals(that.packageName))
        {
            return false;
        }
        if (!productNameDefault.equals(that.productNameDefault))
        {
            return false;
        }
        if (!productOid.equals(that.productOid))
        {
            return false;
        }
        if (!productVersion.equals(that.productVersion))
        {
            return false;
        }
        // Two nulls count as equal; a null on only one side makes the objects unequal.
        if (targetProductVersion != null
                ? !targetProductVersion.equals(that.targetProductVersion)
                : that.targetProductVersion != null)
        {
            return false;
        }

        return true;
    }

    /**
     * Uses the same eight fields as equals, so equal objects always get equal hashes; the field
     * order differs from equals, which does not affect that.
     */
    @Override
    public int hashCode()
    {
        int result = packageName.hashCode();
        // Folds the 64-bit id into an int by XORing its high and low halves; for example,
        // startDomainId 5 has zero high bits and contributes 5.
        result = 31 * result + (int) (startDomainId ^ (startDomainId >>> 32));
        result = 31 * result + (distributed ? 1 : 0);
        result = 31 * result + productOid.hashCode();
        result = 31 * result + productNameDefault.hashCode();
        // A null target version contributes 0, which matches equals treating two nulls as equal.
        result = 31 * result + (targetProductVersion != null ? targetProductVersion.hashCode() : 0);
        result = 31 * result + productVersion.hashCode();
        result = 31 * result + operationType.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "OperationStatusInfo{" + "packageName='" + packageName + '\'' + ", startDomainId=" + startDomainId
                + ", distributed=" + distributed + ", productOid='" + productOid + '\'' + ", productNameDefault='"
                + productNameDefault + '\'' + ", targetProductVersion=" + targetProductVersion + ", productVersion='"
                + productVersion + '\'' + ", operationType=" + operationType + '}';
    }
}
