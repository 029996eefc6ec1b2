/*
 * Defines the product components whose versions and hotfixes are read from status OIDs, mapping
 * each constant to its version and hotfix OID sets. A class-level set gathers every version OID,
 * and a lookup turns a version OID code back into its component. getSpecificVersion lets a
 * constant reword a reported version for display. Display names come from resource strings keyed
 * by the constant name.
 */
package com.telteno.fspms.webreporting.reports.status.product;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.mib.ComponentOid;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The enum ProductComponent lists the product components with their version and hotfix OIDs.
 */
public enum ProductComponent {

    /**
     * Has two version OIDs and two hotfix OIDs, so a lookup by either version code returns this
     * constant.
     */
    ANTI_VIRUS(
            Arrays.asList(
                    ComponentOid.FSAV_VERSION,
                    ComponentOid.FSAVSS_LINUX_VERSION
            ),
            Arrays.asList(
                    ComponentOid.FSAV_HOTFIXES,
                    ComponentOid.FSAVSS_LINUX_HOTFIXES
            )) {
        // A version reported under the Linux version OID is wrapped in the linux-security resource
        // text; any other OID returns the version as given, and null stays null.
        @Override
        public String getSpecificVersion(String oid, String version) {
            if (version == null) {
                return null;
            }
            if (ComponentOid.FSAVSS_LINUX_VERSION.getFullCode().equals(oid)) {
                return ResourceUtils.getResourceString("linux-security", new Object[]{version});
            } else {
                return version;
            }
        }
    },
    ANTI_SPYWARE(
            Collections.singletonList(ComponentOid.FSASW_VERSION),
            Collections.singletonList(ComponentOid.FSASW_HOTFIXES)),
    MSEXCHANGE_AGENT(
            Collections.singletonList(ComponentOid.MSEXAGNT_VERSION),
            Collections.singletonList(ComponentOid.MSEXAGNT_HOTFIXES)),
    INTERNET_SHIELD(
            Collections.singletonList(ComponentOid.FSFW_VERSION),
            Collections.singletonList(ComponentOid.FSFW_HOTFIXES)),
    /**
     * Has no hotfix OIDs, so this constant adds nothing to the hotfix union.
     */
    EMAIL_SCANNING(Collections.singletonList(ComponentOid.FSES_VERSION), Collections.emptyList()),
    WEB_TRAFFIC_SCANNING(Collections.singletonList(ComponentOid.FSWTS_VERSION), Collections.emptyList()),
    BROWSING_PROTECTION(
            Collections.singletonList(ComponentOid.FSBP_VERSION),
            Collections.singletonList(ComponentOid.FSBP_HOTFIXES)),
    SYSTEM_CONTROL(
            Collections.singletonList(ComponentOid.FSHIPS_VERSION),
            Collections.singletonList(ComponentOid.FSHIPS_HOTFIXES)),
    AUTOMATIC_UPDATE_AGENT(
            Collections.singletonList(ComponentOid.FSAUA_VERSION),
            Collections.singletonList(ComponentOid.FSAUA_HOTFIXES)),
    MANAGEMENT_AGENT(
            Collections.singletonList(ComponentOid.FSMA_VERSION),
            Collections.singletonList(ComponentOid.FSMA_HOTFIXES));

    private static final Set<ComponentOid> OIDS;

    static {
        // Enum constants are built before this static block runs, so values() already holds every
        // constant here.
        Set<ComponentOid> oids = new HashSet<>();
        for (final ProductComponent productComponent : ProductComponent.values()) {
            oids.addAll(productComponent.getVersionOids());
        }
        OIDS = Collections.unmodifiableSet(oids);
    }

    public static Collection<ComponentOid> getProductOids() {
        return OIDS;
    }

    /**
     * Gets product component by a version oid.
     *
     * @param versionOid to search with
     *
     * @return found product component or null otherwise
     */
    public static ProductComponent getProductComponentByVersionOid(String versionOid) {
        // Linear scan in declaration order comparing full OID codes; the first match wins and an
        // unmatched code gives null.
        for (final ProductComponent productComponent : ProductComponent.values()) {
            for (final ComponentOid oid : productComponent.getVersionOids()) {
                if (oid.getFullCode().equals(versionOid)) {
                    return productComponent;
                }
            }
        }
        return null;
    }

    private final Set<ComponentOid> versionOids;

    private final Set<ComponentOid> hotfixOids;

    ProductComponent(List<ComponentOid> versionOids, List<ComponentOid> hotfixOids) {
        // Copying into a HashSet drops duplicate OIDs, and the unmodifiable wrapper makes the
        // getters' sets read-only.
        this.versionOids = Collections.unmodifiableSet(new HashSet<>(versionOids));
        this.hotfixOids = Collections.unmodifiableSet(new HashSet<>(hotfixOids));
    }

    public Set<ComponentOid> getVersionOids() {
        return versionOids;
    }

    public Set<ComponentOid> getHotfixOids() {
        return hotfixOids;
    }

    public String getName() {
        // The resource key is the constant's own name, such as ANTI_VIRUS, so renaming a constant
        // needs a matching resource entry.
        return ResourceUtils.getResourceString(this.name());
    }

    /**
     * The default passes the version through unchanged; only ANTI_VIRUS overrides it.
     */
    public String getSpecificVersion(String oid, String version) {
        return version;
    }

}
