/*
 * Pairs numeric OIDs for browsing protection settings with dotted setting keys, kept as shared
 * constants. The numeric ones all sit under 1.3.6.1.4.1.2213.61, the same prefix the FSBP entries
 * of ComponentOid use. Most dotted keys start with windows.browsing_protection, and a few start
 * with common.
 */
package com.telteno.fspms.api.mib;

public abstract class BrowsingProtectionOids {

    /**
     * Has no dotted-key constant of matching name. The same holds for
     * DISALLOWED_SITE_CATEGORIES_OID and the three table OIDs.
     */
    public static final String BROWSING_PROTECTION_ENABLED_OID                  = "1.3.6.1.4.1.2213.61.1.3";
    public static final String REPUTATION_BASED_PROTECTION_ENABLED_OID          = "1.3.6.1.4.1.2213.61.1.10.1";
    public static final String WEB_CONTENT_CONTROL_ENABLED_OID                  = "1.3.6.1.4.1.2213.61.1.10.5.110.10";
    public static final String DISALLOWED_SITE_CATEGORIES_OID                   = "1.3.6.1.4.1.2213.61.1.10.5.110.22";
    public static final String SHOW_LINK_REPUTATIONS_IN_SEARCH_RESULTS_OID      = "1.3.6.1.4.1.2213.61.1.10.5.2";

    /**
     * Connection control OIDs. Their dotted keys below live under
     * windows.browsing_protection.banking_protection, except ALLOW_CONTINUE_TO_BLOCKED_PAGE.
     */
    public static final String CONNECTION_CONTROL_ENABLED_OID                   = "1.3.6.1.4.1.2213.61.1.10.5.100.10";
    public static final String DO_NOT_INTERRUPT_ACTIVE_CONNECTIONS_OID          = "1.3.6.1.4.1.2213.61.1.10.5.100.22";
    public static final String ALLOW_CONTINUE_TO_BLOCKED_PAGE_OID               = "1.3.6.1.4.1.2213.61.1.10.25";
    public static final String PRIVACY_PROTECTED_SITES_OID                      = "1.3.6.1.4.1.2213.61.1.10.5.100.20";

    /**
     * The three table OIDs sit directly under ...61.1.10, beside the ...61.1.10.5 subtree that
     * holds the content and connection settings.
     */
    public static final String TRUSTED_HOSTS_TABLE_OID                          = "1.3.6.1.4.1.2213.61.1.10.18";
    public static final String TRUSTED_SITES_TABLE_OID                          = "1.3.6.1.4.1.2213.61.1.10.20";
    public static final String DISALLOWED_SITES_TABLE_OID                       = "1.3.6.1.4.1.2213.61.1.10.21";

    public static final String REPUTATION_BASED_PROTECTION_ENABLED = "windows.browsing_protection.enabled";
    /**
     * Unlike its neighbors, this key lives under common.content, not windows.browsing_protection.
     */
    public static final String WEB_CONTENT_CONTROL_ENABLED = "common.content.enabled";
    public static final String SHOW_LINK_REPUTATIONS_IN_SEARCH_RESULTS = "windows.browsing_protection.show_link_reputations_on_search_results";
    public static final String CONNECTION_CONTROL_ENABLED = "windows.browsing_protection.banking_protection.enabled";
    /**
     * Banking protection keys with no numeric OID constant in this class.
     */
    public static final String BP_CONNECTION_CONTROL_CLEAR_CLIPBOARD = "windows.browsing_protection.banking_protection.clear_clipboard_after_banking_session";
    public static final String BP_CONNECTION_CONTROL_BLOCK_REMOTE_ACCESS = "windows.browsing_protection.banking_protection.block_remote_access";
    public static final String BP_BANKING_PROTECTION_BLOCK_TOOLS = "windows.browsing_protection.banking_protection.block_tools";
    public static final String DO_NOT_INTERRUPT_ACTIVE_CONNECTIONS = "windows.browsing_protection.banking_protection.allow_all_internet_connections";
    public static final String ALLOW_CONTINUE_TO_BLOCKED_PAGE = "windows.browsing_protection.allow_user_to_continue_to_blocked_pages";
    public static final String PRIVACY_PROTECTED_SITES = "windows.browsing_protection.banking_protection.privacyprotected_sites";
    /**
     * A common-prefix key with no numeric OID constant here.
     */
    public static final String SITES = "common.sites.list";

    /**
     * Further dotted-only keys, with no numeric OID constant here.
     */
    public static final String BLOCK_SUSPICIOUS_WEBSITES = "windows.browsing_protection.block_suspicious_websites";
    public static final String BLOCK_ILLEGAL_WEBSITES = "windows.browsing_protection.block_illegal_websites";
    public static final String SEARCH_RESULT_FILER_ENABLED = "windows.browsing_protection.search_result_filter.enabled";
}
