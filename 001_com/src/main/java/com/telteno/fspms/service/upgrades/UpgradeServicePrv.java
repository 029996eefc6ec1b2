/*
 * Adds per-store bookkeeping to UpgradeService: recording that a newer-version alert was sent, and
 * checking whether one was sent or ignored.
 */
package com.telteno.fspms.service.upgrades;

import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.upgrades.UpgradeService;

public interface UpgradeServicePrv extends UpgradeService {

    void markAlertSent(String storeName, FscVersion newerVersion);

    boolean isAlertSentOrIgnored(String storeName, FscVersion newerVersionNumber);
}
