/*
 * Server main-class package name, which the advisors use to scope interception.
 */
package com.telteno.fspms.security

import com.telteno.fspms.PolicyManagerServer

val pmsPackageName: String = PolicyManagerServer::class.java.packageName
