package com.telteno.fspms.api.linux

/**
 * Name used for the policy manager in the linux remote domain.
 */
const val POLICY_MANAGER_NAME = "policy-manager"
