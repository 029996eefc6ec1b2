/*
 * Sets up the MySQL form of the FSPMS database by configuring a DbInitializerImpl for MySQL with
 * its own classpath scripts and an ordered list of named Java migration steps. The no-argument
 * constructor registers the initialization and population scripts as init scripts and the
 * migration script as the upgrade script. The three-argument constructor calls it and then adds
 * the steps, and the four-argument constructor also binds a DataSource. Many step names and
 * classes match those of the H2 initializer, but the order differs, some steps exist on one side
 * only, and no schema version state factory is overridden here.
 */
package com.telteno.fspms.db;

import com.telteno.common.db.init.DbType;
import com.telteno.common.db.versioning.DbInitializerImpl;
import com.telteno.common.db.versioning.DropColumnUniqueConstraint;
import com.telteno.common.db.versioning.DropForeignKey;
import com.telteno.common.security.keys.ManagementKeysGenerator;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.db.migration.AddTimePeriodToReportingScheduleStep;
import com.telteno.fspms.db.migration.CalculateSoftwareUpdateDigest;
import com.telteno.fspms.db.migration.CleanSwupDbV8;
import com.telteno.fspms.db.migration.CleanSwupDbV91;
import com.telteno.fspms.db.migration.CleanSwupFileAndDbCache;
import com.telteno.fspms.db.migration.ClearOutOfRestrictionSwupValues;
import com.telteno.fspms.db.migration.ClearTrustedApplicationsTableMibDefaults;
import com.telteno.fspms.db.migration.DropOldOperations;
import com.telteno.fspms.db.migration.EnableSwupForExistingCustomers;
import com.telteno.fspms.db.migration.FillHostProperties;
import com.telteno.fspms.db.migration.FillInstallationOperationsTargetProductOidId;
import com.telteno.fspms.db.migration.FillMibVersions;
import com.telteno.fspms.db.migration.FillNewApplications;
import com.telteno.fspms.db.migration.FillNewPackageEntries;
import com.telteno.fspms.db.migration.FillProductVersions;
import com.telteno.fspms.db.migration.ImportIssuedCerts;
import com.telteno.fspms.db.migration.InitEventsLogWithInstallationResults;
import com.telteno.fspms.db.migration.InitEventsLogWithMissingUpdates;
import com.telteno.fspms.db.migration.InitFirewallCentralizedConfigurationSetting;
import com.telteno.fspms.db.migration.MigrateApplicationHashExclusionsToRealtimeScope;
import com.telteno.fspms.db.migration.MigrateEmailAlertingModeToEnum;
import com.telteno.fspms.db.migration.MigrateIcapEndpoint;
import com.telteno.fspms.db.migration.MigrateLinuxSecuritySettings;
import com.telteno.fspms.db.migration.MigrateManualScanningExclusions;
import com.telteno.fspms.db.migration.MigrateRowsToRowId;
import com.telteno.fspms.db.migration.MigrateSrsLeafSettings;
import com.telteno.fspms.db.migration.PopulateRealTimeScanningExclusionsTable;
import com.telteno.fspms.db.migration.ReencodeSecureStorageWithoutBase64;
import com.telteno.fspms.db.migration.RemoveSpFromSwupInstallationExclusionRules;
import com.telteno.fspms.db.migration.SetAutoIncrementForVendors;
import com.telteno.fspms.db.migration.UpdateExclusionRestrictionOids;
import com.telteno.fspms.db.migration.VendorIdToName;
import com.telteno.fspms.db.migration.ess.MigrateEssBooleanSettings;
import com.telteno.fspms.db.migration.ess.MigrateEssEnumSettings;
import com.telteno.fspms.db.migration.ess.MigrateEssOneToOneSettings;
import com.telteno.fspms.db.migration.ess.MigrateEssTables;
import com.telteno.fspms.db.migration.ess.MigrateExchangeStorageScheduledTasks;
import com.telteno.fspms.db.migration.ess.MigrateListsAndTemplates;
import com.telteno.fspms.db.migration.ess.MigrateScheduledTasksToScanningSettings;

import javax.sql.DataSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * MySQL FSPMS DB initializer. Runs necessary migrations (upgrades) if needed and provides population data.
 */
public final class MySqlFspmsDbInitializer extends DbInitializerImpl {
    /**
     * MySQL counterpart of the H2 initialization script under the same public field name, so
     * callers get a script by naming the initializer class.
     */
    public static final ClassPathResource INITIALIZATION_SCRIPT = ResourceUtils.classPathResource("init-pm-db-mysql.sql");
    /**
     * Population script; it is the second entry in the init-script array, after
     * INITIALIZATION_SCRIPT.
     */
    public static final ClassPathResource POPULATION_SCRIPT = ResourceUtils.classPathResource("populate-pm-db-mysql.sql");
    /**
     * Upgrade script for MySQL, set apart from the two init scripts.
     */
    public static final ClassPathResource MIGRATION_SCRIPT = ResourceUtils.classPathResource("migrate-pm-db-mysql.sql");

    /**
     * Fixes the DB type to MYSQL and registers scripts only; the other constructors reach it
     * through this() before adding anything.
     */
    public MySqlFspmsDbInitializer() {
        super(DbType.MYSQL);
        this.addInitScripts(new Resource[]{INITIALIZATION_SCRIPT, POPULATION_SCRIPT});
        this.setUpgradeScript(MIGRATION_SCRIPT);
    }

    /**
     * Constructs DB initializer for FSPMS MySQL DB
     *
     * @param timeSource     time source which should be used by database steps
     * @param customerNumber customer number
     * @param keysGenerator  management keys generator to be used
     */
    public MySqlFspmsDbInitializer(
            final TimeSource timeSource,
            final String customerNumber,
            final ManagementKeysGenerator keysGenerator) {
        // Has to be the first statement, so the DB type and scripts are in place before any step
        // is added. Unlike the H2 initializer, no parameter is null-checked here; each one is only
        // passed into the steps that take it.
        this();

        // The MySQL list opens with setPmsVersion, root key generation and migrateRowsToRowId, all
        // before initializeData. The H2 list starts with initializeData and registers those three
        // later.
        addNamedStep("setPmsVersion", new SetPmsVersion());
        // keysGenerator reaches only this step, since this list has no generateManagementKeys
        // step.
        addNamedStep("generateRootManagementKeys", new GenerateRootManagementKeys(keysGenerator));
        addNamedStep("migrateRowsToRowId", new MigrateRowsToRowId());
        // Same step name as in the H2 initializer, but with the MySQL table definition from
        // InitializeRegDataMySql.
        addNamedStep("initializeData", new InitializeRegDataMySql());
        // The only step here that receives timeSource or customerNumber, as the MySQL list has no
        // MigrateRegData step.
        addNamedStep("populateData", new PopulateRegData(timeSource, customerNumber));
        addNamedStep("addLastRegistrationTime", new AddLastRegistrationTime());
        addNamedStep("reencodeSecureStorageWithoutBase64", new ReencodeSecureStorageWithoutBase64());
        addNamedStep("fillMibVersions", new FillMibVersions());
        addNamedStep("fillProductVersions", new FillProductVersions());
        addNamedStep("fillInstallationOperationsTargetProductOidId", new FillInstallationOperationsTargetProductOidId());
        // The one foreign-key drop here built with dropForeignKeyIfExist rather than
        // dropForeignKey. It targets installation_operations.target_product_version_oid_id and is
        // registered right after the step that fills the target product OID ids.
        addNamedStep("dropInstallationOperationsTargetProductVersionOidIdForeignKey",
                DropForeignKey.dropForeignKeyIfExist(DbType.MYSQL, "installation_operations", "target_product_version_oid_id"));
        addNamedStep("cleanSwupFileAndDbCache", new CleanSwupFileAndDbCache());
        addNamedStep("cleanSwupDbV8", new CleanSwupDbV8());
        addNamedStep("fillHostProperties", new FillHostProperties());
        addNamedStep("fillNewPackageEntries", new FillNewPackageEntries());
        addNamedStep("importIssuedCerts", new ImportIssuedCerts());
        addNamedStep("fillNewApplications", new FillNewApplications());
        // Starts a run of four foreign-key drops: first infection_alerts.alert_id, which has no H2
        // counterpart, then the alerts keys on domain_id, oid_id and report_id.
        addNamedStep("dropInfectionAlertsFk", DropForeignKey.dropForeignKey(DbType.MYSQL, "infection_alerts", "alert_id"));
        addNamedStep("dropAlertsDomainIdForeignKey", DropForeignKey.dropForeignKey(DbType.MYSQL, "alerts", "domain_id"));
        addNamedStep("dropAlertsOidIdForeignKey", DropForeignKey.dropForeignKey(DbType.MYSQL, "alerts", "oid_id"));
        addNamedStep("dropAlertsReportIdForeignKey", DropForeignKey.dropForeignKey(DbType.MYSQL, "alerts", "report_id"));
        addNamedStep("clearTrustedApplicationsTableMibDefaults", new ClearTrustedApplicationsTableMibDefaults());
        addNamedStep("populateRealTimeScanningExclusionsTable", new PopulateRealTimeScanningExclusionsTable());
        // Unlike the H2 list, this drop is not followed by a separate index drop on
        // scheduled_reporting.
        addNamedStep("dropScheduledReportingForeignKey",
                DropForeignKey.dropForeignKey(DbType.MYSQL, "scheduled_reporting", "domain_id"));
        addNamedStep("updateExclusionRestrictionOids", new UpdateExclusionRestrictionOids());
        addNamedStep("clearOutOfRestrictionSwupValues", new ClearOutOfRestrictionSwupValues());
        addNamedStep("migrateManualScanningExclusions", new MigrateManualScanningExclusions());
        addNamedStep("migrateApplicationHashExclusionsToRealtimeScope",
                new MigrateApplicationHashExclusionsToRealtimeScope());
        addNamedStep("migrateLinuxSecuritySettings", new MigrateLinuxSecuritySettings());
        // These two foreign-key drops on reports exist only in the MySQL list.
        addNamedStep("dropReportsDomainIdForeignKey", DropForeignKey.dropForeignKey(DbType.MYSQL, "reports", "domain_id"));
        addNamedStep("dropReportsOidIdForeignKey", DropForeignKey.dropForeignKey(DbType.MYSQL, "reports", "oid_id"));
        // Lists the constraint's columns alphabetically as architecture, platform, platform_type,
        // version, while the H2 initializer names the same four in another order.
        addNamedStep("dropOperatingSystemsUniqueConstraint",
                DropColumnUniqueConstraint.dropColumnUniqueConstraint(DbType.MYSQL, "operating_systems",
                        new String[]{"architecture", "platform", "platform_type", "version"}));
        addNamedStep("dropOldOperations", new DropOldOperations());
        addNamedStep("migrateEmailAlertingModeToEnum", new MigrateEmailAlertingModeToEnum());
        addNamedStep("calculateSoftwareUpdateDigest", new CalculateSoftwareUpdateDigest());
        addNamedStep("migrateEssTables", new MigrateEssTables());
        addNamedStep("migrateEssBooleanSettings", new MigrateEssBooleanSettings());
        addNamedStep("migrateListsAndTemplates", new MigrateListsAndTemplates());
        addNamedStep("migrateEssEnumSettings", new MigrateEssEnumSettings());
        addNamedStep("migrateEssOneToOneSettings", new MigrateEssOneToOneSettings());
        addNamedStep("migrateExchangeStorageScheduledTasks", new MigrateExchangeStorageScheduledTasks());
        addNamedStep("cleanSwupDbV91", new CleanSwupDbV91());
        addNamedStep("enableSwupForExistingCustomers", new EnableSwupForExistingCustomers());
        addNamedStep("initEventsLogWithMissingUpdates", new InitEventsLogWithMissingUpdates());
        addNamedStep("initEventsLogWithInstallationResults", new InitEventsLogWithInstallationResults());
        addNamedStep("migrateSrsLeafSettings", new MigrateSrsLeafSettings());
        addNamedStep("migrateIcapEndpoint", new MigrateIcapEndpoint());
        addNamedStep("initFirewallCentralizedConfigurationSetting", new InitFirewallCentralizedConfigurationSetting());
        addNamedStep("migrateScheduledTasksToScanningSettings", new MigrateScheduledTasksToScanningSettings());
        addNamedStep("addTimePeriodToReportingScheduleStep", new AddTimePeriodToReportingScheduleStep());
        addNamedStep("removeSpFromSwupExclusionRules", new RemoveSpFromSwupInstallationExclusionRules());
        // MySQL-only step, registered just before vendorIdToName, which is the last step in both
        // initializers.
        addNamedStep("setAutoIncrementForVendors", new SetAutoIncrementForVendors());
        addNamedStep("vendorIdToName", new VendorIdToName());
    }

    /**
     * Constructs DB initializer for FSPMS DB and binds it to the given DataSource instance.
     *
     * @param dataSource     data source for access to FSPMS DB
     * @param timeSource     time source which should be used by database steps
     * @param customerNumber customer number
     * @param keysGenerator  management keys generator to be used
     */
    public MySqlFspmsDbInitializer(
            final DataSource dataSource,
            final TimeSource timeSource,
            final String customerNumber,
            final ManagementKeysGenerator keysGenerator) {
        // this(...) must lead, so the data source is bound only after every script and step has
        // been registered.
        this(timeSource, customerNumber, keysGenerator);
        setDataSource(dataSource);
    }
}
