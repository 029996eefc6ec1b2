/*
 * Keeps one host_properties row per host in line with the display name and operating system
 * reported in its status. doUpdateStatus only records the host id and its OID-to-value map;
 * applyChanges, which must follow it, reads the stored row, builds the new values from the map,
 * inserts a row when none exists and updates it when either value differs. Operating systems are
 * translated to and from their database ids through the bidirectional dictionary taken from
 * OsRepository.
 */
package com.telteno.fspms.status;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.util.FCollections;
import com.telteno.fspm.platform.Architecture;
import com.telteno.fspm.platform.OperatingSystem;
import com.telteno.fspm.platform.OsType;
import com.telteno.fspm.platform.WindowsEdition;
import com.telteno.fspms.api.domain.HostNameUtils;
import com.telteno.fspms.api.mib.FsmaOids;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.OsRepository;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;

/**
 * Update status related to host properties (OS).
 *
 */
public final class HostPropertiesTableUpdater extends AbstractDbStatusUpdater {

	/**
	 * Loaded once at construction; an OS not in it gets a null key from getKey, so such a host is
	 * stored with a null operating_system_id.
	 */
	private final BidiMap<Integer, OperatingSystem> osDictionary;
	/**
	 * Set by doUpdateStatus and read by applyChanges; a second doUpdateStatus before applyChanges
	 * replaces the first host.
	 */
	private Long domainId;
	private Map<String, String> statusInfo;

	
	/**
	 * Builds the OS purely from fixed status keys: 0 is the fallback passed for the platform id,
	 * an absent version key becomes an empty string, and the edition is always undefined.
	 */
	public static OperatingSystem resolveOperatingSystem(Map<String, String> statusInfo) {
		int platformId = IntegerUtils.parseIntIfValid(statusInfo.get("1.3.6.1.4.1.2213.11.2.90.4"), 0);
		String version = statusInfo.getOrDefault("1.3.6.1.4.1.2213.11.2.90.5", "");
		OsType osType = OsType.getOsTypeById(statusInfo.get("1.3.6.1.4.1.2213.11.2.90.20"));
		Architecture architecture = Architecture.getArchitectureById(statusInfo.get("1.3.6.1.4.1.2213.11.2.90.30"));
		return OperatingSystem.operatingSystem(platformId,
				version,
				osType,
				architecture,
				WindowsEdition.PRODUCT_UNDEFINED,
				null,
				statusInfo.get("1.3.6.1.4.1.2213.11.2.90.55"));
	}

	public HostPropertiesTableUpdater(DbOperations dbOperations, OsRepository osRepository) {
		super(dbOperations);
		this.osDictionary = osRepository.getOsDictionary();
	}

	public void doUpdateStatus(Device device, StatusData statusData) {
		domainId = device.getId();
		statusInfo = statusData.getOidToValueMap();
	}

	public void applyChanges() {
		Optional<HostProperties> hostProperties = JdbcUtils.queryForOptional(dbOperations,
				"SELECT display_name, operating_system_id FROM host_properties WHERE domain_id = ?",
				(rs, rowNum) -> {
					// getObject keeps SQL NULL as null instead of the 0 that getInt would return,
					// so a row without an OS is not looked up as id 0.
					Integer operatingSystemId = (Integer) rs.getObject(2);
					OperatingSystem oldOs = osDictionary.get(operatingSystemId);
					return new HostProperties(rs.getString(1), oldOs);
				},
				domainId);
		// Built before the branch because both the insert and the comparison need it.
		HostProperties newHostProperties = new HostProperties(HostNameUtils.getDisplayName(statusInfo), resolveOperatingSystem(statusInfo));
		if (!hostProperties.isPresent()) {
			Integer operatingSystemId = osDictionary.getKey(newHostProperties.getOs());
			dbOperations.update("INSERT INTO host_properties (domain_id, display_name, operating_system_id) VALUES (?, ?, ?)",
					domainId, newHostProperties.getDisplayName(), operatingSystemId);
		} else if (!newHostProperties.equals(hostProperties.get())) {
			Integer operatingSystemId = osDictionary.getKey(newHostProperties.getOs());
			dbOperations.update("UPDATE host_properties SET display_name = ?, operating_system_id = ? WHERE domain_id = ?",
					newHostProperties.getDisplayName(), operatingSystemId, domainId);
		}
	}

	public Set<String> getStatusOidsForUpdate() {
		return FCollections.joinAsSet(FsmaOids.PLATFORM_OIDS, FsmaOids.DISPLAY_NAME_OIDS);
	}

	/**
	 * Pair compared in applyChanges; equals and hashCode cover both fields and accept null values.
	 */
	static final class HostProperties {
		private final String displayName;
		private final OperatingSystem os;

		HostProperties(String displayName, OperatingSystem os) {
			this.displayName = displayName;
			this.os = os;
		}

		public String getDisplayName() {
			return displayName;
		}

		public OperatingSystem getOs() {
			return os;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			HostProperties that = (HostProperties) o;
			return Objects.equals(displayName, that.displayName) && Objects.equals(os, that.os);

		}

		@Override
		public int hashCode() {
			return Objects.hash(displayName, os);
		}
	}
}
