/*
 * Mutable, serializable request that describes how to assemble a package. It holds the operation
 * type, package id, optional base-policy domain, product id, entries to add, excluded files and
 * installer options. The operation type is the only value required at construction; everything
 * else is set afterwards through setters or addPackageEntry.
 */
package com.telteno.fspms.api.installation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class InstallationPackageConfig implements Serializable {

	private static final long serialVersionUID = 1867596035190989001L;

	private final InstallationOperationType operationType;
	/**
	 * CASE_INSENSITIVE_ORDER makes "Setup.ini" and "setup.ini" the same key; a later put replaces
	 * the value but keeps the key spelling first stored.
	 */
	private final Map<String, byte[]> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final HashMap<String, String> additionalProperties = new HashMap<>();
	private List<String> excludedFiles = new ArrayList<>();
	private Long packageId;
	private Long id;
	private Long domainIdForBasePolicyFile;
	private Integer productId;

	/**
	 * This constructor leaves packageId null, whereas the other two box the given primitive id.
	 */
	public InstallationPackageConfig(InstallationOperationType operationType) {
		Objects.requireNonNull(operationType);

		this.operationType = operationType;
	}

	public InstallationPackageConfig(InstallationOperationType operationType, long packageId) {
		this(operationType, packageId, null);
	}

	/**
	 * @param domainIdForBasePolicyFile
	 *            Optional, may be <code>null</code>.
	 */
	public InstallationPackageConfig(InstallationOperationType operationType, long packageId,
			Long domainIdForBasePolicyFile) {
		Objects.requireNonNull(operationType);

		this.operationType = operationType;
		this.packageId = packageId;
		this.domainIdForBasePolicyFile = domainIdForBasePolicyFile;
	}

	public void addPackageEntry(String entryName, byte[] entryBody) {
		Objects.requireNonNull(entryName);
		Objects.requireNonNull(entryBody);
		// Stores a copy of the array, so later writes to the caller's array do not change the
		// stored entry.
		entries.put(entryName, Arrays.copyOf(entryBody, entryBody.length));
	}

	/** Entry name (case-insensitive) -> entry body. */
	public Map<String, byte[]> getEntries() {
		// Returns the live map, so callers' changes bypass the null checks and copying done in
		// addPackageEntry.
		return entries;
	}

	public List<String> getExcludedFiles() {
		return excludedFiles;
	}

	public void setExcludedFiles(List<String> excludedFiles) {
		Objects.requireNonNull(excludedFiles);
		// Keeps the caller's list reference rather than copying it, so later changes to that list
		// show through here.
		this.excludedFiles = excludedFiles;
	}

	public InstallationOperationType getOperationType() {
		return operationType;
	}

	public Long getPackageId() {
		return packageId;
	}

	public void setPackageId(Long packageId) {
		this.packageId = packageId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getDomainIdForBasePolicyFile() {
		return domainIdForBasePolicyFile;
	}

	public void setDomainIdForBasePolicyFile(Long domainIdForBasePolicyFile) {
		this.domainIdForBasePolicyFile = domainIdForBasePolicyFile;
	}

	/**
	 * @return Map with installer option names and values.
	 */
	public Map<String, String> getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperty(String name, String value) {
		additionalProperties.put(name, value);
	}

	public void setAdditionalProperties(Map<String, String> values) {
		// Merges into the existing options: names already present are overwritten and other
		// existing names are kept.
		additionalProperties.putAll(values);
	}

	public String getAdditionalProperty(String name) {
		return additionalProperties.get(name);
	}

	public Integer getProductId() {
		return productId;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}
}
