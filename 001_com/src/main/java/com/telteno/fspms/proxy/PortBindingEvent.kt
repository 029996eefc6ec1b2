package com.telteno.fspms.proxy

/**
 * Represents an event that is emitted when a port busy state has changed.
 *
 * @property  portType Either HTTP or HTTPS port that currently has changed busy state.
 * @property port Port number that is busy.
 * @property busy Port busy state, true if a port is busy, false otherwise.
 */
data class PortBindingEvent(val portType: PortType, val port: Int, val busy: Boolean)
