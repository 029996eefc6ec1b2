/*
 * Builds composite StatusUpdaters from table-specific updaters that all share one DbOperations.
 * getBasicStatusUpdaters creates a fresh array of four updaters. basicStatusUpdater wraps that
 * array alone in a MulticastingStatusUpdater, while statusUpdater appends five more updaters that
 * also need the software update service, a clock and an event publisher. createNullStatusUpdater
 * supplies an updater that does nothing and asks for no OIDs.
 */
package com.telteno.fspms.status;

import com.telteno.common.status.Device;
import com.telteno.common.status.FilteringStatusUpdater;
import com.telteno.common.status.MulticastingStatusUpdater;
import com.telteno.common.status.StatusData;
import com.telteno.common.status.StatusUpdater;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.OsRepository;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.operations.OperationStatusUpdater;
import com.telteno.fspms.service.installation.InstallationOperationsStatusTableUpdater;
import com.telteno.fspms.service.installation.ProductVersionsTableUpdater;
import com.telteno.fspms.service.mib.MibVersionsTableUpdater;
import com.telteno.fspms.service.quarantine.QuarantineTableUpdater;
import com.telteno.fspms.service.swup.status.InstallationLogUpdater;
import com.telteno.fspms.service.swup.status.MissingUpdatesTableUpdater;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;

import java.time.Clock;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Declared abstract and holds only static members, so it cannot be instantiated directly and
 * serves purely as a holder of factory methods.
 */
public abstract class StatusUpdaterFactory {

    /**
     * The same DbOperations goes to every updater, while softwareUpdateService and eventPublisher
     * reach only the last two updaters and clock only MissingUpdatesTableUpdater.
     */
    public static StatusUpdater statusUpdater(
            DbOperations dbOperations,
            OidRepository oidRepository,
            final OsRepository osRepository,
            final CommonSoftwareUpdateService softwareUpdateService,
            final Mibs mibs,
            ChangedStatusCallback changedStatusCallback,
            Clock clock,
            final ApplicationEventPublisher eventPublisher) {

        StatusUpdater quarantineTableUpdater = new QuarantineTableUpdater(dbOperations);

        StatusUpdater installationOperationsUpdater = new InstallationOperationsStatusTableUpdater(dbOperations, oidRepository);

        StatusUpdater operationStatusUpdater = new OperationStatusUpdater(dbOperations);

        // The only updater here that receives the clock, alongside the software update service and
        // the event publisher.
        StatusUpdater missingUpdatesUpdater = new MissingUpdatesTableUpdater(dbOperations, softwareUpdateService, clock, eventPublisher);

        StatusUpdater installationLogUpdater = new InstallationLogUpdater(dbOperations, softwareUpdateService, eventPublisher);

        // The basic updaters come first in the array, followed by the five full-service updaters
        // in the listed order.
        StatusUpdater[] updaters = ArrayUtils.addAll(getBasicStatusUpdaters(dbOperations, oidRepository, osRepository, mibs, changedStatusCallback),
                quarantineTableUpdater,
                installationOperationsUpdater,
                operationStatusUpdater,
                missingUpdatesUpdater,
                installationLogUpdater);

        // With four basic updaters plus the five above, the composite wraps nine updaters in the
        // array order.
        return new MulticastingStatusUpdater(updaters);
    }

    /**
     * Gives the same four updaters that lead the full composite, without any of the software
     * update dependencies, clock or publisher.
     */
    public static StatusUpdater basicStatusUpdater(DbOperations dbOperations, OidRepository oidRepository, OsRepository osRepository, final Mibs mibs, ChangedStatusCallback changedStatusCallback) {
        StatusUpdater[] statusUpdaters = getBasicStatusUpdaters(dbOperations, oidRepository, osRepository, mibs, changedStatusCallback);
        return new MulticastingStatusUpdater(statusUpdaters);
    }

    /**
     * Builds new instances on every call, so each composite owns its own updaters.
     * changedStatusCallback reaches only StatusTableUpdater and MibVersionsTableUpdater.
     */
    private static StatusUpdater[] getBasicStatusUpdaters(DbOperations dbOperations, OidRepository oidRepository, OsRepository osRepository, final Mibs mibs, ChangedStatusCallback changedStatusCallback) {
        StatusUpdater statusTableUpdater = new StatusTableUpdater(dbOperations, oidRepository, changedStatusCallback);
        // StatusTableUpdater is never placed in the array directly; it is reachable only through
        // this FilteringStatusUpdater, which is configured with four fixed OID strings.
        StatusUpdater filteringStatusUpdater = new FilteringStatusUpdater(statusTableUpdater, FCollections.asSet("1.3.6.1.4.1.2213.11.3.20.1.2", "1.3.6.1.4.1.2213.11.3.100.20","1.3.6.1.4.1.2213.59.2.20.20", "1.3.6.1.4.1.2213.59.2.30.20"));

        StatusUpdater productVersionsTableUpdater = new ProductVersionsTableUpdater(dbOperations, oidRepository);

        StatusUpdater mibVersionsTableUpdater = new MibVersionsTableUpdater(dbOperations, oidRepository, mibs, changedStatusCallback);

        // The only consumer of osRepository in this class.
        StatusUpdater hostPropertiesTableUpdater = new HostPropertiesTableUpdater(dbOperations, osRepository);

        return new StatusUpdater[] {
                filteringStatusUpdater,
                productVersionsTableUpdater,
                mibVersionsTableUpdater,
                hostPropertiesTableUpdater,
        };
    }

    /**
     * Every call returns a new anonymous instance; both OID sets are the immutable empty set and
     * both update methods have empty bodies.
     */
    public static StatusUpdater createNullStatusUpdater() {
        return new StatusUpdater() {
            @Override
            public void doUpdateStatus(Device device, StatusData statusData) {
            }

            @Override
            public void applyChanges() {
            }

            @Override
            public Set<String> getStatusOidsForUpdate() {
                return Collections.emptySet();
            }

            @Override
            public Set<String> getTableOidsForUpdate() {
                return Collections.emptySet();
            }
        };
    }
}
