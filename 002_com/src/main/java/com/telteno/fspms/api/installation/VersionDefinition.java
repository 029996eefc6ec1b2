/*
 * Immutable, serializable value that identifies a version by a numeric version-OID id and a
 * version string. It is used as a map key in product statistics, so equals and hashCode cover both
 * fields. The version may be null, and both methods handle that. There is no toString override.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;

public final class VersionDefinition implements Serializable
{

    private static final long serialVersionUID = 8645701918535718816L;
    private final int versionOidId;
    private final String version;

    public VersionDefinition(int versionOidId, String version)
    {
        this.versionOidId = versionOidId;
        this.version = version;
    }

    public int getVersionOidId()
    {
        return versionOidId;
    }

    public String getVersion()
    {
        return version;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        VersionDefinition that = (VersionDefinition) o;

        if (versionOidId != that.versionOidId)
        {
            return false;
        }
        if (!ObjectUtils.equal(version, that.version))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Starts from the id and adds the version string's hash, or 0 for null, with the
        // 31-multiplier pattern.
        int result = versionOidId;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }
}
