/*
 * Immutable, serializable description of one installation operation: the package, the domain it
 * starts from, whether it is distributed, the product and versions involved and the operation
 * type. The constructor requires every reference field except targetProductVersion to be non-null.
 * This lets equals and hashCode dereference those fields directly; only targetProductVersion gets
 * null handling there.
 */
package com.telteno.fspms.api.installation;

import java.io.Serializable;
import java.util.Objects;

public class InstallationOperationInfo implements Serializable {

	private static final long serialVersionUID = 357907765393220052L;

	private final String packageName;

	private final long startDomainId;

	private final boolean distributed;

	private final String productOid;

	private final String productNameDefault;

	/**
	 * Optional; the only reference field the constructor does not check for null.
	 */
	private final ProductVersion targetProductVersion;

	/**
	 * Version held as plain text, separate from the structured targetProductVersion.
	 */
	private final String productVersion;

	private final InstallationOperationType operationType;

	public InstallationOperationInfo(String packageName, long startDomainId,
			boolean distributed, ProductVersion targetProductVersion, String productOid,
			String productNameDefault, String productVersion, InstallationOperationType operationType) {
		this.startDomainId = startDomainId;
		// Each requireNonNull makes the constructor throw NullPointerException straight away,
		// rather than leaving equals or hashCode to fail later on a null field.
		this.productNameDefault = Objects.requireNonNull(productNameDefault);
		this.targetProductVersion = targetProductVersion;
		this.packageName = Objects.requireNonNull(packageName);
		this.distributed = distributed;
		this.productOid = Objects.requireNonNull(productOid);
		this.productVersion = Objects.requireNonNull(productVersion);
		this.operationType = Objects.requireNonNull(operationType);
	}

	public String getPackageName() {
		return packageName;
	}

	public long getStartDomainId() {
		return startDomainId;
	}

	public boolean isDistributed() {
		return distributed;
	}

	public String getProductOid() {
		return productOid;
	}

	public String getProductNameDefault() {
		return productNameDefault;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public ProductVersion getTargetProductVersion() {
		return targetProductVersion;
	}

	public InstallationOperationType getOperationType() {
		return operationType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		InstallationOperationInfo that = (InstallationOperationInfo) o;

		// The primitive and enum comparisons run first, so mismatches return before any string
		// comparison is made.
		if (distributed != that.distributed) {
			return false;
		}
		if (startDomainId != that.startDomainId) {
			return false;
		}
		if (operationType != that.operationType) {
			return false;
		}
		if (!packageName.equals(that.packageName)) {
			return false;
		}
		if (!productNameDefault.equals(that.productNameDefault)) {
			return false;
		}
		if (!productOid.equals(that.productOid)) {
			return false;
		}
		if (!productVersion.equals(that.productVersion)) {
			return false;
		}
		// Null-safe comparison, because targetProductVersion is the one optional field; two nulls
		// count as equal.
		return targetProductVersion != null ? targetProductVersion.equals(that.targetProductVersion)
				: that.targetProductVersion == null;

	}

	@Override
	public int hashCode() {
		int result = packageName.hashCode();
		// Folds the 64-bit id into an int by XORing its high and low halves, as Long.hashCode
		// does.
		result = 31 * result + (int) (startDomainId ^ (startDomainId >>> 32));
		result = 31 * result + (distributed ? 1 : 0);
		result = 31 * result + productOid.hashCode();
		result = 31 * result + productNameDefault.hashCode();
		result = 31 * result + (targetProductVersion != null ? targetProductVersion.hashCode() : 0);
		result = 31 * result + (productVersion.hashCode());
		result = 31 * result + operationType.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// The printed label is OperationStatusInfo rather than the class name, and
		// InstallationOperationStatusSummary embeds this text in its own toString.
		return "OperationStatusInfo{" +
				"packageName='" + packageName + '\'' +
				", startDomainId=" + startDomainId +
				", distributed=" + distributed +
				", productOid='" + productOid + '\'' +
				", productNameDefault='" + productNameDefault + '\'' +
				", targetProductVersion=" + targetProductVersion +
				", productVersion='" + productVersion + '\'' +
				", operationType=" + operationType +
				'}';
	}
}
