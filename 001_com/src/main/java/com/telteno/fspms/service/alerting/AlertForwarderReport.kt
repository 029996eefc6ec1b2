/*
 * Accumulates the outcome of forwarding runs for one configuration, labelled global or custom with
 * a domain id. Forwarded counts add up, the latest abort reason is kept, and failed email
 * recipients are collected into one string.
 */
package com.telteno.fspms.service.alerting

import com.telteno.fspms.alert.HostAlert
import com.telteno.fspms.service.mail.EmailForwardingResult

open class AlertForwarderReport(val configDescription: String = GLOBAL_CONFIG) {
    private var forwardedCount: Long = 0
    private var abortException: Exception? = null
    /**
     * LinkedHashSet drops recipients repeated across updates and keeps the order in which they
     * were first seen.
     */
    private val undeliveredRecipients: MutableSet<String> = LinkedHashSet()

    /**
     * Example: domain 42 gives the description custom_42.
     */
    constructor(domainId: Long) : this("${CUSTOM_CONFIG}_$domainId")

    fun forwardedCount() = forwardedCount

    fun update(forwardingResult: ForwardingResult<HostAlert>) {
        forwardedCount += forwardingResult.count
        // A later abort overwrites an earlier one, and a result without an abort leaves the stored
        // exception unchanged.
        forwardingResult.abortReason.ifPresent { abortException = it }
    }

    fun update(forwardingResult: EmailForwardingResult<HostAlert>) {
        update(forwardingResult as ForwardingResult<HostAlert>)

        val failedRecipients = forwardingResult.failedRecipients
        if (failedRecipients.isNotEmpty())
            undeliveredRecipients.addAll(failedRecipients)
    }

    fun undeliveredRecipients() = undeliveredRecipients.joinToString(", ")

    fun isForwardingAborted() = abortException != null

    fun abortException() = abortException
}

const val GLOBAL_CONFIG = "global"
const val CUSTOM_CONFIG = "custom"
