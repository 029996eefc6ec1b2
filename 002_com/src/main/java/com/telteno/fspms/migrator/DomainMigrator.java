/*
 * Converts one legacy domain object into the new API domain model. When the legacy object is a
 * Host, migrate builds a new Host with its identity, addresses and platform data, and takes the
 * last connection time from the modification time of the host's status file. Any other domain
 * becomes a CompositeDomain, and both kinds get the legacy comment and id. The static helpers
 * locate a domain's status file under commdir/status and parse it into an OID-to-value map.
 */
package com.telteno.fspms.migrator;

import NortaZo.TelteNo.Administrator.domain.Domain;
import NortaZo.TelteNo.Administrator.domain.Host;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fsa.product.Platform;
import com.telteno.fspm.platform.Architecture;
import com.telteno.fspm.platform.OsType;
import com.telteno.fspm.policy.file.OldPolicyFileParser;
import com.telteno.fspm.policy.file.PolicyFileParser;
import com.telteno.fspm.policy.file.PolicyValuesCollector;
import com.telteno.fspms.api.domain.CompositeDomain;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

final class DomainMigrator {

    /** Status directory name within commdir directory. */
    public static final String STATUS_DIR = "status";

    /** file name of host status file. */
    public static final String STATUS_FILE = "orig.ipf";

	private final String commdirPath;

	private final Domain domain;

	/**
	 * Only when this is true can a default localized root name be left off the migrated domain.
	 */
	private final boolean rootDomain;

	DomainMigrator(String commdirPath, Domain domain, boolean rootDomain) {
		this.commdirPath = commdirPath;
		this.domain = domain;
		this.rootDomain = rootDomain;
	}

	public static long migratedStatuses = 0;

	public com.telteno.fspms.api.domain.Domain migrate() {
		com.telteno.fspms.api.domain.Domain migrated;
		long domainId = domain.ID;

		if (domain instanceof Host) {
			com.telteno.fspms.api.domain.Host.Builder newHost = com.telteno.fspms.api.domain.Host.host();

			Host host = (Host) domain;
			// The identity comes from the fallback chain in getHostIdentity; a null result leaves
			// the builder's identity unset.
			String hostIdentity = getHostIdentity(host);
			if (hostIdentity != null) {
				newHost.identity(hostIdentity);
			}
			if (host.uid != null) {
				newHost.uid(host.uid);
			}
			if (host.winsName != null) {
				newHost.winsName(host.winsName);
			}
			if (host.ipList != null) {
				newHost.ipAddresses(host.ipList);
			}
			if (host.dnsName != null) {
				newHost.dnsNames(host.dnsName);
			}
			newHost.platformArchitecture(migratePlatformArchitecture(host.platformArchitecture));
			newHost.platformId(host.osNameId);
			newHost.platformType(migratePlatformType(host.platformType));
			if (host.osVersion != null) {
				newHost.platformVersion(host.osVersion);
			}

			// Null when the host has no status file.
			Long lastConnectionTime = getLastConnectionTime(domainId);
			newHost.lastConnectionTime(lastConnectionTime);

			migrated = newHost.build();
			migrated.setName(host.alias);

		} else {
			CompositeDomain compositeDomain = CompositeDomain.compositeDomain().build();
			migrated = compositeDomain;

			// A root domain named with one of the default names, e.g. Stamm, gets no name set;
			// every other composite domain keeps its legacy name.
			if (!rootDomain || !isDefaultRootName()) {
				migrated.setName(domain.name);
			}
		}

		migrated.setComment(domain.comment);
		if (domainId == -1) {
			domainId = domain.ID;
		}
		migrated.initId(domainId);

		return migrated;

	}

	/**
	 * Matches the English, German, French and Japanese default root names exactly and
	 * case-sensitively.
	 */
	private boolean isDefaultRootName() {
		return "Root".equals(domain.name) || "Stamm".equals(domain.name) || "Racine".equals(domain.name)
				|| "ルート".equals(domain.name);
	}

	private Long getLastConnectionTime(long domainId) {
		File statusFile = getStatusFile(commdirPath, Domain.getDomainIdString(domainId));
		// File.lastModified returns 0 both for a missing file and on an I/O error, so both cases
		// yield null.
		long lastModified = statusFile.lastModified();

		if (lastModified != 0) {
			return LongUtils.asLong(lastModified);
		}
		return null;
	}


	/**
	 * Joins commdirPath, status and the id with the platform separator; e.g. /cd with id 12 gives
	 * /cd/status/12/orig.ipf on Unix.
	 */
	public static File getStatusFile(String commdirPath, String domainIdString) {
		String statusDir = commdirPath + File.separatorChar + STATUS_DIR + File.separatorChar + domainIdString;
		return new File(statusDir, STATUS_FILE);
	}

	/**
	 * Returns null when the file is missing or not a regular file, when parsing fails (logged as
	 * an error) or when no values are collected; the stream is closed in every case.
	 */
	public static Map<String, String> getHostFullStatus(String domainIdString, String commdirPath, Logger logger) {
		File statusFile = getStatusFile(commdirPath, domainIdString);
		if (statusFile.exists() && statusFile.isFile()) {
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(statusFile));
                // The removeLinuxWatchedFiles system property defaults to true; then the one
                // listed OID is passed to the parser as skipped, otherwise nothing is skipped.
                boolean removeLinuxWatchedFiles = Boolean.valueOf(System.getProperty("removeLinuxWatchedFiles", "true"));
                Set<String> skippedOids = removeLinuxWatchedFiles ? FCollections.asSet(new String[] {"1.3.6.1.4.1.2213.45.2.70.20"}) : Collections.<String>emptySet();
				PolicyFileParser parser = new OldPolicyFileParser(skippedOids, true);
				PolicyValuesCollector collector = new PolicyValuesCollector();
				parser.parse(in, collector);

                Map<String, String> fullStatus = collector.getOidToValueMap();

				if (fullStatus != null && fullStatus.size() > 0) {
					logger.info("Loaded {} host ({}) status values", fullStatus.size(), domainIdString);
					return fullStatus;
				}
			} catch (Exception e) {
				logger.error("Cannot load incremental policy file at '" + statusFile.getAbsolutePath() + "'", e);
			} finally {
				ClosingUtils.closeQuietly(in);
			}
		}
		return null;
	}

	/**
	 * Uses the first non-empty value among identity, uid and winsName, then the first entry of the
	 * space-separated dnsName or ipList; e.g. with only dnsName "h1 h2" set the result is "h1".
	 * May be null or empty when every field is empty.
	 */
	private static String getHostIdentity(Host host) {
		String name = host.getIdentity();
		if (StringUtils.isNullOrEmpty(name) && !StringUtils.isNullOrEmpty(host.uid)) {
			name = host.uid;
		}
		if (StringUtils.isNullOrEmpty(name) && !StringUtils.isNullOrEmpty(host.winsName)) {
			name = host.winsName;
		}
		if (StringUtils.isNullOrEmpty(name) && !StringUtils.isNullOrEmpty(host.dnsName)) {
			name = StringUtils.getFirstItemFromSpaceSeparatedList(host.dnsName);
		}
		if (StringUtils.isNullOrEmpty(name) && !StringUtils.isNullOrEmpty(host.ipList)) {
			name = StringUtils.getFirstItemFromSpaceSeparatedList(host.ipList);
		}

		return name;
	}

	private static Architecture migratePlatformArchitecture(Platform.Architecture pa) {
		// A null argument throws NullPointerException at the switch; unmatched values map to
		// UNKNOWN_ARCH.
		switch (pa) {
		case X86:
			return Architecture.X86;
		case X64:
			return Architecture.X64;
		default:
			return Architecture.UNKNOWN_ARCH;
		}

	}

	private static OsType migratePlatformType(Platform.Type pt) {
		// As in the architecture mapping, a null type throws at the switch and unlisted values
		// become UNKNOWN_TYPE.
		switch (pt) {
		case WORKSTATION:
			return OsType.WORKSTATION;
		case SERVER:
			return OsType.SERVER;
		default:
			return OsType.UNKNOWN_TYPE;
		}

	}

}
