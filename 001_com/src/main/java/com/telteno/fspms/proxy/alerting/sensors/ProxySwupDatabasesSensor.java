/*
 * Spring component that reuses the inherited database sensor for this instance. It skips the whole
 * check on a reverse proxy. It also supplies its own alert identifiers for the outdated and
 * missing database cases. The constructor only forwards every collaborator to the parent.
 */
package com.telteno.fspms.proxy.alerting.sensors;

import com.telteno.fspms.ProxyInstanceChecker;
import com.telteno.fspms.alert.server.Unhealthy;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.alerting.sensors.SwupDatabasesSensor;
import com.telteno.fspms.service.swup.SwupDatabasesChecker;
import com.telteno.fspms.service.swup.requests.SwupLastRequestStorage;

import java.time.Clock;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class ProxySwupDatabasesSensor extends SwupDatabasesSensor {
	public ProxySwupDatabasesSensor(DbOperations dbOperations,
									Supplier<Boolean> hasSwupDb,
									SwupDatabasesChecker swupDatabasesChecker,
									Clock clock,
									SwupLastRequestStorage swupLastRequestStorage) {
		super(dbOperations, hasSwupDb, swupDatabasesChecker, clock, swupLastRequestStorage);
	}

	@Override
	public void doCheck() throws Unhealthy {
		// the check is skipped on a reverse proxy
		if (!ProxyInstanceChecker.isReverseProxy()) {
			// Only this path can raise the parent's Unhealthy; on a reverse proxy the method
			// returns normally without touching the database or storage.
			super.doCheck();
		}
	}

	@Override
	protected String getDbOutdatedAlertOid() {
		// The parent raises its alert under this identifier when the database is outdated; the
		// next override covers a missing database.
		return "pmp.swup_db.outdated";
	}

	@Override
	protected String getDbMissingAlertOid() {
		return "pmp.swup_db_missing.nothing";
	}
}
