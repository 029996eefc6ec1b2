@file:JvmName("ChannelContentVoterKt")

package com.telteno.fspms.service.guts2.server

import java.util.regex.Pattern

/**
 * Group 1 captures the last of the four dot-separated numbers, and the platform word may be left
 * out.
 */
internal val CONNECTOR_VERSION_PATTERN = Pattern.compile("Elements\\s*Connector\\s*(?:[L,l]inux|[W,w]indows)*\\s+\\d+\\.\\d+\\.\\d+\\.(\\d+)")
