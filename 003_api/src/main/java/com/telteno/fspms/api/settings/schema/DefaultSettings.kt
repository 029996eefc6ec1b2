/*
 * Looks up default settings by oid and never returns null: an unknown oid yields a new placeholder
 * that reports no default.
 */
package com.telteno.fspms.api.settings.schema

import java.io.Serializable

class DefaultSettings(val defaultSettings: Map<String, DefaultSetting>) : Serializable {
    operator fun get(oid: String): DefaultSetting {
        return defaultSettings[oid] ?: DefaultSetting.getMissingDefaultSetting(oid)
    }
}
