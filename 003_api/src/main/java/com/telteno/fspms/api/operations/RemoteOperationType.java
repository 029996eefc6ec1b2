/*
 * Catalogue of remote operation types, each with a name id, a type OID and an optional parameters
 * OID. Some constants reuse the name as their type OID, while others use a dotted OID. match
 * resolves either form of identifier back to its constant.
 */
package com.telteno.fspms.api.operations;

import java.util.Arrays;
import java.util.Optional;

public enum RemoteOperationType {
	SEND_FULL_STATUS("send_full_status", "send_full_status"),
	ON_DEMAND_SCANNING("scan_for_malware", "1.3.6.1.4.1.2213.12.3.11"),
	CHECK_FOR_AVDB_UPDATES("scan_for_avdb_updates", "1.3.6.1.4.1.2213.42.3.10"),
	SCAN_FOR_MISSING_UPDATES("scan_for_software_updates", "1.3.6.1.4.1.2213.59.3.10.1"),
	/**
	 * This is the only constant that sets a parameters OID; every other constant leaves it null.
	 */
	INSTALL_SOFTWARE_UPDATES("install_software_updates", "1.3.6.1.4.1.2213.59.3.20.1", "1.3.6.1.4.1.2213.59.3.20.20"),
	COLLECT_FSDIAG("collect_fsdiag", "1.3.6.1.4.1.2213.11.3.110"),
	ISOLATE_HOST("isolate_from_network", "isolate_from_network"),
	UNISOLATE_HOST("release_from_network_isolation", "release_from_network_isolation"),
	RESET_STATISTICS("reset_antivirus_statistics", "1.3.6.1.4.1.2213.12.3.4.1"),
	START_ESS_STORAGE_SCANNING("start_ess_storage_scanning", "start_ess_storage_scanning"),
	STOP_ESS_STORAGE_SCANNING("stop_ess_storage_scanning", "stop_ess_storage_scanning"),
	REMOTE_QUARANTINE_ACTION("quarantine_action", "quarantine_action")
	;

	private final String id;
	private final String typeOid;
	private final String parametersOid;

	/**
	 * The one-argument form leaves both typeOid and parametersOid null, which is why match checks
	 * typeOid for null before comparing it.
	 */
	RemoteOperationType(String id) {
		this(id, null);
	}

	RemoteOperationType(String id, String typeOid) {
		this(id, typeOid, null);
	}

	RemoteOperationType(String id, String typeOid, String parametersOid) {
		this.id = id;
		this.typeOid = typeOid;
		this.parametersOid = parametersOid;
	}

	public String getId() {
		return id;
	}

	public String getTypeOid() {
		return typeOid;
	}

	public String getParametersOid() {
		return parametersOid;
	}

	public static Optional<RemoteOperationType> match(String id) {
		// The filter accepts a match on either id or typeOid. For constants whose typeOid equals
		// their id, such as ISOLATE_HOST, either string finds the same entry. A null argument
		// matches nothing and gives an empty Optional.
		return Arrays.stream(values())
				.filter(op -> op.id.equals(id) || (op.typeOid != null && op.typeOid.equals(id)))
				.findAny();
	}
}
