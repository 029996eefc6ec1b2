/*
 * Kinds of report table columns; Jackson writes each as its lowercase name, so HOST_LINK becomes
 * host_link, and Locale.ROOT keeps that casing the same in every locale.
 */
package com.telteno.fspms.reporting.dto

import com.fasterxml.jackson.annotation.JsonValue

import java.util.Locale

enum class ReportColumnType {
    ENUM,
    DATE,
    LINK,
    LINKS,
    NUMBER,
    HOST_LINK;

    @get:JsonValue
    val jsonValue: String
        get() = name.toLowerCase(Locale.ROOT)
}
