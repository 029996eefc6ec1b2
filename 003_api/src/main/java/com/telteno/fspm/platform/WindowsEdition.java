package com.telteno.fspm.platform;

/**
 * Windows product edition of a host (GetProductInfo product type).
 */
public enum WindowsEdition {
    /**
     * An unknown edition.
     */
    PRODUCT_UNDEFINED
}
