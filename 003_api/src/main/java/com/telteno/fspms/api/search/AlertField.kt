/*
 * Maps each alert search attribute to the index field name stored on documents, plus three flags
 * that callers read through the SearchField interface. Each constant passes its field name first.
 * A bare second positional argument sets isDiscrete, while isDetailed must be given by name. Flags
 * left unset keep their defaults: discrete, not detailed and not almost unique. toString returns
 * the field name, so putting a constant into a string yields the stored field name rather than the
 * enum name.
 */
package com.telteno.fspms.api.search

enum class AlertField(
    override val fieldName: String,
    override val isDiscrete: Boolean = true,
    override val isDetailed: Boolean = false,
    override val isAlmostUnique: Boolean = false
) : SearchField {
    /**
     * The positional false turns isDiscrete off; only six constants do this: TIMESTAMP,
     * DAYS_FROM_LAST_UPDATE, ATTACHMENT_SIZE, DOCUMENT_SIZE, QUARANTINE_STORAGE_SIZE and
     * QUARANTINE_STORAGE_ITEMS.
     */
    TIMESTAMP("timestamp_dt", false),
    ALERT_SOURCE("alert_source_s"),
    ALERT_EVENT("alert_event_s"),
    ALERT_ACTION("alert_action_s"),
    ALERT_SEVERITY("alert_severity_s"),
    USER("user_s"),
    INFECTION_NAME("infection_name_t"),
    ACCESSOR_OPERATION("accessor_operation_t"),
    ACCESSOR_PATH("accessor_path_t"),
    ACCESSOR_HASH("accessor_hash_t"),
    APP_CONTROL_RULE_NAME("app_control_rule_name_s"),
    APP_CONTROL_RULE_ID("app_control_rule_id_s"),
    APP_PATH("app_path_t"),
    APP_HASH("app_hash_t"),
    INSTALLER_PATH("installer_path_t"),
    RARITY("rarity_s"),
    REPUTATION("reputation_s"),
    /**
     * Only PROCESS_ID, UPDATE_NAME, UPDATE_SOURCE and QUARANTINE_ID set isDetailed; it must be
     * named because the second positional slot is isDiscrete.
     */
    PROCESS_ID("process_id_s", isDetailed = true),
    ERROR_INFO("error_info_t"),
    EXPLOIT("exploit_t"),
    DAYS_FROM_LAST_UPDATE("days_from_last_update_l", false),
    DNS_NAME("dns_name_t"),
    IP_ADDRESS("ip_t"),
    REBOOT_SOURCE("reboot_source_s"),
    URL("url_ts"),
    PROTECTED_PATH("protected_path_t"),
    DEVICE_NAME("device_name_t"),
    DEVICE_ID("device_id_t"),
    DEVICE_CONTROL_RULE("device_control_rule_t"),
    UPDATE_NAME("update_name_s", isDetailed = true),
    UPDATE_SOURCE("update_source_s", isDetailed = true),
    SENDER_ADDRESS("sender_addr_t"),
    RECIPIENT_ADDRESS("recipient_addr_t"),
    SUBJECT("subject_t"),
    DETAILS("details_ts"),
    QUARANTINE_ID("quarantine_id_s", isDetailed = true),
    ATTACHMENT_NAME("attachment_name_t"),
    ATTACHMENT_SIZE("attachment_size_s", false),
    DOCUMENT_SIZE("document_size_s", false),
    QUARANTINE_STORAGE_SIZE("quarantine_storage_size_s", false),
    /**
     * The threshold fields keep isDiscrete true, even though their matching size and item-count
     * fields turn it off.
     */
    QUARANTINE_STORAGE_SIZE_THRESHOLD("quarantine_storage_size_threshold_s"),
    QUARANTINE_STORAGE_ITEMS("quarantine_storage_items_s", false),
    QUARANTINE_STORAGE_ITEMS_THRESHOLD("quarantine_storage_items_threshold_s"),
    // fw
    DIRECTION("direction_s"),
    USER_ID("user_id_s"),
    RULE_NAME("rule_name_t"),
    RULE_GROUP_NAME("rule_group_name_t"),
    LAYER_NAME("layer_name_t"),
    RULE_DIRECTION("rule_direction_s"),
    LOOPBACK("loopback_s"),
    IP_PROTOCOL("ip_protocol_t"),
    LOCAL_ADDRESS("local_addr_t"),
    REMOTE_ADDRESS("remote_addr_t"),
    LOCAL_PORT("local_port_s"),
    REMOTE_PORT("remote_port_s"),
    APPLICATION("application_t"),
    CONTENT_NAME("content_name_t"),
    USER_SID("user_sid_t"),
    PATH("path_t"),
    TARGET_PATH("target_path_t"),
    SERVICE("service_t"),
    COMMAND("command_t"),
    PARENT_PATH("parent_path_t"),
    SIGNER_NAME("signer_name_t"),
    FILE_DESCRIPTION("file_description_t"),
    FILE_VERSION("file_version_t"),
    INITIATOR_HASH("initiator_hash_t"),
    CERTIFICATE_HASH("certificate_hash_t"),
    ISSUER_CERT_NAME("issuer_cert_name_t"),
    OBJECT_TYPE("object_type_t"),
    OBJECT_REFERENCE("object_reference_t"),
    ENGINE_ID("engine_id_t"),
    ENGINE_NAME("engine_name_t"),
    ENGINE_ERROR("engine_error_t"),
    DEVICE_PATH("device_path_t"),
    PROCESS_PATH("process_path_t"),
    USER_NAME("user_name_t"),
    PROCESS("process_t"),
    SESSION_ID("session_id_t");

    /**
     * Returning fieldName means string templates and concatenation produce the index field name,
     * so "$USER" gives user_s rather than USER.
     */
    override fun toString(): String {
        return fieldName
    }
}
