package com.telteno.common.sysconf

/**
 * The name of a [Setting].
 */
interface NamedSetting {
    val settingName: String
}

/**
 * A setting with the given name.
 */
fun Setting(settingName: () -> String): Setting = object : Setting {
    // The name function is called on every access, not captured once.
    override val settingName: String
        get() = settingName()
}
