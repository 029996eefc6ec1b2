/*
 * Immutable, serializable tally of how many targets of one installation operation succeeded,
 * failed or are still in progress. The operation info must be non-null, and the three counts are
 * stored as given, with no range check.
 */
package com.telteno.fspms.api.installation;

import java.io.Serializable;
import java.util.Objects;

public final class InstallationOperationStatusSummary implements Serializable {

	private static final long serialVersionUID = -9068372945221366355L;

	private final InstallationOperationInfo operationInfo;

	private final int successCount;

	private final int failureCount;

	private final int inProgressCount;

	public InstallationOperationStatusSummary(InstallationOperationInfo operationInfo, int successCount,
			int failureCount, int inProgressCount) {
		// Rejecting null here lets equals, hashCode and toString call operationInfo without
		// checks.
		Objects.requireNonNull(operationInfo);
		this.operationInfo = operationInfo;
		this.successCount = successCount;
		this.failureCount = failureCount;
		this.inProgressCount = inProgressCount;
	}

	public InstallationOperationInfo getOperationInfo() {
		return operationInfo;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public int getInProgressCount() {
		return inProgressCount;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		InstallationOperationStatusSummary that = (InstallationOperationStatusSummary) o;

		return operationInfo.equals(that.operationInfo) && successCount == that.successCount
				&& failureCount == that.failureCount && inProgressCount == that.inProgressCount;

	}

	@Override
	public int hashCode() {
		// The info hash is multiplied by 31 before the counts are mixed in, so the result is
		// 31*31*31*31*h plus the weighted counts; equal objects still give equal hashes.
		int result = 31 * operationInfo.hashCode();
		result = 31 * result + successCount;
		result = 31 * result + failureCount;
		result = 31 * result + inProgressCount;
		return result;
	}

	@Override
	public String toString() {
		// The text begins with "[, " and then the embedded InstallationOperationInfo text.
		return "OperationStatusSummary [, OperationStatusInfo=" + operationInfo.toString()
				+ ", successCount=" + successCount + ", failureCount="
				+ failureCount + ", inProgressCount=" + inProgressCount
				+ "]";
	}

}
