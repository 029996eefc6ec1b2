/*
 * Holds an alert message and description as one immutable value.
 */
package com.telteno.fspms.alert.server

data class AlertInfo(val message: String, val description: String)
