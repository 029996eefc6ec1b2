package com.telteno.fspm.policy;

/**
 * Outcome of checking a policy value against its MIB leaf and restriction; only VALID_VALUE means
 * success. The names are also the resource keys of the messages.
 */
public enum ValueCheckResult {
    /**
     * Renaming a constant also renames the message resource key it stands for.
     */
    VALID_VALUE,
    INVALID_VALUE,
    VALUE_REQUIRED_NOT_DEFINED,
    VALUE_OUT_OF_RESTRICTION,
    INVALID_RESTRICTION
}
