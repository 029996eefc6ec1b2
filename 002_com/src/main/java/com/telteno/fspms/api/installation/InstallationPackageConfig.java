package com.telteno.fspms.api.installation;

import com.telteno.common.lang.AssertUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Installation package configuration to generate installation package for.
 * <ul>
 * <li><b>operationType</b> specifies, what kind of generation is to be performed.</li>
 * <li><b>entries</b> provide mapping from entry names to byte arrays (the core part of an entry).</li>
 * <li><b>excludedFiles</b> provide list of names of files (or entire directories) that should be skipped during installation package generation.</li>
 * </ul> 
 */
public final class InstallationPackageConfig implements Serializable {
	private static final long serialVersionUID = 1867596035190989001L;
	
	private final InstallationOperationType operationType;
	/**
	 * Entry names are case-insensitive: adding "A.txt" after "a.txt" replaces the earlier body but
	 * keeps the first key spelling.
	 */
	private final Map<String, byte[]> entries = new TreeMap<String, byte[]>(String.CASE_INSENSITIVE_ORDER);
	private List<String> excludedFiles = new ArrayList<String>();
	private long packageId;
	private Long id;

	private Long domainIdForBasePolicyFile;
	
	/**
	 * This constructor leaves packageId at 0 and the domain id null.
	 */
	public InstallationPackageConfig(final InstallationOperationType operationType) {
		AssertUtils.checkParamIsNotNull(operationType);
		this.operationType = operationType;
	}
	
	/**
	 * @param operationType type of installation operation.
	 * @param packageId ID of installation package.
	 */
	public InstallationPackageConfig(final InstallationOperationType operationType, final long packageId) {
		this(operationType, packageId, null);
	}
	
	/**
	 * @param operationType type of installation operation.
	 * @param packageId ID of installation package.
	 * @param domainIdForBasePolicyFile domain id, for which base policy file could be generated while creating installation package.
	 */
	public InstallationPackageConfig(final InstallationOperationType operationType, final long packageId, final Long domainIdForBasePolicyFile) {
		AssertUtils.checkParamIsNotNull(operationType);
		this.operationType = operationType;
		this.packageId = packageId;
		this.domainIdForBasePolicyFile = domainIdForBasePolicyFile;
	}	
	
	/**
	 * Add new file to the list of files to be included in final package.
	 * 
	 * @param entryName name of entry inside of package (case-insensitive).
	 * @param entryBody byte content (a copy is stored for given <code>entryName</code>).
	 */
	public void addPackageEntry(final String entryName, final byte[] entryBody) {
		AssertUtils.checkParamIsNotNull(entryName);
		AssertUtils.checkParamIsNotNull(entryBody);
		
		// A copy is stored, so later changes to the caller's array do not affect the package.
		entries.put(entryName, Arrays.copyOf(entryBody, entryBody.length));
	}
	
	/**
	 * Returns the live map; entries put in directly bypass the null checks and the copying.
	 */
	public Map<String, byte[]> getEntries() {
		return entries;
	}
	
	public List<String> getExcludedFiles() {
		return excludedFiles;
	}
	
	public void setExcludedFiles(final List<String> excludedFiles) {
		AssertUtils.checkParamIsNotNull(excludedFiles);
		// The list is stored as given, not copied.
		this.excludedFiles = excludedFiles;
	}
	
	public InstallationOperationType getOperationType() {
		return operationType;
	}
	
	public long getPackageId() {
		return packageId;
	}
	
	public void setPackageId(final long packageId) {
		this.packageId = packageId;
	}

	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	public Long getDomainIdForBasePolicyFile() {
		return domainIdForBasePolicyFile;
	}

	public void setDomainIdForBasePolicyFile(final Long domainIdForBasePolicyFile) {
		this.domainIdForBasePolicyFile = domainIdForBasePolicyFile;
	}
}
