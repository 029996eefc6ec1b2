package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.versioning.UpgradeObserver;

/**
 * Progress of FillNewPackageEntries: told about each package entry before its body is split into
 * parts. The default does nothing.
 */
public interface PackageEntryBodyObserver extends UpgradeObserver {

    /**
     * A no-op default lets observers that follow other upgrade events skip this callback.
     */
    default void splittingBody(String packageName, String entryName, int entryNumber, int entriesTotal) {
    }
}
