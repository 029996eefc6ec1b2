/*
 * Cookie names the session resolver reads and writes.
 */
@file:JvmName("EncodedWebSessionIdResolverKt")

package com.telteno.fspms.reporting.security

const val SESSION_PARAMETER = "FSESSION"
const val SESSION_OLD_COOKIE = "JSESSIONID"
