package com.telteno.fspms.status;

import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.status.TableSerializationUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Updates STATUS database table.
 *
 */
public final class StatusTableUpdater extends AbstractDbStatusUpdater {

	private final BidiMap<Integer, String> oidDictionary;
	private final ChangedStatusCallback changedStatusCallback;

	// updated status data
	private Long computerId;
	private Map<String, String> statusInfo;
	private boolean fullStatus;

	private static final Set<String> BROWSING_PROTECTION_OIDS = FCollections.asSet(
			"1.3.6.1.4.1.2213.61.2.16",
			"1.3.6.1.4.1.2213.61.2.30.10",
			"1.3.6.1.4.1.2213.61.2.40.10"
	);
	private static final Set<String> LAST_INFECTION_STATUS_OIDS = FCollections.asSet(
			"1.3.6.1.4.1.2213.12.2.115.200.210",
			"1.3.6.1.4.1.2213.12.2.115.200.220",
			"1.3.6.1.4.1.2213.12.2.115.200.200",
			"1.3.6.1.4.1.2213.12.2.115.200.230"
	);

	
	public StatusTableUpdater(DbOperations dbOperations, OidRepository oidRepository,
			ChangedStatusCallback changedStatusCallback) {
		super(dbOperations);
		this.oidDictionary = Objects.requireNonNull(oidRepository).getOidDictionary();
		this.changedStatusCallback = Objects.requireNonNull(changedStatusCallback);
	}

	/**
	 * Joins the values and tables of the status data into one map and remembers the host
	 * and whether the status is full.
	 *
	 * @param device the host
	 * @param statusData status changes for the host
	 */
	public void doUpdateStatus(Device device, StatusData statusData) {
		computerId = device.getId();
		statusInfo = TableSerializationUtils.joinStatusInfo(statusData.getOidToValueMap(), statusData.getOidToTableMap());
		fullStatus = statusData.isFullStatus();
	}

	/**
	 * Updates, inserts and deletes values in statuses database table.
	 */
	public void applyChanges() {
		Map<Integer, String> oldStatus = getHostStatus();
		Map<Integer, String> updatedStatusSettings = new HashMap<>();
		Map<Integer, String> newStatusSettings = new HashMap<>();
		Set<Integer> statusSettingsToDrop = new HashSet<>();
		// Matched entries are removed from oldStatus, so afterwards it holds only OIDs the update
		// did not mention.
		statusInfo.forEach((oid, newValue) -> {
			Integer oidId = oidDictionary.getKey(oid);
			String oldValue = oldStatus.remove(oidId);
			if (oldValue != null) {
				// A null new value deletes a stored status; a null for an OID not stored is
				// ignored.
				if (newValue == null) {
					// drop status setting from STATUS
					statusSettingsToDrop.add(oidId);
				} else if (!oldValue.equals(newValue)) {
					updatedStatusSettings.put(oidId, newValue);
					changedStatusCallback.statusValueChanged(oidId, newValue);
				}
			} else if (newValue != null) {
				newStatusSettings.put(oidId, newValue);
				changedStatusCallback.statusValueChanged(oidId, newValue);
			}
		});
		// At the moment oldStatus has only oids which are not present in statusInfo
		if (fullStatus) {
			// If full status is requested all statuses which are present in database but not present in
			// statusInfo should be dropped, except the last infection ones
			Set<Integer> staledSettings = oldStatus.keySet();
			// Only a full status may drop unmentioned values; last infection values survive it.
			statusSettingsToDrop.addAll(filterSettingsToDrop(staledSettings));
		}
		// Deletes run before updates and inserts; the callback reports deletions with a null
		// value.
		cleanupStatusValues(statusSettingsToDrop);
		updateStatusValues(updatedStatusSettings);
		insertStatusValues(newStatusSettings);
	}

	private Set<Integer> filterSettingsToDrop(Set<Integer> staledSettings) {
		Set<Integer> settings = new HashSet<>(staledSettings);
		LAST_INFECTION_STATUS_OIDS.forEach(oid -> {
			Integer oidId = oidDictionary.getKey(oid);
			settings.remove(oidId);
		});
		return settings;
	}

	public boolean updateNeeded(StatusData statusData) {
		return !statusData.getOidToValueMap().isEmpty() || !statusData.getOidToTableMap().isEmpty();
	}

	@Override
	public Set<String> getMissingStatusOids(StatusData statusData) {
		Set<String> missingOids = BROWSING_PROTECTION_OIDS.stream()
				.filter(oid -> !statusData.getOidToValueMap().containsKey(oid))
				.collect(Collectors.toSet());
		// Reports the missing browsing protection OIDs only when some but not all are present; all
		// present or all absent gives an empty set.
		return missingOids.size() < BROWSING_PROTECTION_OIDS.size()
				? missingOids
				// all or none statuses present
				: Collections.emptySet();
	}

	private Map<Integer, String> getHostStatus() {
		Map<Integer, String> status = new HashMap<>();
		dbOperations.query("SELECT oid_id, value FROM status WHERE domain_id=?",
				(RowCallbackHandler) rs -> status.put(rs.getInt(1), rs.getString(2)), computerId);
		return status;
	}

	private void cleanupStatusValues(Set<Integer> oidIds) {
		if (!oidIds.isEmpty()) {
			dbOperations.batchUpdate("DELETE FROM status WHERE domain_id=? AND oid_id=?", oidIds.stream()
					.peek(oidId -> changedStatusCallback.statusValueChanged(oidId, null))
					.map(oidId -> new Object[] { computerId, oidId })
					.collect(Collectors.toList()));
		}
	}

	private void updateStatusValues(Map<Integer, String> status) {
		if (!status.isEmpty()) {
			dbOperations.batchUpdate("UPDATE status SET value=? WHERE domain_id=? AND oid_id=?", status.entrySet().stream()
					.map(entry -> new Object[] { entry.getValue(), computerId, entry.getKey() })
					.collect(Collectors.toList()));
		}
	}

	private void insertStatusValues(Map<Integer, String> status) {
		if (!status.isEmpty()) {
			// Inserts tolerate the host having been deleted meanwhile.
			doIgnoringDeletedComputer(() ->
				dbOperations.batchUpdate("INSERT INTO status (domain_id, oid_id, value) VALUES (?, ?, ?)", status.entrySet().stream()
						.map(entry -> new Object[] { computerId, entry.getKey(), entry.getValue() })
						.collect(Collectors.toList()))
			);
		}
	}

}
