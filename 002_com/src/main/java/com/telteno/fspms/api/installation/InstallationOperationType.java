package com.telteno.fspms.api.installation;

/**
 * Enumeration of installation operations.
 */
public enum InstallationOperationType {
	/**
	 * Uninstall packages take their file list from another section and omit the admin public key;
	 * all other types use the defaults below.
	 */
	UNINSTALL(0) {
		@Override
		public String getIncludedFilesHeaderSection() {
			return "UninstallationFiles";
		}
		@Override
		public boolean isIncludeAdminPub() {
			return false;
		}
	},
	INSTALL(1),
	HOTFIX(2),
	UPGRADE(3),
	REPAIR(4);

	private final int id;
	
	/**
	 * Ids are what getInstallationOperationTypeById matches, so they must stay unique and stable.
	 */
	InstallationOperationType(final int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	public String getResourceId() {
		return name();
	}
	
	/**
	 * @return Name of configuration section that lists what files should be included in result installation package.
	 */
	public String getIncludedFilesHeaderSection() {
		return "InstallationFiles";
	}
	
	/**
	 * @return <code>true</code> if admin public key should be included in package in addition to general files,
	 *  <code>false</code> otherwise.
	 */
	public boolean isIncludeAdminPub() {
		return true;
	}
	
	/**
	 * Get InstallationOperationType value by its integer ID.
	 * @param id ID to search for.
	 * @return Enum item matching passed id value, <code>null</code> if no values match.
	 */
	public static InstallationOperationType getInstallationOperationTypeById(final int id) {
		// Linear search; an unknown id returns null rather than throwing.
		for (final InstallationOperationType type : values()) {
			if (type.getId() == id) {
				return type;
			}
		}
			
		return null;
	}
}
