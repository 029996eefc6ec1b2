package com.telteno.common.db.init.versioning;

/**
 * Receives progress of a database upgrade. Steps that report progress define their own
 * sub-interfaces and check whether the observer they are given implements one of them.
 */
public interface UpgradeObserver {

    /**
     * An observer that is not interested in anything.
     */
    UpgradeObserver NONE = new UpgradeObserver() {
    };
}
