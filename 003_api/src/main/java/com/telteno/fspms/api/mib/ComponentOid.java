/*
 * Enumerates known component status OIDs, mostly version and hotfix entries per product, and finds
 * them by exact code or by prefix. Both lookups scan values() linearly in declaration order, so
 * their cost grows with the number of constants.
 */
package com.telteno.fspms.api.mib;

public enum ComponentOid {
    /**
     * Numeric codes follow product.2.1 for versions and product.2.9.10 for hotfixes, with
     * 1.3.6.1.4.1.2213.12 as the FSAV product. FSES_VERSION and FSWTS_VERSION instead sit deeper
     * under ...12.2.113.50 and ...12.2.114.50.
     */
    FSAV_VERSION ("1.3.6.1.4.1.2213.12.2.1"),
    FSAV_HOTFIXES ("1.3.6.1.4.1.2213.12.2.9.10"),
    FSAVCS_VERSION ("1.3.6.1.4.1.2213.27.2.1"),
    FSAVCS_HOTFIXES ("1.3.6.1.4.1.2213.27.2.9.10"),
    FSCSPREMIUM_VERSION ("1.3.6.1.4.1.2213.73.2.1"),
    FSCSPREMIUM_HOTFIXES ("1.3.6.1.4.1.2213.73.2.9.10"),
    FSES_VERSION ("1.3.6.1.4.1.2213.12.2.113.50"),
    FSWTS_VERSION ("1.3.6.1.4.1.2213.12.2.114.50"),
    MSEXAGNT_VERSION ("1.3.6.1.4.1.2213.20.2.1"),
    MSEXAGNT_HOTFIXES ("1.3.6.1.4.1.2213.20.2.9.10"),
    FSCSS_HOTFIXES ("1.3.6.1.4.1.2213.18.2.9.10"),
    FSIGK_VERSION ("1.3.6.1.4.1.2213.24.2.1"),
    FSIGK_HOTFIXES ("1.3.6.1.4.1.2213.24.2.9.10"),
    FSAV4IM_HOTFIXES ("1.3.6.1.4.1.2213.22.2.9.10"),
    FSAVSS_LINUX_VERSION ("1.3.6.1.4.1.2213.45.2.1"),
    FSAVSS_LINUX_HOTFIXES ("1.3.6.1.4.1.2213.45.2.9.10"),
    /**
     * These four codes are dotted status names, not numeric OIDs. Prefix checks on them still work
     * by segment: hasOidStartingWith("status.linux.products.atlant") matches both ATLANT_VERSION
     * and ATLANT_PREMIUM_VERSION.
     */
    LINUX_SECURITY_64_VERSION ("status.linux.products.linuxsecurity64"),
    ATLANT_VERSION ("status.linux.products.atlant"),
    ATLANT_PREMIUM_VERSION ("status.linux.products.atlant.premium"),
    ATLANT_FOR_VIRTUAL_ENVIRONMENTS_VERSION ("status.linux.products.atlant.virtual_environments"),
    FSAUA_VERSION ("1.3.6.1.4.1.2213.42.2.1"),
    FSAUA_HOTFIXES ("1.3.6.1.4.1.2213.42.2.9.10"),
    FSFW_VERSION ("1.3.6.1.4.1.2213.25.2.1"),
    FSFW_HOTFIXES ("1.3.6.1.4.1.2213.25.2.9.10"),
    FSMA_VERSION ("1.3.6.1.4.1.2213.11.2.1"),
    FSMA_HOTFIXES ("1.3.6.1.4.1.2213.11.2.9.10"),
    AV4SRV_VERSION ("1.3.6.1.4.1.2213.54.2.1"),
    AV4SRV_HOTFIXES ("1.3.6.1.4.1.2213.54.2.9.10"),
    AV4WKS_VERSION ("1.3.6.1.4.1.2213.56.2.1"),
    AV4WKS_HOTFIXES ("1.3.6.1.4.1.2213.56.2.9.10"),
    FSASW_VERSION ("1.3.6.1.4.1.2213.38.2.1"),
    FSASW_HOTFIXES ("1.3.6.1.4.1.2213.38.2.9.10"),
    FSBP_VERSION ("1.3.6.1.4.1.2213.61.2.1"),
    FSBP_HOTFIXES ("1.3.6.1.4.1.2213.61.2.9.10"),
    FSHIPS_VERSION ("1.3.6.1.4.1.2213.53.2.1"),
    FSHIPS_HOTFIXES ("1.3.6.1.4.1.2213.53.2.9.10"),
    FSPMP_VERSION ("1.3.6.1.4.1.2213.46.2.1"),
    FSPMP_HOTFIXES ("1.3.6.1.4.1.2213.46.2.9.10"),
    /**
     * Four FSMA entries under ...11.2.90 that are neither version nor hotfix codes.
     */
    FSMA_WINS ("1.3.6.1.4.1.2213.11.2.90.6"),
    FSMA_DNS ("1.3.6.1.4.1.2213.11.2.90.7"),
    FSMA_IP ("1.3.6.1.4.1.2213.11.2.90.8"),
    FSMA_UID ("1.3.6.1.4.1.2213.11.2.90.9"),
    FSCSS_VERSION ("1.3.6.1.4.1.2213.18.2.1"),
    FSAV4IM_VERSION ("1.3.6.1.4.1.2213.22.2.1"),
    FSSP_LINUX_VERSION ("1.3.6.1.4.1.2213.48.2.1"),
    ORSP_VERSION ("1.3.6.1.4.1.2213.57.2.1"),
    FSESS_VERSION ("1.3.6.1.4.1.2213.68.2.1"),
    FSESS_HOTFIXES ("1.3.6.1.4.1.2213.68.2.9.10"),
    FSESSPREMIUM_VERSION ("1.3.6.1.4.1.2213.78.2.1"),
    FSESSPREMIUM_HOTFIXES ("1.3.6.1.4.1.2213.78.2.9.10"),
    FSERVESEC_VERSION ("1.3.6.1.4.1.2213.67.2.1"),
    FSERVESEC_HOTFIXES ("1.3.6.1.4.1.2213.67.2.9.10"),
    FSERVESECPREMIUM_VERSION ("1.3.6.1.4.1.2213.77.2.1"),
    FSERVESECPREMIUM_HOTFIXES ("1.3.6.1.4.1.2213.77.2.9.10"),
    FSSRS_VERSION ("1.3.6.1.4.1.2213.75.2.1"),
    FSSRS_HOTFIXES ("1.3.6.1.4.1.2213.75.2.9.10"),
    FSCSMAC_VERSION ("1.3.6.1.4.1.2213.85.2.1"),
    FSCSMAC_HOTFIXES ("1.3.6.1.4.1.2213.85.2.9.10"),
    FSSWUP_VERSION ("1.3.6.1.4.1.2213.59.2.1"),
    FSSWUP_HOTFIXES ("1.3.6.1.4.1.2213.59.2.9.10");

    private final String code;

    ComponentOid(final String code) {
        this.code = code;
    }

    public String getFullCode() {
        return this.code;
    }

    /**
     * Exact, case-sensitive match on the full code. Returns null when nothing matches, so callers
     * must check.
     */
    public static ComponentOid getOidByCode(String code) {
        for (ComponentOid oid: ComponentOid.values()) {
            if (oid.code.equals(code)) {
                return oid;
            }
        }
        return null;
    }

    /**
     * True for an exact match or when the sample is a whole-segment prefix. "1.3.6.1.4.1.2213.61"
     * matches FSBP_VERSION, but "1.3.6.1.4.1.2213.6" matches nothing, because the appended dot
     * stops it matching ...61. An empty sample yields false.
     */
    public static boolean hasOidStartingWith(String sampleOid) {
        for (ComponentOid oid : ComponentOid.values()) {
            if (oid.code.equals(sampleOid) || oid.code.startsWith(sampleOid + ".")) {
                return true;
            }
        }
        return false;
    }
}
