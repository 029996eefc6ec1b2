package com.telteno.fspms.service.cosmos.generators

/**
 * Replacement used when a matched symbol is removed rather than substituted.
 */
private const val CLEARED_REPLACEMENT = ""
