/*
 * Holds the keys that FirewallRule lists store and localize; interface keys are capitalized and
 * network keys are lowercase, and the All checks compare exact case.
 */
@file:JvmName("FirewallRuleKt")

package com.telteno.fspms.api.firewall

const val INTERFACE_TYPE_ALL = "All"
const val INTERFACE_TYPE_WIRELESS = "Wireless"
const val INTERFACE_TYPE_LAN = "Lan"
const val INTERFACE_TYPE_REMOTE_ACCESS = "RemoteAccess"
const val NETWORK_TYPE_ALL = "all"
const val NETWORK_TYPE_DOMAIN = "domain"
const val NETWORK_TYPE_PRIVATE = "private"
const val NETWORK_TYPE_PUBLIC = "public"
