/*
 * Shared channel names and the PMS property key that holds the last copied connector version,
 * exposed to Java under a fixed class name.
 */
@file:JvmName("ChannelContentHandlerKt")

package com.telteno.fspms.service.guts2.server

const val SIDEGRADE_CHANNEL = "sidegrade"
const val FSCONN_WIN_UPGRADE_CHANNEL = "elements-connector-win"
const val FSCONN_LINUX_UPGRADE_CHANNEL = "elements-connector-linux"
const val FSCONN_LAST_UPDATE = "fsconnector.update.lastVersion"
