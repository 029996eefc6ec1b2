package com.telteno.fspms.api.policy;

/**
 * Outcome of value validation. Only VALID_VALUE means success.
 */
public enum PolicyValidationResult {
    VALID_VALUE,
    /**
     * Invalid value.
     */
    INVALID_VALUE,
    /**
     * Value is required but not defined.
     */
    VALUE_REQUIRED_NOT_DEFINED,
    /**
     * Value are out of its restrictions.
     */
    VALUE_OUT_OF_RESTRICTION,
    /**
     * Restriction are invalid or out of the defined value.
     */
    INVALID_RESTRICTION,
    /**
     * Referred value is invalid.
     */
    INVALID_REFERENCE
}
