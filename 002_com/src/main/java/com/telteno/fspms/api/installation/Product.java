/*
 * Fixed catalogue of products. Each constant records whether it protects hosts, the component OID
 * under which its version is reported, and the OIDs under which its hotfixes are reported. A
 * static index of all version OIDs, and a lookup from a version OID's full code back to its
 * product, let reported data be mapped to a product.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.mib.ComponentOid;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Also supplies OID hierarchy.
 */
public enum Product
{
    /**
     * Arguments are the protectsHosts flag, the version OID and the hotfix OIDs. Declaration order
     * sets the enum's natural order, which ProductVersion.compareTo relies on, so reordering
     * constants changes sort results.
     */
    CLIENT_SECURITY(
        true,
        ComponentOid.FSAVCS_VERSION,
        Arrays.asList(ComponentOid.FSAVCS_HOTFIXES)),
    ANTI_VIRUS_FOR_WORKSTATIONS(
        true,
        ComponentOid.AV4WKS_VERSION,
        Arrays.asList(ComponentOid.AV4WKS_HOTFIXES)),
    ANTI_VIRUS_FOR_WINDOWS_SERVERS(
        true,
        ComponentOid.AV4SRV_VERSION,
        Arrays.asList(ComponentOid.AV4SRV_HOTFIXES)),
    /**
     * FSCSS_HOTFIXES appears under both this product and INTERNET_GATEKEEPER, so a hotfix OID is
     * not unique to one product.
     */
    ANTI_VIRUS_FOR_MS_EXCHANGE(
        false,
        ComponentOid.MSEXAGNT_VERSION,
        Arrays.asList(ComponentOid.MSEXAGNT_HOTFIXES, ComponentOid.FSCSS_HOTFIXES)),
    INTERNET_GATEKEEPER(
        false,
        ComponentOid.FSIGK_VERSION,
        Arrays.asList(ComponentOid.FSIGK_HOTFIXES, ComponentOid.FSAV4IM_HOTFIXES, ComponentOid.FSCSS_HOTFIXES)),
    LINUX_SECURITY(
        true,
        ComponentOid.FSAVSS_LINUX_VERSION,
        Arrays.asList(ComponentOid.FSAVSS_LINUX_HOTFIXES)),
    POLICY_MANAGER_PROXY(
        false,
        ComponentOid.FSPMP_VERSION,
        Arrays.asList(ComponentOid.FSPMP_HOTFIXES)),
    EMAIL_AND_SERVER_SECURITY(
        true,
        ComponentOid.FSESS_VERSION,
        Arrays.asList(ComponentOid.FSESS_HOTFIXES)),
    SERVER_SECURITY(
        true,
        ComponentOid.FSERVESEC_VERSION,
        Arrays.asList(ComponentOid.FSERVESEC_HOTFIXES))
    ;

    /**
     * Built once in the static block; if two products shared a version OID, the set would hold it
     * once.
     */
    private static final Set<ComponentOid> OIDS;

    private final boolean protectsHosts;
    private final ComponentOid versionOid;
    private final Set<ComponentOid> hotfixOids;

    /**
     * Enum constants are built before a static block runs, so values() is fully populated here.
     */
    static
    {
        Set<ComponentOid> oids = new HashSet<ComponentOid>();
        for (Product product : values())
        {
            oids.add(product.getVersionOid());
        }
        OIDS = Collections.unmodifiableSet(oids);
    }

    /**
     * Returns the unmodifiable set itself, so callers cannot add or remove OIDs.
     */
    public static Collection<ComponentOid> getProductOids()
    {
        return OIDS;
    }
    /**
     *
     * @param versionOid full code of the version OID, as returned by {@link ComponentOid#getFullCode()}
     * @return Product or null if none with given versionOid
     */
    public static Product getProductByVersionOid(String versionOid)
    {
        // Scans constants in declaration order and returns the first whose version OID full code
        // equals the argument.
        for (Product product : values())
        {
            if (product.getVersionOid().getFullCode().equals(versionOid))
            {
                return product;
            }
        }
        return null;
    }

    /**
     * Copies the list into a HashSet, which drops duplicates and order, then wraps it so the set
     * cannot be changed.
     */
    Product(boolean protectsHosts, ComponentOid versionOid, List<ComponentOid> hotfixOids)
    {
        this.protectsHosts = protectsHosts;
        this.versionOid = versionOid;
        this.hotfixOids = Collections.unmodifiableSet(new HashSet<ComponentOid>(hotfixOids));
    }

    public boolean protectsHosts()
    {
        return protectsHosts;
    }

    /**
     * Looks up the display name by the constant's name, such as CLIENT_SECURITY, as the resource
     * key.
     */
    public String getName()
    {
        return ResourceUtils.getResourceString(name());
    }

    public ComponentOid getVersionOid()
    {
        return versionOid;
    }

    public Set<ComponentOid> getHotfixOids()
    {
        return hotfixOids;
    }
}
