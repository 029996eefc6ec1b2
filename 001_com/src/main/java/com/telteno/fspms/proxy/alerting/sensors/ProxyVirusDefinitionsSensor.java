/*
 * Spring component that keeps the inherited virus definitions check unchanged and only supplies
 * the alert identifier it raises. The constructor forwards its collaborators to the parent.
 */
package com.telteno.fspms.proxy.alerting.sensors;

import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.alerting.sensors.VirusDefinitionsSensor;
import com.telteno.fspms.service.dbupdate.VirusDefinitionsChecker;

import java.time.Clock;

import org.springframework.stereotype.Component;

@Component
public class ProxyVirusDefinitionsSensor extends VirusDefinitionsSensor {
	public ProxyVirusDefinitionsSensor(DbOperations dbOperations,
									   VirusDefinitionsChecker virusDefinitionsChecker,
									   Clock clock) {
		super(dbOperations, virusDefinitionsChecker, clock);
	}
	@Override
	protected String getAlertOid() {
		// The parent reports outdated engine definitions under this identifier.
		return "pmp.engine.updates.outdated";
	}
}
