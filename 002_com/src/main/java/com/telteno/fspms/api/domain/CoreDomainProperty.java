/*
 * Enumerates a fixed set of domain properties, each with an id, a display name from resources and
 * the OIDs it draws on; each constant supplies its own getValue and setValue against a Domain or
 * Host. Host-only properties return null from getValue on other domains, and their setValue
 * returns false there after rejecting a wrongly typed value with IllegalArgumentException.
 * DISPLAY_NAME and PLATFORM build their OID lists from constants declared earlier, so that
 * declaration order must hold. A static block gathers every constant's OIDs into one unmodifiable
 * set, and getCoreDomainPropertyById resolves a constant from its id.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.ad.DistinguishedName;
import com.telteno.fspm.platform.Platform;
import com.telteno.fspm.platform.PlatformArchitecture;
import com.telteno.fspm.platform.PlatformType;

import java.math.BigInteger;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum CoreDomainProperty implements DomainProperty {

	IDENTITY(
			"identity",
			ResourceUtils.getResourceString("hostIdentity"),
			Collections.<String> emptyList()) {

		public String getValue(Domain domain) {
			return domain.getHostIdentity();
		}

		// A null value passes the type check and is forwarded as is; any non-String value throws,
		// even when the domain is not a Host.
		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as identity property");
			}
			// The && short-circuits, so a non-Host returns false before setHostIdentity is ever
			// called.
			return domain instanceof Host && domain.setHostIdentity((String)value);
		}
	},

	NAME("2213.11.alias",
		 ResourceUtils.getResourceString("alias"),
		 Collections.<String> emptyList()) {

		public String getValue(Domain domain) {
			return domain.getName();
		}

		// Unlike the host-only properties, this applies to any domain, Host or composite alike.
		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as name property");
			}
			return domain.setName((String)value);
		}
	},

	COMMENT("2213.11.comment",
			ResourceUtils.getResourceString("comment"),
			Collections.<String> emptyList()) {

		public String getValue(Domain domain) {
			return domain.getComment();
		}

		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as comment property");
			}
			return domain.setComment((String)value);
		}
	},

	LAST_CONNECTION_TIME("lastConnectionTime",
						 ResourceUtils.getResourceString("lastConnectionTime"),
						 Collections.<String> emptyList()) {

		// Full date with medium time, using the default locale in effect when the enum is
		// initialised; this one formatter serves every call to getVisualRepresentation below.
		private final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);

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
			// The stored long is passed to Date as milliseconds since the epoch; a missing value
			// gives null rather than a formatted string.
			return value != null ? dateTimeFormat.format(new Date(value)) : null;
		}
	},

	POLICY_FILE_COUNTER("policyFileCounter",
						ResourceUtils.getResourceString("policyFileCounter"),
						Collections.<String> emptyList()) {

		@Override
		public BigInteger getValue(Domain domain) {
			// Parses the counter string as a decimal integer; a null string (BigInteger throws
			// NullPointerException) or a non-numeric one such as "abc" falls through both catches
			// and yields null instead of an error, while "42" yields 42.
			try {
				return new BigInteger(domain.getPolicyCounter());
			} catch(NullPointerException e) {
			} catch(NumberFormatException e) {
			}
			return null;
		}

		@Override
		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException("Platform property is read only");
		}
	},

	WINS("2213.11.6",
		 ResourceUtils.getResourceString("winsName"),
		 Arrays.asList(new String[]{"1.3.6.1.4.1.2213.11.2.90.6"})) {

		public String getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getWinsName();
			}
			return null;
		}

		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as WINS property");
			}
			return domain instanceof Host && ((Host)domain).setWinsName((String)value);
		}
	},

	DNS("2213.11.7",
		ResourceUtils.getResourceString("dnsName"),
		Arrays.asList(new String[]{"1.3.6.1.4.1.2213.11.2.90.7"})) {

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
				return StringUtils.parseSeparatedValuesAsList(value.toString(),
														  	  StringUtils.SPACE_SEPARATED_VALUES_PATTERN);
			} else {
				return Collections.emptyList();
			}
		}

		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as DNS property");
			}
			return domain instanceof Host && ((Host)domain).setDnsNameList((String)value);
		}
	},

	IP("2213.11.8",
	   ResourceUtils.getResourceString("ip"),
	   Arrays.asList(new String[]{"1.3.6.1.4.1.2213.11.2.90.8"})) {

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
				return StringUtils.parseSeparatedValuesAsList(value.toString(),
														  	  StringUtils.SPACE_SEPARATED_VALUES_PATTERN);
			} else {
				return Collections.emptyList();
			}
		}

		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as IP property");
			}
			return domain instanceof Host && ((Host)domain).setIpAddressList((String)value);
		}
	},

	UID("2213.11.9",
		ResourceUtils.getResourceString("uid"),
		Arrays.asList(new String[]{"1.3.6.1.4.1.2213.11.2.90.9"})) {

		public String getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getUid();
			}
			return null;
		}

		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as uid property");
			}
			return domain instanceof Host && ((Host)domain).setUid((String)value);
		}
	},

	DISPLAY_NAME("displayName",
				 ResourceUtils.getResourceString("displayName"),
				 FCollections.joinAsList(WINS.getOids(),
				 						 DNS.getOids(),
				 						 IP.getOids())) {

		public String getValue(Domain domain) {
			// The value is the domain's toString lowercased, passed through unchanged when null;
			// setValue always throws, so the property is read only.
			String displayName = domain.toString();
			if (displayName != null) {
				displayName = StringUtils.toLowerCase(displayName);
			}

			return displayName;
		}

		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException();
		}
	},

	PLATFORM_ID("2213.11.4",
				ResourceUtils.getResourceString("osName"),
				Arrays.asList(new String[]{"1.3.6.1.4.1.2213.11.2.90.4"})) {

		public Integer getValue(Domain domain) {
			if (domain instanceof Host) {
				return IntegerUtils.asInteger(((Host)domain).getPlatformId());
			}
			return null;
		}

		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof Integer)) {
				throw new IllegalArgumentException("Only integer object must be passed as platform type property");
			}
			return domain instanceof Host && ((Host)domain).setPlatformId((Integer)value);
		}

		@Override
		public String getVisualRepresentation(Domain domain) {
			Integer value = getValue(domain);
			if (value != null) {
				int platformId = value.intValue();
				// Ids 1 to 5 index the platformNames array filled in a static block further down;
				// any other id, including 0, gives null. For example, 3 returns platformNames[3].
				// The array is filled after all constants are built, which works because it is
				// read only when this method runs.
				if (platformId >= 1 && platformId <= 5) {
					return CoreDomainProperty.platformNames[platformId];
				}
			}

			return null;
		}
	},

	PLATFORM_VERSION("2213.11.5",
				     ResourceUtils.getResourceString("osVersion"),
				     Arrays.asList(new String[]{"1.3.6.1.4.1.2213.11.2.90.5"})) {

		public String getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getPlatformVersion();
			}
			return null;
		}

		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof String)) {
				throw new IllegalArgumentException("Only string object must be passed as platform version property");
			}
			return domain instanceof Host && ((Host)domain).setPlatformVersion((String)value);
		}
	},

	PLATFORM_TYPE("2213.11.20",
				  ResourceUtils.getResourceString("platformType"),
				  Arrays.asList(new String[]{"1.3.6.1.4.1.2213.11.2.90.20"})) {

		public PlatformType getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getPlatformType();
			}
			return null;
		}

		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof PlatformType)) {
				throw new IllegalArgumentException("Platform.Type object must be passed as platform type property");
			}
			return domain instanceof Host && ((Host)domain).setPlatformType((PlatformType)value);
		}
	},

	PLATFORM_ARCH("2213.11.30",
			 	  ResourceUtils.getResourceString("platformArch"),
			 	  Arrays.asList(new String[]{"1.3.6.1.4.1.2213.11.2.90.30"})) {

		public PlatformArchitecture getValue(Domain domain) {
			if (domain instanceof Host) {
				return ((Host)domain).getPlatformArchitecture();
			}
			return null;
		}

		public boolean setValue(Domain domain, Object value) {
			if (value != null && !(value instanceof PlatformArchitecture)) {
				throw new IllegalArgumentException("Platform.Architecture object must be passed as platform arch property");
			}
			return domain instanceof Host && ((Host)domain).setPlatformArchitecture((PlatformArchitecture)value);
		}
	},

	/**
	 * Shares the osName resource with PLATFORM_ID, so both show the same name while their ids
	 * differ; the OIDs join all four platform constants declared above.
	 */
	PLATFORM("2213.11.platform",
			 ResourceUtils.getResourceString("osName"),
			 FCollections.joinAsList(PLATFORM_ID.getOids(),
					 				 PLATFORM_VERSION.getOids(),
					 				 PLATFORM_TYPE.getOids(),
					 				 PLATFORM_ARCH.getOids())) {

		public Platform getValue(Domain domain) {
			if (domain instanceof Host) {
				Host host = (Host)domain;
				return host.getPlatform();
			}
			return null;
		}

		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException("Platform property is read only");
		}
	},

	CONTAINER_DN("2213.11.60",
				 ResourceUtils.getResourceString("containerDN"),
		 		 Arrays.asList(new String[]{"1.3.6.1.4.1.2213.11.2.90.60"})) {

		public String getValue(Domain domain) {
			// Reads the domain's status info under the same OID listed for this property, then
			// keeps only the container part of the parsed distinguished name. There is no Host
			// check, so any domain carrying that status entry yields a value.
			String value = domain.getStatusInfo("1.3.6.1.4.1.2213.11.2.90.60");
			if (value == null) {
				return null;
			} else {
				return DistinguishedName.parseDN(value).getContainerDn().toDnString();
			}
		}

		public boolean setValue(Domain domain, Object value) {
			throw new UnsupportedOperationException("Container DN property is read only");
		}
	};


	/**
	 * Union of every constant's OIDs; the HashSet drops OIDs shared by several properties, such as
	 * those PLATFORM reuses from PLATFORM_ID.
	 */
	public static final Set<String> CORE_DOMAIN_PROPERTY_OIDS;
	static {
		// Runs after every constant is built, because enum constants are initialised before the
		// static members declared after them.
		Set<String> oids = new HashSet<String>();
		for (CoreDomainProperty property : CoreDomainProperty.values()) {
			oids.addAll(property.getOids());
		}

		CORE_DOMAIN_PROPERTY_OIDS = Collections.unmodifiableSet(oids);
	}

	/**
	 * Linear scan comparing each constant's id with equals, so "2213.11.8" returns IP; an unknown
	 * or null id matches nothing and throws IllegalArgumentException instead of returning null.
	 */
	public static DomainProperty getCoreDomainPropertyById(String id) {
		for (DomainProperty property : CoreDomainProperty.values()) {
			if (property.getId().equals(id)) {
				return property;
			}
		}
		throw new IllegalArgumentException("Unknown domain property: " + id);
	}


	/**
	 * Indexed by platform id with entry 0 included; PLATFORM_ID only reads entries 1 to 5.
	 */
	private static final String[] platformNames = new String[6];
	static {
		platformNames[0] = ResourceUtils.getResourceString("unknownPlatform");
		platformNames[1] = ResourceUtils.getResourceString("platformNT");
		platformNames[2] = ResourceUtils.getResourceString("platformW9X");
		platformNames[3] = ResourceUtils.getResourceString("platformSolaris");
		platformNames[4] = ResourceUtils.getResourceString("platformLinux");
		platformNames[5] = ResourceUtils.getResourceString("platformHPUX");
	}

	private final String id;
	private final String name;
	private final Collection<String> oids;

	private CoreDomainProperty(String id, String name, List<String> oids) {
		// Each argument and every OID entry goes through AssertUtils before assignment. The OID
		// list is wrapped in a read-only view rather than copied, so getOids reflects the list
		// passed in.
		AssertUtils.checkParamIsNotNull(id);
		AssertUtils.checkParamIsNotNull(name);
		AssertUtils.checkParamIsNotNull(oids);
		AssertUtils.checkContainsNoNulls(oids);

		this.id = id;
		this.name = name;
		this.oids = Collections.unmodifiableList(oids);
	}

	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public Collection<String> getOids() {
		return oids;
	}

	/**
	 * Default display string is the value's toString, or null when there is no value;
	 * LAST_CONNECTION_TIME and PLATFORM_ID override it.
	 */
	public String getVisualRepresentation(Domain domain) {
		Object value = getValue(domain);
		return value != null ? value.toString() : null;
	}

	/**
	 * Default wraps the value's string form in a one-element list, or returns an empty list for
	 * null; neither result accepts added elements. DNS and IP override this to split multi-value
	 * strings.
	 */
	public List<String> getValueAsStringList(Domain domain) {
		Object value = getValue(domain);
		if (value != null) {
			return Arrays.asList(new String[]{value.toString()});
		} else {
			return Collections.emptyList();
		}
	}

	public abstract Object getValue(Domain domain);

	/**
	 * Returns the setter's boolean result, or false for host-only properties on non-Host domains;
	 * read-only constants throw UnsupportedOperationException instead.
	 */
	public abstract boolean setValue(Domain domain, Object value);

	@Override
	public final String toString() {
		// Renders as the id, a dash and the display name, for example "identity - " followed by
		// the resource string for hostIdentity.
		return getId() + " - " + getName();
	}
}
