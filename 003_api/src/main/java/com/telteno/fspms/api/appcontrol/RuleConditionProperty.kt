/*
 * Enumerates the file, parent-process and installer attributes that a rule condition can test.
 * Each entry has a string id and an applicability. AppControlRule builds resource keys as
 * "property." plus the id, so changing an id also needs a matching resource string.
 */
package com.telteno.fspms.api.appcontrol

import com.telteno.common.lang.Entity

/**
 * applicability defaults to APPLICATIONS, so every TARGET_ and PARENT_ entry, which passes only an
 * id, falls into that group.
 */
enum class RuleConditionProperty(override val id: String,
                                 val applicability: Applicability = Applicability.APPLICATIONS) : Entity<String> {
    TARGET_PATH("target_path"),
    TARGET_SHA1("target_sha1"),
    TARGET_SHA256("target_sha256"),
    /**
     * The id differs from the constant name here (target_file_size versus TARGET_SIZE), so look
     * entries up by id, not by the enum name.
     */
    TARGET_SIZE("target_file_size"),
    TARGET_PREVALENCE("target_prevalence"),
    TARGET_REPUTATION("target_reputation"),
    TARGET_FILE_NAME("target_file_name"),
    TARGET_FILE_VERSION("target_file_version"),
    TARGET_FILE_DESCRIPTION("target_file_description"),
    TARGET_PRODUCT_NAME("target_product_name"),
    TARGET_PRODUCT_VERSION("target_product_version"),
    TARGET_COMPANY("target_company"),
    TARGET_COPYRIGHT("target_copyright"),
    TARGET_SIGNER_NAME("target_signer_name"),
    TARGET_HAS_TRUSTED_SIGNATURE("target_has_trusted_signature"),
    TARGET_FILE_NAMES_MISMATCH("target_file_names_mismatch"),
    TARGET_COMMAND_LINE("target_command_line"),
    TARGET_CERTIFICATE_HASH("target_certificate_hash"),
    PARENT_PATH("parent_path"),
    PARENT_SHA1("parent_sha1"),
    PARENT_PREVALENCE("parent_prevalence"),
    PARENT_REPUTATION("parent_reputation"),
    PARENT_FILE_NAME("parent_file_name"),
    PARENT_FILE_VERSION("parent_file_version"),
    PARENT_FILE_DESCRIPTION("parent_file_description"),
    PARENT_PRODUCT_NAME("parent_product_name"),
    PARENT_PRODUCT_VERSION("parent_product_version"),
    PARENT_COMPANY("parent_company"),
    PARENT_COPYRIGHT("parent_copyright"),
    PARENT_FILE_NAMES_MISMATCH("parent_file_names_mismatch"),
    PARENT_SIGNER_NAME("parent_signer_name"),
    PARENT_CERTIFICATE_HASH("parent_certificate_hash"),
    PARENT_HAS_TRUSTED_SIGNATURE("parent_has_trusted_signature"),
    /**
     * The six INSTALLER_ entries are the only ones that override the default applicability.
     */
    INSTALLER_PATH("installer_path", Applicability.INSTALLERS),
    INSTALLER_SUBJECT("installer_subject", Applicability.INSTALLERS),
    INSTALLER_SIGNER_NAME("installer_signer_name", Applicability.INSTALLERS),
    INSTALLER_HAS_TRUSTED_SIGNATURE("installer_has_trusted_signature", Applicability.INSTALLERS),
    INSTALLER_PREVALENCE("installer_prevalence", Applicability.INSTALLERS),
    INSTALLER_REPUTATION("installer_reputation", Applicability.INSTALLERS);

    /**
     * Splits properties between application rules and installer rules.
     */
    enum class Applicability {
        APPLICATIONS, INSTALLERS
    }
}
