package com.telteno.fspms.auth

import com.telteno.commons.java.spring.security.SecurityContextUtils
import org.springframework.security.core.Authentication

/**
 * A convenience wrapper around [AuthUtils.runAsSystemUser] that takes a lambda expression parameter in its place.
 */
fun runAsSystemUser(block: () -> Unit): Unit =
    AuthUtils.runAsSystemUser<Throwable>(block)

/**
 * A convenience wrapper around [AuthUtils.getAsSystemUser] that takes a lambda expression parameter.
 */
fun <V> getAsSystemUser(block: () -> V): V =
    AuthUtils.getAsSystemUser<V, Throwable>(block)

/**
 * A convenience wrapper for [SecurityContextUtils.runAs] for use with Kotlin.
 */
fun runAs(authentication: Authentication?, block: () -> Unit) =
    SecurityContextUtils.runAs(authentication, block)
