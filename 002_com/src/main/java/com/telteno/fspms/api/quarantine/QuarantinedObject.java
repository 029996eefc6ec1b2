/*
 * Immutable, serializable record of one quarantined item: its type code, file path, infection
 * name, optional spyware type and the number of hosts reporting it. The shorter constructors chain
 * down to the full one, filling in an object type of -1, no spyware type and a host count of 1.
 * getMalwareType turns these fields into a display label. Equality and hashing look only at file
 * path and infection name.
 */
package com.telteno.fspms.api.quarantine;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;

import java.io.Serializable;

public final class QuarantinedObject implements Serializable {
	private static final long serialVersionUID = -7028313487103609343L;

	public static final int FILE = 1;
	public static final int SPYWARE = 3;
	public static final int SYSTEM_INFECTION = 4;

	private final int objectType;
	private final String filePath;
	private final String infectionName;
	private final String spywareType;
	private final int reportingHostsCount;

	public QuarantinedObject(String infectionName, String filePath) {
		// -1 matches none of the type constants, so getMalwareType returns null for such an object
		// unless a spyware type is set.
		this(-1, infectionName, filePath);
	}
	
	public QuarantinedObject(int objectType, String infectionName,
			String filePath) {
		this(objectType, infectionName, filePath, null);
	}

	public QuarantinedObject(int objectType, String infectionName,
			String filePath, String spywareType) {
		// A newly built object counts as reported by one host unless a count is given.
		this(objectType, infectionName, filePath, spywareType, 1);
	}

	public QuarantinedObject(int objectType, String infectionName,
			String filePath, String spywareType,
			int reportingHostsCount) {
		this.objectType = objectType;
		this.infectionName = infectionName;
		this.filePath = filePath;
		this.spywareType = spywareType;
		this.reportingHostsCount = reportingHostsCount;
	}

	public int getObjectType() {
		return objectType;
	}

	public String getInfectionName() {
		return infectionName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getSpywareType() {
		return spywareType;
	}

	public int getReportingHostsCount() {
        return reportingHostsCount;
    }

    /**
     * The spyware type wins when it is set, with its first letter capitalized. For example,
     * "adware" gives "Adware". Without a spyware type, FILE and SYSTEM_INFECTION map to the
     * resource strings "virus" and "systemInfection". Any other type, SPYWARE included, gives
     * null.
     */
    public String getMalwareType() {
		String spywareType = getSpywareType();
		if (StringUtils.isNullOrEmpty(spywareType)) {
			if (objectType == FILE) {
				return ResourceUtils.getResourceString("virus");
			} else if (objectType == SYSTEM_INFECTION) {
				return ResourceUtils.getResourceString("systemInfection");
			}
			return null;
		}
		return capitalizePropertyName(spywareType);
	}

	private String capitalizePropertyName(String name) {
		// Only a lowercase first character is changed, so "Adware" is returned as is. The length
		// check keeps charAt(0) from being called on an empty string.
		if (name.length() > 0 && Character.isLowerCase(name.charAt(0))) {
			name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}
		return name;
	}
	
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Only path and infection name feed the hash, matching equals. Two entries that differ
		// only in type, spyware type or host count therefore hash and compare as the same object.
		result = PRIME * result + filePath.hashCode();
		result = PRIME * result + infectionName.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if ( obj == this ) {
			return true;
		}
		if ( obj instanceof QuarantinedObject) {
			QuarantinedObject that = (QuarantinedObject) obj;
			return ObjectUtils.equal(this.filePath, that.filePath)
					&& ObjectUtils.equal(this.infectionName, that.infectionName);
		}
		return false;
	}

	@Override
	public String toString() {
		return "QuarantinedObject [objectType=" + objectType + ", filePath='"
				+ filePath + '\'' + ", infectionName='" + infectionName + '\''
				+ ", spywareType='" + spywareType + '\''
				+ ", reportingHostsCount=" + reportingHostsCount + ']';
	}
}
