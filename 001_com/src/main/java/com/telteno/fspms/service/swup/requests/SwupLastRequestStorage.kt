/*
 * Remembers when hosts last requested the SWUP database: the time is loaded from a DB property
 * after construction, set in memory on each request, and saved back every ten minutes by a
 * scheduled task.
 */
package com.telteno.fspms.service.swup.requests

import com.telteno.fspms.db.DbOperations

import java.time.Clock
import java.util.concurrent.TimeUnit

import javax.annotation.PostConstruct

import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service

const val LAST_SWUP_REQUEST_PROPERTY = "fspms.swup.lastRequestFromHosts"

@Service
class SwupLastRequestStorage(private val dbOperations: DbOperations, private val clock: Clock) {

    @Volatile
    private var lastRequestTimestamp: Long = 0

    @PostConstruct
    fun initTimestamp() {
        val timestamp = dbOperations.getPmsProperty(LAST_SWUP_REQUEST_PROPERTY, Long::class.java)
        if (timestamp != null) {
            lastRequestTimestamp = timestamp
        }
    }

    /**
     * Recent means within seven days, e.g. a request at time t gives true until t + 604800000 ms.
     */
    fun hostsRequestedSwupDbRecently() = lastRequestTimestamp + TimeUnit.DAYS.toMillis(7) > clock.millis()

    fun updateLastRequestTimestamp() {
        lastRequestTimestamp = clock.millis()
    }

    // Persist every 10 minutes
    @Scheduled(fixedRate = 600000L)
    fun saveLastRequestTimeToDb() {
        // Zero means no request has been recorded yet, so nothing is written.
        if (lastRequestTimestamp > 0) {
            dbOperations.updatePmsProperties(mapOf(LAST_SWUP_REQUEST_PROPERTY to lastRequestTimestamp));
        }
    }

}
