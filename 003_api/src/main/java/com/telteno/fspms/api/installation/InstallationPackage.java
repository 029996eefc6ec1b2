/*
 * Immutable, serializable metadata for an imported installation package, built only through the
 * nested Builder. Callers get a Builder from installationPackage(), set fields with chained calls
 * and call build, which copies every value into final fields. Identity rests on id alone, because
 * equals and hashCode ignore every other field. getDescription assembles localized multi-line text
 * from the name, version, package id, hotfix version range, size and signing state. The hotfix
 * description, when present, also decides isHotfix and which OID getTargetProduct resolves.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.io.FileSizeUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class InstallationPackage implements Serializable {

	private static final long serialVersionUID = -4018932505573554824L;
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
	private final String prepareMsiCommand;
	private final String msiPath;
	private final HotfixDescription hotfixDescription;

    private InstallationPackage(Builder builder) {
        // The Builder starts this map empty, so this check fails only when a caller has explicitly
        // passed null.
        Objects.requireNonNull(builder.componentsToDeletableFilesMap);

        id = builder.id;
        name = builder.name;
        packageSize = builder.packageSize;
        packageName = builder.packageName;
        packageId = builder.packageId;
        signed = builder.signed;
        productCode = builder.productCode;
        productOid = builder.productOid;
        productNameDefault = builder.productNameDefault;
	    productVersion = builder.productVersion;
        uninstallArgs = builder.uninstallArgs;
        minPmcVersion = builder.minPmcVersion;
        installationWizardClassName = builder.installationWizardClassName;
        uninstallationWizardClassName = builder.uninstallationWizardClassName;
        componentsToDeletableFilesMap = builder.componentsToDeletableFilesMap;
        anonymousPolicyFileSupported = builder.anonymousPolicyFileSupported;
	    prepareMsiCommand = builder.prepareMsiCommand;
	    msiPath = builder.msiPath;
	    hotfixDescription = builder.hotfixDescription;
    }

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getPackageSize() {
		return packageSize;
	}

	public String getPackageId() {
		return packageId;
	}

	public boolean isSigned() {
		return signed;
	}

	/**
	 * Builds the description in a fixed order, with each localized part looked up through
	 * ResourceUtils by key.
	 */
	public String getDescription() {
		StringBuilder description = new StringBuilder();

		// name & version
		if (!StringUtils.isBlank(packageName)) {
			// A blank package name is skipped, so the text then starts with the version.
			description.append(packageName).append(" ");
		}
		// The version is appended even when it is null, and StringBuilder renders that as the text
		// null.
		description.append(productVersion).append("\n\n");

		// id
		if (packageId != null) {
			description.append(ResourceUtils.getResourceString("id", packageId)).append("\n");
		}

		// applicable versions
		if (hotfixDescription != null) {
			// The blank-line check uses the raw strings while the range below uses parsed
			// versions, so a non-blank but unparsable bound adds the blank line without a range
			// line.
			if (!StringUtils.isBlank(hotfixDescription.getMinVersion())
					|| !StringUtils.isBlank(hotfixDescription.getMaxVersion())) {
				description.append("\n");
			}
			FscVersion minVersion = getParsedVersion(hotfixDescription.getMinVersion());
			FscVersion maxVersion = getParsedVersion(hotfixDescription.getMaxVersion());

			if (minVersion != null || maxVersion != null) {
				String versionsRange = null;
				// Examples: min 1.0 and max 2.0 give "1.0 - 2.0", min and max both 1.0 give "1.0",
				// and only max 2.0 gives "2.0".
				if (minVersion != null) {
					versionsRange = minVersion.toString();
				}
				if (maxVersion != null) {
					if (!StringUtils.isBlank(versionsRange)) {
						if (!maxVersion.equals(minVersion)) {
							versionsRange += " - " + maxVersion;
						}
					} else {
						versionsRange = maxVersion.toString();
					}
				}
				description.append(ResourceUtils
						.getResourceString("productVersionRangeForHotfix", versionsRange)).append("\n");
			}
		}

		// size
		description.append(ResourceUtils.getResourceString("packageSize",
				FileSizeUtils.byteCountToDisplaySize(packageSize)));
		// Newline after the size line; the signing line that follows gets no trailing newline.
		description.append("\n");

		// signed
		description.append(ResourceUtils.getResourceString(signed ? "packageSigned" : "packageUnsigned"));

		return description.toString();
	}

	/**
	 * Returns null both for blank text and for text that parseFscVersion rejects with
	 * IllegalArgumentException, so a malformed bound simply drops out of the description.
	 */
	private FscVersion getParsedVersion(String version) {
		try {
			if (StringUtils.isBlank(version)) {
				return null;
			} else {
				return FscVersion.parseFscVersion(version);
			}
		} catch (IllegalArgumentException ignore) {
		}
		return null;
	}

    public String getProductCode() {
	    return productCode;
    }

    public String getProductOid() {
        return productOid;
    }

	/**
	 * A hotfix resolves the product through its hotfix description's target OID; any other package
	 * resolves it through its own product OID.
	 */
	public Product getTargetProduct() {
		if (isHotfix()) {
			return Product.getProductByOid(getHotfixDescription().getTargetOid());
		} else {
			return Product.getProductByOid(getProductOid());
		}
	}

    public String getProductNameDefault() {
        return productNameDefault;
    }

    public FscVersion getProductVersion() {
        return productVersion;
    }

    public String getUninstallArgs() {
        return uninstallArgs;
    }

    public FscVersion getMinPmcVersion() {
        return minPmcVersion;
    }

    public String getInstallationWizardClassName() {
        return installationWizardClassName;
    }

    public String getUninstallationWizardClassName() {
        return uninstallationWizardClassName;
    }

    public Map<String, List<String>> getComponentsToDeletableFilesMap() {
        return componentsToDeletableFilesMap;
    }

    public boolean isAnonymousPolicyFileSupported() {
        return anonymousPolicyFileSupported;
    }

	/**
	 * True only when both prepareMsiCommand and msiPath are non-null and not blank.
	 */
	public boolean producesMsi() {
		return org.apache.commons.lang3.StringUtils.isNoneBlank(prepareMsiCommand, msiPath);
	}

	public String getPrepareMsiCommand() {
		return prepareMsiCommand;
	}

	public String getMsiPath() {
		return msiPath;
	}

	public boolean isHotfix() {
		return hotfixDescription != null;
	}

	public HotfixDescription getHotfixDescription() {
		return hotfixDescription;
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        InstallationPackage that = (InstallationPackage) o;

        // Equality uses id alone, so two packages with the same id but different contents are
        // equal.
        return id == that.id;

    }

    @Override
    public int hashCode() {
        // Same high/low XOR fold of the 64-bit id as Long.hashCode, consistent with the id-only
        // equals.
        return (int) (id ^ (id >>> 32));
    }

	@Override
	public String toString() {
		// The field printed as description is packageName.
		return "InstallationPackage" +
				" [id=" + id +
				", name='" + name + '\'' +
				", packageSize=" + packageSize +
				", description='" + packageName + '\'' +
				']';
	}

	/**
	 * Mutable staging area for InstallationPackage. Fields default to zero, false or null, except
	 * the deletable-files map, which starts empty. Each build call creates a new package that
	 * shares the current map reference.
	 */
	public static final class Builder {

	    private long id;

	    private String name;

	    private long packageSize;

	    private String packageName;

	    private String packageId;

	    private boolean signed;

	    private String productCode;

	    private String productOid;

	    private String productNameDefault;

	    private FscVersion productVersion;

	    private String uninstallArgs;

	    private FscVersion minPmcVersion;

	    private String installationWizardClassName;

	    private String uninstallationWizardClassName;

	    private Map<String, List<String>> componentsToDeletableFilesMap = Collections.emptyMap();

	    private boolean anonymousPolicyFileSupported;

	    private String prepareMsiCommand;

	    private String msiPath;

	    private HotfixDescription hotfixDescription;

		/**
		 * Private, so instances come only from installationPackage().
		 */
		private Builder() {
		}

		public static Builder installationPackage() {
			return new Builder();
		}

		public Builder id(long id) {
			this.id = id;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder packageSize(long packageSize) {
			this.packageSize = packageSize;
			return this;
		}

		public Builder packageName(String packageName) {
			this.packageName = packageName;
			return this;
		}

		public Builder packageId(String packageId) {
			this.packageId = packageId;
			return this;
		}

		public Builder signed(boolean signed) {
			this.signed = signed;
			return this;
		}

		public Builder productCode(String productCode) {
			this.productCode = productCode;
			return this;
		}

		public Builder productOid(String productOid) {
			this.productOid = productOid;
			return this;
		}

		public Builder productNameDefault(String productNameDefault) {
			this.productNameDefault = productNameDefault;
			return this;
		}

		public Builder productVersion(FscVersion productVersion) {
			this.productVersion = productVersion;
			return this;
		}

		public Builder uninstallArgs(String uninstallArgs) {
			this.uninstallArgs = uninstallArgs;
			return this;
		}

		public Builder minPmcVersion(FscVersion minPmcVersion) {
			this.minPmcVersion = minPmcVersion;
			return this;
		}

		public Builder installationWizardClassName(String installationWizardClassName) {
			this.installationWizardClassName = installationWizardClassName;
			return this;
		}

		public Builder uninstallationWizardClassName(String uninstallationWizardClassName) {
			this.uninstallationWizardClassName = uninstallationWizardClassName;
			return this;
		}

		public Builder componentsToDeletableFilesMap(Map<String, List<String>> componentsToDeletableFilesMap) {
			this.componentsToDeletableFilesMap = componentsToDeletableFilesMap;
			return this;
		}

		public Builder anonymousPolicyFileSupported(boolean anonymousPolicyFileSupported) {
			this.anonymousPolicyFileSupported = anonymousPolicyFileSupported;
			return this;
		}

		public Builder prepareMsiCommand(String prepareMsiCommand) {
			this.prepareMsiCommand = prepareMsiCommand;
			return this;
		}

        public Builder msiPath(String msiPath) {
	        this.msiPath = msiPath;
	        return this;
        }

		public Builder hotfixDescription(HotfixDescription hotfixDescription) {
			this.hotfixDescription = hotfixDescription;
			return this;
		}

	    public InstallationPackage build() {
	        return new InstallationPackage(this);
	    }
	}

}
