/*
 * Lists more SearchField index fields, with the same constructor defaults and toString behaviour
 * as AlertField; only ID is flagged almost unique.
 */
package com.telteno.fspms.api.search

enum class CommonField(
    override val fieldName: String,
    override val isDiscrete: Boolean = true,
    override val isDetailed: Boolean = false,
    override val isAlmostUnique: Boolean = false
) : SearchField {
    ID("id", isAlmostUnique = true),
    TYPE("type_s"),
    DOMAIN_ID("_domain_id_ls_"),
    HOST_ID("host_id"),
    VERSION("_version_"),
    FIELDS("_field_ss_");

    override fun toString(): String {
        return fieldName
    }
}
