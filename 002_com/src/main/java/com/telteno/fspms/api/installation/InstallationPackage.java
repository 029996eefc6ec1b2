package com.telteno.fspms.api.installation;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Installation package identification record and meta data.
 * <b>id</b> is used as primary means to uniquely identify certain package.
 * <b>packageId</b> combines productCode and build ID in one string.
 */
public final class InstallationPackage implements Serializable {
	private final long id;
	
	private final String name;
	private final long packageSize;
	private final String packageName;
	private final String packageId;
	private final boolean signed;
	private final String productCode;
	private final String productOid;
	private final String productNameDefault;
	private final FscVersion productVersion;
	private final String uninstallArgs;
	private final FscVersion minPmcVersion;
	private final String installationWizardClassName;
	private final String uninstallationWizardClassName;
	private final Map<String, List<String>> componentsToDeletableFilesMap;
	private final boolean anonymousPolicyFileSupported;
	private final HotfixDescription hotfixDescription;
	
	private static final long serialVersionUID = -4018932505573554824L;

	public InstallationPackage(final long id, final String name, final long packageSize, final String packageName, 
			final String packageId, final boolean signed, final String productCode, final String productOid,
			final String productNameDefault, final FscVersion productVersion, final String uninstallArgs,
			final FscVersion minPmcVersion, final boolean anonymousPolicyFileSupported,
			final String installationWizardClassName, final String uninstallationWizardClassName,
			final Map<String, List<String>> componentsToDeletableFilesMap,
			final HotfixDescription hotfixDescription) {
		
		// The map is required but stored without a copy, so later changes by the caller show
		// through the getter.
		AssertUtils.checkParamIsNotNull(componentsToDeletableFilesMap);
		
		this.id = id;
		this.name = name;
		this.packageSize = packageSize;
		this.packageName = packageName;
		this.packageId = packageId;
		this.signed = signed;
		this.productCode = productCode;
		this.productOid = productOid;
		this.productNameDefault = productNameDefault;
		this.productVersion = productVersion;
		this.uninstallArgs = uninstallArgs;
		this.minPmcVersion = minPmcVersion;
		this.installationWizardClassName = installationWizardClassName;
		this.uninstallationWizardClassName = uninstallationWizardClassName;
		this.componentsToDeletableFilesMap = componentsToDeletableFilesMap;
		this.anonymousPolicyFileSupported = anonymousPolicyFileSupported;
		this.hotfixDescription = hotfixDescription;
	}
	
	/**
	 * @param id installation package identification ID.
	 */
	public InstallationPackage(final long id) {
		// Placeholder whose size is -1 and which counts as signed; equality relies only on the id.
		this(id, null, -1, null, null, true, null, null, null, null, null, null, false, null, null, Collections.<String, List<String>>emptyMap(), null);
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * @return name of installation package.
	 */
	public String getName() {
		return name;
	}
 
	/**
	 * @return total size (in raw bytes) of installation package file.
	 */
	public long getPackageSize() {
		return packageSize;
	}
	
	/**
	 * @return combination of productCode and buildId in single string.
	 */
	public String getPackageId() {
		return packageId;
	}

	/**
	 * @return <code>true</code> if Installation Package is signed.
	 */
	public boolean isSigned() {
		return signed;
	}

	/**
	 * @return full description including packageName, version, packageId, hotfix version range, packageSize and signed presence.
	 */
	public String getDescription() {
		final StringBuilder result = new StringBuilder();
		if (!StringUtils.isNullOrEmpty(packageName)) {
			result.append(packageName);
			result.append(" ");
		}
		
		// A null product version is appended as the text "null".
		result.append(productVersion);
		result.append("\n");
		
		// The second newline leaves a blank line between the title and the details.
		result.append("\n");

		if (packageId != null) {
			result.append(ResourceUtils.getResourceString("id", packageId));
			result.append("\n");
		}
		
		if (hotfixDescription != null) {
			// The blank line is added when either bound string is non-empty, even if it later
			// fails to parse.
			if (!StringUtils.isNullOrEmpty(hotfixDescription.getMinVersion()) || !StringUtils.isNullOrEmpty(hotfixDescription.getMaxVersion())) {
				result.append("\n");
			}
			final FscVersion minVersion = getParsedVersion(hotfixDescription.getMinVersion());
			final FscVersion maxVersion = getParsedVersion(hotfixDescription.getMaxVersion());
			if ((minVersion != null) || (maxVersion != null)) {
				// For example, min 1.0 and max 2.0 give "1.0 - 2.0"; equal bounds give just "1.0";
				// only a max gives "2.0".
				String versionRange = null;
				if (minVersion != null) {
					versionRange = minVersion.toString();
				}
				if (maxVersion != null) {
					if (!StringUtils.isNullOrEmpty(versionRange)) {
						if (!maxVersion.equals(minVersion)) {
							versionRange += " - " + maxVersion;
						}
					} else {
						versionRange = maxVersion.toString();
					}
				}
				result.append(ResourceUtils.getResourceString("productVersionRangeForHotfix", versionRange)).append("\n");
			}
		}
		
		// Size is shown in whole KiB, truncated; e.g. 2047 bytes gives 1, and the -1 placeholder
		// gives 0.
		result.append(ResourceUtils.getResourceString("packageSize", LongUtils.asLong(packageSize / 1024)));
		result.append("\n");
		result.append(ResourceUtils.getResourceString(signed ? "packageSigned" : "packageUnsigned"));
		return result.toString();
	}
	
	/**
	 * Returns null for empty or unparsable input instead of throwing, so a bad bound just drops
	 * out of the range.
	 */
	private FscVersion getParsedVersion(final String source) {
		try {
			if (StringUtils.isNullOrEmpty(source)) {
				return null;
			} else {
				return FscVersion.parseFscVersion(source);
			}
		} catch (final IllegalArgumentException ex) {
			return null;
		}
	}
	
	/**
	 * @return short product code.
	 */
	public String getProductCode() {
		return productCode;
	}

	/**
	 * @return product OID.
	 */
	public String getProductOid() {
		return productOid;
	}

	/**
	 * @return a specific Product version targeted by this InstallationPackage.
	 * <ul>
	 * <li>If this instance is regular product package, then the Product version is looked up by its product OID.</li>
	 * <li>If this instance is hotfix, then the Product version is looked up by the hotfix target OID.</li>
	 * </ul>
	 */
	public Product getTargetProduct() {
		if (this.isHotfix()) {
			// Both branches append ".2.1" to an OID to form the version OID looked up.
			return Product.getProductByVersionOid(getHotfixDescription().getTargetOid() + ".2.1");
		} else {
			return Product.getProductByVersionOid(getProductOid() + ".2.1");
		}
	}

	/**
	 * @return default name of product.
	 */
	public String getProductNameDefault() {
		return productNameDefault;
	}

	/**
	 * @return version of product (or its revision) for which the installation package is designed.
	 */
	public FscVersion getProductVersion() {
		return productVersion;
	}

	/**
	 * @return optional arguments used for product uninstallation.
	 */
	public String getUninstallArgs() {
		return uninstallArgs;
	}

	/**
	 * @return minimum required PMS version (optional).
	 */
	public FscVersion getMinPmcVersion() {
		return minPmcVersion;
	}

	/**
	 * @return optional name of installation wizard class.
	 */
	public String getInstallationWizardClassName() {
		return installationWizardClassName;
	}

	/**
	 * @return optional name of uninstall wizard class.
	 */
	public String getUninstallationWizardClassName() {
		return uninstallationWizardClassName;
	}
	
	/**
	 * @return mapping from component names to deletable files.
	 */
	public Map<String, List<String>> getComponentsToDeletableFilesMap() {
		return componentsToDeletableFilesMap;
	}

	public boolean isAnonymousPolicyFileSupported() {
		return anonymousPolicyFileSupported;
	}
	
	public boolean isHotfix() {
		return hotfixDescription != null;
	}
	
	public HotfixDescription getHotfixDescription() {
		return hotfixDescription;
	}
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final InstallationPackage that = (InstallationPackage) o;

		// Identity is the id alone; two packages with equal ids but different metadata are equal.
		return id == that.id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits, consistent with equals.
		return (int) (id ^ (id >>> 32));
	}
	
	@Override
	public String toString() {
		return "InstallationPackage [id=" + id + ", name='" + name + '\'' + ", packageSize=" + packageSize + ", description='" + packageName + '\'' + ']';
	}
}
