/*
 * Decides whether an update's content must be fetched. The sidegrade channel always needs it and
 * other channels never do. The connector channel needs it only in proxy mode, and only when the
 * build number in the version title is higher than the running build.
 */
package com.telteno.fspms.service.guts2.server

import com.telteno.common.guts2.updates.UpdateVersion
import com.telteno.commons.java.util.version.FscVersion

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ChannelContentVoter(val version: UpdateVersion, val psbProxyMode: Boolean) {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ChannelContentVoter::class.java)
    }

    fun vote(): Boolean = when (version.name) {
        SIDEGRADE_CHANNEL -> true
        ChannelContentHandler.connectorUpgradeChannel -> psbProxyMode && isChannelVersionGreaterThanLocal()
        else -> false
    }

    private fun isChannelVersionGreaterThanLocal(): Boolean {
        val matcher = CONNECTOR_VERSION_PATTERN.matcher(version.title)
        if (!matcher.matches()) {
            logger.error("Failed to match connector channel version title \"{}\"", version.title)
            return false
        }
        // Group 1 is the last number in the title. For example, a title build of 456 against a
        // local build of 450 votes true, while an equal build votes false.
        val buildNumber = matcher.group(1).toInt()
        val localVersion = FscVersion.versionOf(javaClass)
        return buildNumber > localVersion.buildNumber
    }
}
