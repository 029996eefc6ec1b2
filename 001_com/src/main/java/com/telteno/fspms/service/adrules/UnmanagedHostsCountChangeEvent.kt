package com.telteno.fspms.service.adrules

/**
 * Pushed whenever amount of unmanaged hosts is changed.
 */
object UnmanagedHostsCountChangeEvent
