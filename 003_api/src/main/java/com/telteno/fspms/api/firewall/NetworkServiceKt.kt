/*
 * IP protocol numbers for NetworkService.protocol, and ANY_PORT, the default for both port fields.
 */
@file:JvmName("NetworkServiceKt")

package com.telteno.fspms.api.firewall

const val UDP = 17
const val ICMP = 1
const val TCP = 6
const val ICMPv6 = 58
const val ANY_PORT = ""
