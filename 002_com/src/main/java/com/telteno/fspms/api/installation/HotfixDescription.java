package com.telteno.fspms.api.installation;

import java.io.Serializable;

/**
 * Description of hotfix metadata.
 */
public final class HotfixDescription implements Serializable {
	private static final long serialVersionUID = 2868614018458603951L;

	private final String targetOid;
	private final String detailedDescription;
	private final String minVersion;
	private final String maxVersion;
	
	/**
	 * Versions are kept as plain strings; they are parsed only when a description is built, and
	 * unparsable values are then ignored.
	 */
	public HotfixDescription(final String targetOid, final String detailedDescription, final String minVersion, final String maxVersion) {
		super();
		this.targetOid = targetOid;
		this.detailedDescription = detailedDescription;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
	}

	/**
	 * @return OID of product that this hotfix targets.
	 */
	public String getTargetOid() {
		return targetOid;
	}

	/**
	 * @return detailed description of this hotfix.
	 */
	public String getDetailedDescription() {
		return detailedDescription;
	}

	/**
	 * @return minimum version of product (as string) that can be patched with this hotfix package.
	 */
	public String getMinVersion() {
		return minVersion;
	}

	/**
	 * @return maximum version of product (as string) that can be patched with this hotfix package.
	 */
	public String getMaxVersion() {
		return maxVersion;
	}
}
