package com.telteno.fspms.utils.reactive

/**
 * Spring application event that is sent when ports have to be bound.
 */
object BindPortsEvent
