/*
 * Defines the contract for search index fields, whose names carry a type suffix after the last
 * underscore that drives localization, date handling and faceting. It also builds the lookup from
 * full or trimmed names to the known field enums. Unmatched names fall back to UnknownField.
 * initSearchDeserialization must run before the shared Jackson mapper can read SearchField values,
 * SearchField keys or QueryBuilder objects.
 */
package com.telteno.fspms.api.search

import com.fasterxml.jackson.annotation.JsonValue
import com.telteno.common.util.ResourceUtils.getResourceStringOrDefault
import com.telteno.common.util.ResourceUtils.getResourceStringOrKey
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.MappingJsonFactory
import com.telteno.common.json.util.JsonUtils
import com.telteno.psp.service.su.Category
import com.telteno.psp.service.su.Severity
import java.util.Locale
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext
import com.fasterxml.jackson.databind.module.SimpleModule

interface SearchField {
    @get:JsonValue
    val trimmedFieldName get() = fieldName.trimType()
    val fieldName: String
    val isSystem get() = fieldName.isSystemFieldName
    val isDiscrete: Boolean
    val isDetailed: Boolean
    val isAlmostUnique: Boolean
    val isDateTime get() = fieldName.endsWith("_dt") || fieldName.endsWith("_dts")
    val isLocalizable get() = fieldName.endsWith("_b") || fieldName.endsWith("_s") || fieldName.endsWith("_ss")
    /**
     * A field such as x_dt supports faceting unless it is flagged detailed or almost unique.
     * Discrete fields follow the same exclusions.
     */
    val supportsFaceting get() = (isDiscrete || isDateTime) && !isDetailed && !isAlmostUnique

    val localizedName: String get() = getResourceStringOrKey("field.${fieldName.trimType()}")

    /**
     * Looks up "$fieldName.$value" first and falls back to getResourceStringOrKey(value).
     */
    fun getLocalizedValue(value: String): String =
            if (isLocalizable) getResourceStringOrDefault("$fieldName.$value", getResourceStringOrKey(value))
            else value
}

val allFields: List<SearchField> = run {
    (CommonField.values().toList() + HostField.values() + AlertField.values() + SwupUpdateField.values() + HostAuditField.values())
}

/**
 * Keys include both trimmed and full names, so "a_s" and "a" resolve to the same field. A
 * collision between trimmed names fails at initialization, and the message lists the occurrences
 * left after one per key is removed.
 */
private val fieldNameToField = allFields.let {
    val fieldMap = it.associateBy { it.fieldName.trimType() }
    if (fieldMap.size != it.size) {
        val duplicates = it.map { it.fieldName.trimType() }.toMutableList()
        fieldMap.keys.forEach { duplicates.remove(it) }
        throw IllegalStateException("Duplicate field names: ${duplicates}")
    }
    fieldMap + (it.associateBy(SearchField::fieldName))
}

/**
 * Matches every security-update value built by getCategoryValue, whatever its two-character prefix
 * or severity.
 */
val securityUpdateCategoriesWildcard = "??_${Category.SECURITY_UPDATE.name}_*".toLowerCase(Locale.ROOT)

/**
 * Tries the exact string first and then its trimmed form, so a name with an unlisted suffix still
 * matches by its base name.
 */
fun String.findSearchField(): SearchField? = fieldNameToField[this] ?: fieldNameToField[this.trimType()]
fun String.toSearchField(): SearchField = this.findSearchField() ?: UnknownField

val String.isSystemFieldName get() = this.startsWith('_') && this.endsWith('_')

/**
 * swup_installed_facet_ab_otp_ => swup_installed_facet_ab_otp
 */
fun String.trimType(): String {
    // A system name such as "_score_" loses its outer underscores and is trimmed again. With no
    // underscore left, substringBeforeLast returns the whole string, giving "score".
    if (this.isSystemFieldName) {
        return this.trim('_').trimType()
    }
    return this.substringBeforeLast('_')
}

fun initSearchDeserialization() {
    initSearchFieldDeserialization(JsonUtils.objectMapper())
    initQueryBuilderDeserialization(JsonUtils.objectMapper())
}

private fun initSearchFieldDeserialization(mapper: ObjectMapper) {
    val module = SimpleModule("SearchFieldDeserializerModule")
    module.addDeserializer(SearchField::class.java, SearchFieldDeserializer)
    module.addKeyDeserializer(SearchField::class.java, SearchFieldKeyDeserializer)
    mapper.registerModule(module)
}

private fun initQueryBuilderDeserialization(mapper: ObjectMapper) {
    val module = SimpleModule("QueryBuilderDeserializerModule")

    // CAUTION: tweaks the ObjectMapper but don't contaminate the received object mapper
    val tempMapper = JsonUtils.configureObjectMapper(MappingJsonFactory())
    // initialize the deserializer for SearchField
    initSearchFieldDeserialization(tempMapper)

    // resolve Jackson's default deserializer for QueryBuilder from the temporary mapper
    val defaultDeserializer = (tempMapper.deserializationContext as DefaultDeserializationContext)
        .createInstance(tempMapper.deserializationConfig, tempMapper.factory.createParser(""), tempMapper.injectableValues)
        .findRootValueDeserializer(tempMapper.typeFactory.constructType(QueryBuilder::class.java))

    // The default deserializer comes from a mapper that lacks this module, so the wrapper hands
    // off to Jackson's standard handling of QueryBuilder. SearchField values inside it are already
    // readable there.
    @Suppress("UNCHECKED_CAST")
    module.addDeserializer(QueryBuilder::class.java, QueryBuilderDeserializer(defaultDeserializer) as JsonDeserializer<QueryBuilder>)
    mapper.registerModule(module)
}

fun getCategoryValue(category: Category, severity: Severity? = null): String = buildString {
    // The prefix is 10 + 10 * category.id, plus severity.id only for security updates. For
    // example, category id 1 with severity id 2 gives "22_".
    append(10 + 10 * category.id + if (category == Category.SECURITY_UPDATE && severity != null) severity.id else 0)
    append('_')
    append(category.name)
    if (category == Category.SECURITY_UPDATE) {
        append('_')
        // Security updates require a severity; passing null throws IllegalArgumentException.
        append(requireNotNull(severity).name)
    }
}.toLowerCase(Locale.ROOT)

/**
 * Reads back the numeric prefix written by getCategoryValue. This works only while that prefix is
 * exactly two digits.
 */
val String.categoryPriorityIndex: Int
    get() = this.substring(0, 2).toInt()
