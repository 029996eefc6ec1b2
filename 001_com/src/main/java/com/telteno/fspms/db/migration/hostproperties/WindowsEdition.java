package com.telteno.fspms.db.migration.hostproperties;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.util.ResourceUtils;

@SuppressWarnings({"SpellCheckingInspection"})
public enum WindowsEdition {

    /** An unknown product */
    PRODUCT_UNDEFINED(0x00000000),

    /** Ultimate Edition */
    PRODUCT_ULTIMATE(0x00000001),

    /** Home Basic Edition */
    PRODUCT_HOME_BASIC(0x00000002),

    /** Home Premium Edition */
    PRODUCT_HOME_PREMIUM(0x00000003),

    /** Enterprise Edition */
    PRODUCT_ENTERPRISE(0x00000004),

    /** Home Basic N Edition */
    PRODUCT_HOME_BASIC_N(0x00000005),

    /** Business Edition */
    PRODUCT_BUSINESS(0x00000006),

    /** Server Standard Edition */
    PRODUCT_STANDARD_SERVER(0x00000007),

    /** Server Datacenter Edition */
    PRODUCT_DATACENTER_SERVER(0x00000008),

    /** Windows Small Business Server */
    PRODUCT_SMALLBUSINESS_SERVER(0x00000009),

    /** Server Enterprise Edition */
    PRODUCT_ENTERPRISE_SERVER(0x0000000A),

    /** Starter Edition */
    PRODUCT_STARTER(0x0000000B),

    /** Server Datacenter Edition (core installation) */
    PRODUCT_SERVER_DATACENTER_CORE(0x0000000C),

    /** Server Standard Edition (core installation) */
    PRODUCT_STANDARD_SERVER_CORE(0x0000000D),

    /** Server Enterprise Edition (core installation) */
    PRODUCT_ENTERPRISE_SERVER_CORE(0x0000000E),

    /** Server Enterprise Edition for Itanium-based Systems */
    PRODUCT_ENTERPRISE_SERVER_IA64(0x0000000F),

    /** Business N Edition */
    PRODUCT_BUSINESS_N(0x00000010),

    /** Web Server Edition */
    PRODUCT_WEB_SERVER(0x00000011),

    /** HPC Edition */
    PRODUCT_CLUSTER_SERVER(0x00000012),

    /** Home Server Edition */
    PRODUCT_HOME_SERVER(0x00000013),

    /** Storage Server Express Edition */
    PRODUCT_STORAGE_EXPRESS_SERVER(0x00000014),

    /** Storage Server Standard Edition */
    PRODUCT_STORAGE_STANDARD_SERVER(0x00000015),

    /** Storage Server Workgroup Edition */
    PRODUCT_STORAGE_WORKGROUP_SERVER(0x00000016),

    /** Storage Server Enterprise Edition */
    PRODUCT_STORAGE_ENTERPRISE_SERVER(0x00000017),

    /** Server for Small Business Edition */
    PRODUCT_SERVER_FOR_SMALLBUSINESS(0x00000018),

    /** Windows Small Business Server Premium Edition */
    PRODUCT_SMALLBUSINESS_SERVER_PREMIUM(0x00000019),

    /* Home Premium Edition N */
    PRODUCT_HOME_PREMIUM_N(0x0000001A),

    /* Enterprise Edition N */
    PRODUCT_ENTERPRISE_N(0x0000001B),

    /* Ultimate Edition N */
    PRODUCT_ULTIMATE_N(0x0000001C),

    /** Web Server Edition (core installation) */
    PRODUCT_WEB_SERVER_CORE(0x0000001D),

    /** Windows Essential Server Solutions Management Server Edition */
    PRODUCT_MEDIUMBUSINESS_SERVER_MANAGEMENT(0x0000001E),

    /** Windows Essential Server Solutions Security Server Edition */
    PRODUCT_MEDIUMBUSINESS_SERVER_SECURITY(0x0000001F),

    /** Windows Essential Server Solutions Messaging Server Edition */
    PRODUCT_MEDIUMBUSINESS_SERVER_MESSAGING(0x00000020),

    /** Server Foundation Edition */
    PRODUCT_SERVER_FOUNDATION(0x00000021),

    /** Server for Small Business Edition without Hyper-V */
    PRODUCT_SERVER_FOR_SMALLBUSINESS_V(0x00000023),

    /** Server Standard Edition without Hyper-V */
    PRODUCT_STANDARD_SERVER_V(0x00000024),

    /** Server Datacenter Edition (full installation) without Hyper-V */
    PRODUCT_DATACENTER_SERVER_V(0x00000025),

    /** Server Enterprise Edition (full installation) without Hyper-V */
    PRODUCT_ENTERPRISE_SERVER_V(0x00000026),

    /** Server Datacenter Edition (core installation) without Hyper-V */
    PRODUCT_DATACENTER_SERVER_CORE_V(0x00000027),

    /** Server Standard Edition (core installation) without Hyper-V */
    PRODUCT_STANDARD_SERVER_CORE_V(0x00000028),

    /** Server Enterprise Edition (core installation) without Hyper-V */
    PRODUCT_ENTERPRISE_SERVER_CORE_V(0x00000029),

    /** Microsoft Hyper-V Server */
    PRODUCT_HYPERV(0x0000002A),

    /** Starter N Edition */
    PRODUCT_STARTER_N(0x0000002F),

    /** Windows Pro Edition (full installation) */
    PRODUCT_PROFESSIONAL(0x00000030),

    /** Windows Pro Edition N (full installation) */
    PRODUCT_PROFESSIONAL_N(0x00000031),

    /** Starter Edition E */
    PRODUCT_STARTER_E(0x00000042),

    /** Home Basic Edition E */
    PRODUCT_HOME_BASIC_E(0x00000043),

    /** Home Premium Edition E */
    PRODUCT_HOME_PREMIUM_E(0x00000044),

    /** Pro Edition E */
    PRODUCT_PROFESSIONAL_E(0x00000045),

    /* Enterprise Edition E */
    PRODUCT_ENTERPRISE_E(0x00000046),

    /** Ultimate Edition E */
    PRODUCT_ULTIMATE_E(0x00000047),

    /** Enterprise Edition Evaluation */
    PRODUCT_ENTERPRISE_EVALUATION(0x00000048),

    /** Windows MultiPoint Server Standard (full installation) */
    PRODUCT_MULTIPOINT_STANDARD_SERVER(0x0000004C),

    /** Windows MultiPoint Server Premium (full installation) */
    PRODUCT_MULTIPOINT_PREMIUM_SERVER(0x0000004D),

    /** Server Standard Evaluation */
    PRODUCT_STANDARD_EVALUATION(0x0000004F);

    private final int id;

    // Unlisted or null ids fall back to PRODUCT_UNDEFINED, so these values are never null.
    public static WindowsEdition getWindowsEditionById(String id) {
        WindowsEdition type = getExactWindowsEditionById(id);
        return type == null ? PRODUCT_UNDEFINED : type;
    }

    // Matches the decimal string form of the id, so the hex constant 0x1A is found by "26", never
    // by "0x1A" or "1A". Lookups by an unlisted id return null; ids 0x22 and 0x2B to 0x2E are not
    // listed.
    public static WindowsEdition getExactWindowsEditionById(String id) {
        for (WindowsEdition type : values()) {
            if (ObjectUtils.equal(type.getIdString(), id)) {
                return type;
            }
        }
        return null;
    }

    WindowsEdition(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getIdString() {
        return Integer.toString(id);
    }

    @Override
    public String toString() {
        // The display text comes from a resource bundle keyed by the constant name, so renaming a
        // constant also requires renaming its resource key.
        return ResourceUtils.getResourceString(name());
    }
}
