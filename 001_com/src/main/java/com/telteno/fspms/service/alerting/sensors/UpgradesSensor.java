/*
 * Reports available product upgrades as INFO alerts, with one descriptor per upgrade bundled into
 * a single Unhealthy. Whether an alert is logged depends on the upgrade service's record of sent
 * or ignored alerts for that product OID and version, not on the 24-hour window. alertSent updates
 * both records.
 */
package com.telteno.fspms.service.alerting.sensors;

import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.alert.server.ServerAlert;
import com.telteno.fspms.alert.server.Unhealthy;
import com.telteno.fspms.api.ProductCustomization;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.ServerAlertDescriptor;
import com.telteno.fspms.api.upgrades.Upgrade;
import com.telteno.fspms.api.upgrades.UpgradeCheckException;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.upgrades.UpgradeServicePrv;

import java.time.Clock;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class UpgradesSensor extends ThrottlingAlertSensor {
    private final UpgradeServicePrv upgradeService;

    public UpgradesSensor(UpgradeServicePrv upgradeService, DbOperations dbOperations, Clock clock) {
        super(dbOperations, clock);
        this.upgradeService = upgradeService;
    }

    @Override
    public void doCheck() throws Unhealthy {
        // When isDtVersion is true the check stays healthy without querying for upgrades.
        if (ProductCustomization.isDtVersion()) {
            return;
        }
        try {
            List<Upgrade> upgrades = upgradeService.getUpgrades();
            if (!upgrades.isEmpty()) {
               throw new Unhealthy(upgrades.stream()
                                        .map(this::toServerAlertDescriptor)
                                        .toArray(ServerAlertDescriptor[]::new));
            }
        } catch (UpgradeCheckException ignored) {
        }
    }

    private ServerAlertDescriptor toServerAlertDescriptor(Upgrade u) {
        return new ServerAlertDescriptor(Severity.INFO, getAlertOid(),
                new String[]{u.getProductName(), u.getVersionVisualRepresentation(), u.getProductPage().toString(), u.getProductOid()});
    }

    @Override
    protected String getAlertOid() {
        return "1.3.6.1.4.1.2213.84.2147483647.40";
    }

    @Override
    public boolean shouldLog(ServerAlert serverAlert) {
        String[] messageParams = serverAlert.getMessageParams();
        // A product and version pair that was already sent or ignored is not logged again.
        return !upgradeService.isAlertSentOrIgnored(messageParams[3], FscVersion.parseFscVersion(messageParams[1]));
    }

    @Override
    public void alertSent(ServerAlert serverAlert) {
        // Calling super keeps the base class's last-logged time current, and check relies on that
        // time for throttling.
        super.alertSent(serverAlert);
        String[] messageParams = serverAlert.getMessageParams();
        upgradeService.markAlertSent(messageParams[3], FscVersion.parseFscVersion(messageParams[1]));
    }
}
