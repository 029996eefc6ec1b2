/*
 * The key supplies the type's segment in the settings keys.
 */
package com.telteno.fspms.service.alerting

enum class UnforwardedAlertsType(val key: String) {
    EMAIL("email"),
    SYSLOG("syslog")
}
