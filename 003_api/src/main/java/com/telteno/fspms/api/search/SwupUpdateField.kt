/*
 * Lists the software update search fields with their index field names and flags. Each constant is
 * discrete, not detailed and not almost unique by default, and an entry overrides only the flags
 * that differ. toString returns the index field name, so a constant can be put straight into query
 * text.
 */
package com.telteno.fspms.api.search

enum class SwupUpdateField(
        override val fieldName: String,
        override val isDiscrete: Boolean = true,
        override val isDetailed: Boolean = false,
        override val isAlmostUnique: Boolean = false
): SearchField {
    SWUP_STATUS(fieldName = "swup_update_status_s"),
    SWUP_CATEGORY(fieldName = "swup_category_s"),
    SWUP_VENDOR(fieldName = "swup_vendor_t"),
    SWUP_PRODUCT_NAME(fieldName = "swup_product_name_t"),
    SWUP_UPDATE_NAME(fieldName = "swup_update_name_t"),
    SWUP_BULLETIN_ID(fieldName = "swup_bulletin_id_t"),
    SWUP_CVE_ID(fieldName = "swup_cve_id_ts"),
    SWUP_KB(fieldName = "swup_kb_t"),
    /**
     * These four fields are the only ones marked as detailed.
     */
    SWUP_SERVICE_PACK_NAME(fieldName = "swup_service_pack_name_t", isDetailed = true),
    SWUP_PATCH_NAME(fieldName = "swup_patch_name_t", isDetailed = true),
    SWUP_UPDATE_ID(fieldName = "swup_update_id_s", isDetailed = true),
    SWUP_DESCRIPTION_URL(fieldName = "swup_description_url_s", isDetailed = true),

    /**
     * The four date-time fields are the only ones marked as not discrete.
     */
    SWUP_HOST_DISCOVERY_TIME(fieldName = "swup_host_discovery_time_dt", isDiscrete = false),
    SWUP_HOST_INSTALL_TIME(fieldName = "swup_host_install_time_dt", isDiscrete = false),
    /**
     * Unlike the other fields, these two names carry leading and trailing underscores.
     */
    SWUP_HOST_STOPPED_REPORTING_DISCOVERY_TIME(fieldName = "_swup_host_stopped_reporting_discovery_time_dt_", isDiscrete = false),
    SWUP_HOST_STOPPED_REPORTING_INSTALL_TIME(fieldName = "_swup_host_stopped_reporting_install_time_dt_", isDiscrete = false),

    SWUP_INSTALLATION_RESULT(fieldName = "swup_installation_result_s");

    override fun toString(): String = fieldName
}
