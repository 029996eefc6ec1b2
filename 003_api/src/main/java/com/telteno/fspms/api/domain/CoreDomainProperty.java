/*
 * Enumerates the built-in properties a domain node exposes. Each constant pairs an id, a resource
 * key for its display name and a list of OIDs with its own read and write logic. Callers find a
 * constant by id, read through getValue or its display and list forms, and write through setValue,
 * which reports whether the change took effect or throws for read-only properties. Properties that
 * only apply to a Host yield null on other domain types. A static block gathers every constant's
 * OIDs into one shared set.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.ad.DistinguishedName;
import com.telteno.common.util.time.DateUtils;
import com.telteno.fspm.platform.Architecture;
import com.telteno.fspm.platform.OperatingSystem;
import com.telteno.fspm.platform.OsType;

import java.math.BigInteger;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Contains the definition of core domain properties
 */
public enum CoreDomainProperty implements DomainProperty
{
	IDENTITY("identity", "hostIdentity", Collections.emptyList()) {
		@Override
		public String getValue(Domain domain) {
			return domain.getHostIdentity();
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			// A null value passes this check and is forwarded as a null string; any non-String
			// type is rejected.
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as identity property");
			}
			// Identity is readable on any domain but written only to a Host; for other types the
			// && short-circuits and false is returned without calling the setter.
			return domain instanceof Host && domain.setHostIdentity((String)value);
		}
	},
	NAME("2213.11.alias", "alias", Collections.emptyList()) {
		@Override
		public String getValue(Domain domain) {
			return domain.getName();
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as name property");
			}
			// Unlike identity, the name is set on any domain type, and the setter's own result is
			// returned.
			return domain.setName((String)value);
		}
	},
	COMMENT("2213.11.comment", "comment", Collections.emptyList()) {
		@Override
		public String getValue(Domain domain) {
			return domain.getComment();
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as comment property");
			}
			return domain.setComment((String)value);
		}
	},
	LAST_CONNECTION_TIME("lastConnectionTime", "lastConnectionTime", Collections.emptyList()) {
		@Override
		public Long getValue(Domain domain) {
			return domain.getLastConnectionTime();
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException("Platform property is read only");
		}

		@Override
		public String getVisualRepresentation(Domain domain) {
			Long value = getValue(domain);
			// The stored value is epoch milliseconds; it is turned into an Instant and formatted
			// with the shared medium date-time formatter, while a missing time gives null.
			return value != null ? DateUtils.mediumDateTimeFormatter.format(Instant.ofEpochMilli(value)) : null;
		}
	},
	POLICY_FILE_COUNTER("policyFileCounter", "policyFileCounter", Collections.emptyList()) {
		@Override
		public BigInteger getValue(Domain domain) {
			try {
				// The counter text is parsed as an arbitrary-size integer, so "42" becomes 42 with
				// no overflow limit. A null counter raises NullPointerException and non-numeric
				// text raises NumberFormatException; both are mapped to null.
				return new BigInteger(domain.getPolicyCounter());
			} catch (NullPointerException | NumberFormatException e) {
				return null;
			}
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException("Platform property is read only");
		}
	},
	WINS("2213.11.6", "winsName", Collections.singletonList("1.3.6.1.4.1.2213.11.2.90.6")) {
		@Override
		public String getValue(Domain domain) {
			// Only a Host carries this value; every other domain type reads as null.
			if (domain instanceof Host) {
				return ((Host)domain).getWinsName();
			}
			return null;
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException();
		}
	},
	DNS("2213.11.7", "dnsName", Collections.singletonList("1.3.6.1.4.1.2213.11.2.90.7")) {
		@Override
		public String getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getDnsNameList();
			}
			return null;
		}

		@Override
		public List<String> getValueAsStringList(Domain domain) {
			Object value = getValue(domain);
			if (value != null) {
				// The host keeps all DNS names in one string; this splits it into separate entries
				// using the space-separated pattern, and a missing value yields an empty list
				// rather than null.
				return StringUtils.parseSeparatedValuesAsList(value.toString(), StringUtils.SPACE_SEPARATED_VALUES_PATTERN);
			} else {
				return Collections.emptyList();
			}
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException();
		}
	},
	IP("2213.11.8", "ip", Collections.singletonList("1.3.6.1.4.1.2213.11.2.90.8")) {
		@Override
		public String getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getIpAddressList();
			}
			return null;
		}

		@Override
		public List<String> getValueAsStringList(Domain domain) {
			Object value = getValue(domain);
			if (value != null) {
				// The host's single IP address string is split the same way as the DNS names.
				return StringUtils.parseSeparatedValuesAsList(value.toString(), StringUtils.SPACE_SEPARATED_VALUES_PATTERN);
			} else {
				return Collections.emptyList();
			}
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException();
		}
	},
	UID("2213.11.9", "uid", Collections.singletonList("1.3.6.1.4.1.2213.11.2.90.9")) {
		@Override
		public String getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getUid();
			}
			return null;
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as uid property");
			}
			// The same rule as identity applies: only a Host accepts the uid, and other types
			// return false.
			return domain instanceof Host && ((Host)domain).setUid((String)value);
		}
	},
	DISPLAY_NAME("displayName", "displayName", Collections.emptyList()) {
		@Override
		public String getValue(Domain domain) {
			// The value is derived from the domain's toString and lower-cased, so there is nothing
			// to set.
			String displayName = domain.toString();
			if (displayName != null) {
				displayName = StringUtils.toLowerCase(displayName);
			}
			return displayName;
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException();
		}
	},
	PLATFORM_ID("2213.11.4", "osName", Collections.singletonList("1.3.6.1.4.1.2213.11.2.90.4")) {
		@Override
		public Integer getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getPlatformId();
			}
			return null;
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException("OS platform property is read only");
		}

		@Override
		public String getVisualRepresentation(Domain domain) {
			Integer value = getValue(domain);
			// Only values 1 through 6 are used as indexes into platformNames; null, 0 and anything
			// outside that range give null, so the entry at index 0 is never returned.
			if (value != null && value >= 1 && value <= 6) {
				return platformNames[value];
			}
			return null;
		}
	},
	PLATFORM_VERSION("2213.11.5", "osVersion", Collections.singletonList("1.3.6.1.4.1.2213.11.2.90.5")) {
		@Override
		public String getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getPlatformVersion();
			}
			return null;
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException("OS version property is read only");
		}
	},
	PLATFORM_TYPE("2213.11.20", "platformType", Collections.singletonList("1.3.6.1.4.1.2213.11.2.90.20")) {
		@Override
		public OsType getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getPlatformType();
			}
			return null;
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException("OS type property is read only");
		}
	},
	PLATFORM_ARCH("2213.11.30", "platformArch", Collections.singletonList("1.3.6.1.4.1.2213.11.2.90.30")) {
		@Override
		public Architecture getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getPlatformArchitecture();
			}
			return null;
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException("OS architecture property is read only");
		}
	},
	/**
	 * Shares the osName resource key with PLATFORM_ID, so both show the same display name, but
	 * this returns the full operating system object and lists no OIDs.
	 */
	PLATFORM("2213.11.platform", "osName", Collections.emptyList()) {
		@Override
		public OperatingSystem getValue(Domain domain) {
			if (domain instanceof Host) {
				Host host = (Host)domain;
				return host.getOperatingSystem();
			}
			return null;
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException("Platform property is read only");
		}
	},
	CONTAINER_DN("2213.11.60", "containerDN", Collections.singletonList("1.3.6.1.4.1.2213.11.2.90.60")) {
		@Override
		public String getValue(Domain domain) {
			// Read from the domain's status info under this property's own OID; the parsed
			// distinguished name is reduced to its container part and rendered back as a DN
			// string.
			String value = domain.getStatusInfo("1.3.6.1.4.1.2213.11.2.90.60");
			if (value == null) {
				return null;
			}
			return DistinguishedName.parseDN(value).getContainerDn().toDnString();
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException("Container DN property is read only");
		}
	};

	/**
	 * Union of every constant's OIDs; duplicates collapse in the HashSet and the result cannot be
	 * modified.
	 */
	public static final Set<String> CORE_DOMAIN_PROPERTY_OIDS;
	/**
	 * Platform name strings indexed by platform id for PLATFORM_ID's display form; seven slots are
	 * allocated and indexes 0 to 5 are filled.
	 */
	private static final String[] platformNames;
	static {
		platformNames = new String[7];
		platformNames[0] = "unknownPlatform";
		platformNames[1] = "platformNT";
		platformNames[2] = "platformW9X";
		platformNames[3] = "platformSolaris";
		platformNames[4] = "platformLinux";
		platformNames[5] = "platformHPUX";
		Set<String> oids = new HashSet<>();
		// Enum constants are fully constructed before this static block runs, so values() and each
		// getOids() are available here.
		for (CoreDomainProperty property : CoreDomainProperty.values()) {
			oids.addAll(property.getOids());
		}
		CORE_DOMAIN_PROPERTY_OIDS = Collections.unmodifiableSet(oids);
	}

	/**
	 * Linear scan over all constants comparing ids; an unknown or null id falls through to the
	 * exception, so callers never get null back.
	 */
	public static DomainProperty getCoreDomainPropertyById(String id) {
		for (DomainProperty property : CoreDomainProperty.values()) {
			if (property.getId().equals(id)) {
				return property;
			}
		}
		throw new IllegalArgumentException("Unknown domain property: " + id);
	}

	private final String id;
	private final Collection<String> oids;
	private final String nameKey;
	private String name;

	CoreDomainProperty(String id, String nameKey, List<String> oids) {
		this.id = Objects.requireNonNull(id);
		this.nameKey = Objects.requireNonNull(nameKey);
		// Rejects a null list and any null OID element up front, then stores an unmodifiable view
		// that getOids hands out directly.
		Objects.requireNonNull(oids).forEach(Objects::requireNonNull);
		this.oids = Collections.unmodifiableList(oids);
	}

	final public String getId() {
		return id;
	}

	final public String getName() {
		// The display name is looked up in resources on the first call and cached in this mutable
		// field; if the lookup yields null, it is retried on the next call.
		if (name == null) {
			name = ResourceUtils.getResourceString(nameKey);
		}
		return name;
	}

	public Collection<String> getOids() {
		return oids;
	}

	public abstract Object getValue(Domain domain);

	public abstract boolean setValue(Domain domain, Object value);

	/**
	 * The default display form is the value's toString, or null when there is no value; the date
	 * and platform-code constants override it.
	 */
	public String getVisualRepresentation(Domain domain) {
		Object value = getValue(domain);
		return value != null ? value.toString() : null;
	}

	/**
	 * Wraps a single value in a one-element list; DNS and IP override this to split their
	 * multi-value strings.
	 */
	public List<String> getValueAsStringList(Domain domain)
	{
		Object valueObject = getValue(domain);
		if (valueObject != null)
		{
			return Collections.singletonList(valueObject.toString());
		} else
		{
			return Collections.emptyList();
		}
	}

	final public String toString()
	{
		// For example, IDENTITY renders as "identity - " followed by its resolved name.
		return getId() + " - " + getName();
	}

}
