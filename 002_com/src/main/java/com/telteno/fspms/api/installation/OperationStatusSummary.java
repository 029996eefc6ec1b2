/*
 * Immutable, serializable tally of one operation's outcome: the operation's info plus counts of
 * successful, failed and in-progress hosts. PolicyBasedInstallations returns these keyed by
 * operation id. The counts are stored as given, with no check that they are non-negative or add up
 * to anything.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.lang.AssertUtils;

import java.io.Serializable;

public final class OperationStatusSummary implements Serializable
{

    private static final long serialVersionUID = -9068372945221366355L;

    private final OperationStatusInfo operationStatusInfo;
    private final int successCount;
    private final int failureCount;
    private final int inProgressCount;

    public OperationStatusSummary(
            OperationStatusInfo operationStatusInfo,
            int successCount,
            int failureCount,
            int inProgressCount)
    {
        // The info must be non-null because equals, hashCode and toString dereference it.
        AssertUtils.checkParamIsNotNull(operationStatusInfo);
        this.operationStatusInfo = operationStatusInfo;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.inProgressCount = inProgressCount;
    }

    public OperationStatusInfo getOperationStatusInfo()
    {
        return operationStatusInfo;
    }

    public int getSuccessCount()
    {
        return successCount;
    }

    public int getFailureCount()
    {
        return failureCount;
    }

    public int getInProgressCount()
    {
        return inProgressCount;
    }

    /**
     * Two summaries are equal only if the operation info and all three counts match.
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

        OperationStatusSummary that = (OperationStatusSummary) o;

        return
                operationStatusInfo.equals(that.operationStatusInfo)
                && successCount == that.successCount
                && failureCount == that.failureCount
                && inProgressCount == that.inProgressCount;
    }

    /**
     * Combines the info hash and the three counts with the 31-multiplier pattern over the same
     * four fields that equals uses, so equal summaries hash equally.
     */
    @Override
    public int hashCode()
    {
        int result = 31 * operationStatusInfo.hashCode();
        result = 31 * result + successCount;
        result = 31 * result + failureCount;
        result = 31 * result + inProgressCount;
        return result;
    }

    @Override
    public String toString()
    {
        return "OperationStatusSummary [" + ", OperationStatusInfo=" + operationStatusInfo.toString()
                + ", successCount=" + successCount + ", failureCount=" + failureCount + ", inProgressCount="
                + inProgressCount + ']';
    }

}
