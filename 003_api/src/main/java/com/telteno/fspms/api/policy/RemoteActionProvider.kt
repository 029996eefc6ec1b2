package com.telteno.fspms.api.policy

/**
 * Underlying interface for all remote action providers.
 */
interface RemoteActionProvider
