/*
 * Defines the columns a property report can show. Each constant pairs a PropertyColumnType, which
 * decides numeric and date handling and formatting, with a set of row keys: mostly OID strings,
 * some plain names. The base getValue returns the value of the first key the row contains.
 * Constants that need derived values override it: they build host or OS text from several keys,
 * turn millisecond times into seconds, compute a delta, or decode JSON and action codes.
 * getColumnsByNames turns a comma-separated list of constant names into columns, and
 * getFormattedValue passes the raw value through the type's formatter.
 */
package com.telteno.fspms.webreporting.reports.property;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspm.platform.Architecture;
import com.telteno.fspm.platform.OperatingSystem;
import com.telteno.fspm.platform.OsType;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.hostmessage.AlertAction;
import com.telteno.fspms.api.hostmessage.DisReportDescription;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.api.hostmessage.alerts.Alert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum PropertyColumn {
	/**
	 * Has no keys, so getOidKeysIfAny is empty. The text is the toString of a Host built from
	 * hostIdentity, hostName, displayName and the whole row as status info.
	 */
	HostName(PropertyColumnType.TEXT_STRING, Collections.<String> emptySet()) {
		@Override
		public String getValue(Map<String, String> row) {
			Host host = Host.host().identity((row.get("hostIdentity"))).build();
			host.setName(row.get("hostName"));
			host.setDisplayName(row.get("displayName"));
			host.setStatusInfo(row);
			return host.toString();
		}
	},
	/**
	 * Declaring all five OIDs as keys puts them in getOidKeysIfAny even though getValue reads them
	 * directly.
	 */
	HostOs(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.11.2.90.4", "1.3.6.1.4.1.2213.11.2.90.5", "1.3.6.1.4.1.2213.11.2.90.20",
			"1.3.6.1.4.1.2213.11.2.90.30", "1.3.6.1.4.1.2213.11.2.90.55") {
		@Override
		public String getValue(Map<String, String> row) {
			// An OS number that fails to parse yields a null cell instead of an error.
			try {
				int os = IntegerUtils.parseInt(row.get("1.3.6.1.4.1.2213.11.2.90.4"));
				String osVersion = row.get("1.3.6.1.4.1.2213.11.2.90.5");
				String osType = row.get("1.3.6.1.4.1.2213.11.2.90.20");
				String osArch = row.get("1.3.6.1.4.1.2213.11.2.90.30");
				String distribution = row.get("1.3.6.1.4.1.2213.11.2.90.55");

				return OperatingSystem.operatingSystem(os, osVersion, OsType.getOsTypeById(osType), Architecture.getArchitectureById(osArch), distribution)
						.toString();
			} catch (FNumberFormatException ex) {
				return null;
			}
		}
	},
	/**
	 * These constants use the base getValue, which is a direct key lookup.
	 */
	HostWins(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.11.2.90.6"), HostDns(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.11.2.90.7"), HostIp(
			PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.11.2.90.8"), HostUid(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.11.2.90.9"), VirusDefinitionsVersion(
			PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.12.2.125"), VirusDefinitionsUpdate(PropertyColumnType.DATE, "1.3.6.1.4.1.2213.12.2.120"), PolicyUpdate(
			PropertyColumnType.DATE, "1.3.6.1.4.1.2213.11.2.14.7"), LatestConnectionToServer(PropertyColumnType.DATE, "last_connection_time") {
		// The key has no OID prefix, so getOidKeysIfAny leaves it out.
		@Override
		public String getValue(Map<String, String> row) {
			try {
				// The millisecond time becomes whole seconds, and negative values are clamped to
				// 0. For example, 1999 gives "1" and -5 gives "0".
				long lastConnTime = LongUtils.parseLong(row.get("last_connection_time"));
				if (lastConnTime < 0) {
					lastConnTime = 0;
				}
				return Long.toString(lastConnTime / 1000);
			} catch (FNumberFormatException ex) {
				return null;
			}
		}
	},
	/**
	 * The keys join VirusDefinitionsUpdate's OIDs with LatestConnectionToServer's, which are
	 * empty. The earlier constants are already built when this one is created, so they must stay
	 * declared above it.
	 */
	VirusDefinitionsUpdateDelta(PropertyColumnType.DELTA, VirusDefinitionsUpdate.getOidKeysIfAny(), LatestConnectionToServer.getOidKeysIfAny()) {
		@Override
		public String getValue(Map<String, String> row) {
			try {
				// Connection seconds minus the stored update value: "1000" and "400" give "600",
				// while "1000" and "1200" give -200, clamped to "0". If either value fails to
				// parse, the result is null.
				long delta = LongUtils.parseLong(LatestConnectionToServer.getValue(row)) - LongUtils.parseLong(VirusDefinitionsUpdate.getValue(row));
				if (delta < 0) {
					delta = 0;
				}
				return Long.toString(delta);
			} catch (FNumberFormatException ex) {
				return null;
			}
		}
	},
	/**
	 * Reads "lastScanTime" directly and converts milliseconds to seconds. A missing value gives
	 * null.
	 */
	RealTimeScanning(PropertyColumnType.BOOLEAN, "1.3.6.1.4.1.2213.12.2.111.10"), LastScanTime(PropertyColumnType.DATE, Collections.<String> emptySet()) {
		@Override
		public String getValue(Map<String, String> row) {
			final String lastScanTime = row.get("lastScanTime");

			if (lastScanTime == null) {
				return null;
			}

			try {
				final long time = LongUtils.parseLong(lastScanTime);
				return Long.toString(time / 1000);
			} catch (FNumberFormatException e) {
				return null;
			}
		}
	},
	/**
	 * Decodes the JSON description into a counted summary. A missing value or a null parse result
	 * gives null.
	 */
	LastScanDescription(PropertyColumnType.TEXT_STRING, Collections.<String> emptySet()) {
		@Override
		public String getValue(Map<String, String> row) {
			final String descriptionJson = row.get("lastScanDescription");

			final DisReportDescription description = (descriptionJson != null)
					? JsonUtils.fromJsonQuietly(descriptionJson, DisReportDescription.class) : null;

			return (description != null) ? ScanningReport.buildCountedDescription(description) : null;
		}
	},
	LastInfectionTime(PropertyColumnType.DATE, "1.3.6.1.4.1.2213.12.2.115.200.200"), LastInfectionName(PropertyColumnType.TEXT_STRING,
			"1.3.6.1.4.1.2213.12.2.115.200.210"), LastInfectedObject(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.12.2.115.200.220"), LastInfectionAction(
			PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.12.2.115.200.230") {
		// Looks up the raw value through the base getValue, then turns the action code into its
		// localized name. For example, "2" becomes DISINFECT and is looked up as "disinfect".
		public String getValue(Map<String, String> row) {
			String value = super.getValue(row);
			if (StringUtils.isBlank(value)) {
				return null;
			}
			AlertAction action = getAction(value);
			return Alert.getLocalizedAction(StringUtils.toLowerCase(action.name()));
		}

		private AlertAction getAction(String value) {
			// Non-numeric text becomes -1, and any code without a case above falls through to
			// forValue with the original string.
			int action = IntegerUtils.parseIntIfValid(value, -1);
			switch (action) {
			case 0:
				return AlertAction.NONE;
			case 2:
				return AlertAction.DISINFECT;
			case 4:
				return AlertAction.DELETE;
			case 6:
				return AlertAction.RENAME;
			default:
				return AlertAction.forValue(value);
			}
		}
	}, LatestAttackDate(PropertyColumnType.DATE, "1.3.6.1.4.1.2213.25.2.30.10.10") {
		// "0" is treated as no attack and returned as null.
		@Override
		public String getValue(Map<String, String> row) {
			String value = super.getValue(row);

			if (StringUtils.isBlank(value) || (value.compareTo("0") == 0)) {
				return null;
			}

			return value;
		}
	}, LatestAttackName(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.25.2.30.10.20"), LatestAttackSource(PropertyColumnType.TEXT_STRING,
			"1.3.6.1.4.1.2213.25.2.30.10.30"), RecentAttacksCount(PropertyColumnType.LONG, "1.3.6.1.4.1.2213.25.2.30.20.10"), AttackStatisticsResetTime(
			PropertyColumnType.DATE, "1.3.6.1.4.1.2213.25.2.30.20.20"), FindHostLink(PropertyColumnType.TEXT_STRING, "findHostLink");

	/**
	 * Keys are probed in this set's iteration order.
	 */
	private final Set<String> keys;
	private final PropertyColumnType type;

	PropertyColumn(PropertyColumnType type, String... keys) {
		// Varargs of plain strings become one key set.
		this(type, FCollections.asSet(keys));
	}

	/**
	 * Merges several key sets into one. The annotation silences the generic varargs warning.
	 */
	@SafeVarargs
	PropertyColumn(PropertyColumnType type, Set<String>... keys) {
		this(type, FCollections.joinAsSet(keys));
	}

	/**
	 * A call with a single Set, such as the empty sets above, resolves here because Java tries
	 * non-varargs overloads first.
	 */
	PropertyColumn(PropertyColumnType type, Set<String> keys) {
		this.type = type;
		this.keys = keys;
	}

	public String getName() {
		// The localized heading is keyed by the constant name, so renaming a constant also needs a
		// resource change.
		return ResourceUtils.getResourceString(name());
	}

	public boolean isNumeric() {
		// BOOLEAN and TEXT_STRING columns are not numeric.
		return type == PropertyColumnType.LONG || type == PropertyColumnType.DATE || type == PropertyColumnType.DELTA;
	}

	public boolean isDate() {
		return type == PropertyColumnType.DATE;
	}

	public String getValue(Map<String, String> row) {
		// containsKey is used rather than a null check on get, so a key present with a null value
		// ends the search and returns null.
		for (String key : keys) {
			if (row.containsKey(key)) {
				return row.get(key);
			}
		}
		return null;
	}

	public String getFormattedValue(Map<String, String> row) {
		// Blank values pass through unformatted.
		return type.getVisualRepresentation(getValue(row));
	}

	public Set<String> getOidKeysIfAny() {
		final Set<String> oids = new HashSet<>();
		for (String key : keys) {
			// Only keys with this OID prefix are collected into a new set, so plain keys such as
			// "findHostLink" are excluded.
			if (key.startsWith("1.3.6.1.4.1.2213.")) {
				oids.add(key);
			}
		}
		return oids;
	}

	public static List<PropertyColumn> getColumnsByNames(String columnsAsString) {
		List<PropertyColumn> columns = new ArrayList<PropertyColumn>();
		if (!StringUtils.isBlank(columnsAsString)) {
			// "HostName, HostIp" yields [HostName, HostIp]. Duplicates are kept, and a null or
			// blank input gives an empty list.
			String[] columnNames = columnsAsString.split(",");
			for (String columnName : columnNames) {
				columns.add(getColumnByName(columnName.trim()));
			}
		}
		return columns;
	}

	private static PropertyColumn getColumnByName(String columnName) {
		for (PropertyColumn column : values()) {
			// Matching is exact and case-sensitive against the constant name. An empty segment
			// such as the one in "A,,B" therefore fails.
			if (column.name().equals(columnName)) {
				return column;
			}
		}
		throw new IllegalArgumentException("Unknown column name specified: " + columnName);
	}
}
