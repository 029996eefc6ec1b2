/*
 * Supplies a StatusUpdater bound to a caller-given ChangedStatusCallback.
 */
package com.telteno.fspms.status;

import com.telteno.common.status.StatusUpdater;

public interface StatusUpdaterProvider {
    StatusUpdater getStatusUpdater(ChangedStatusCallback changedStatusCallback);
}
