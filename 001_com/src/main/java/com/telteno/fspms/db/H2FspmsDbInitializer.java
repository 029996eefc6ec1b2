/*
 * Sets up the H2 form of the FSPMS database by configuring a DbInitializerImpl for H2 with
 * classpath SQL scripts and a long, ordered list of named Java migration steps. The no-argument
 * constructor registers only the scripts: the initialization and population scripts as init
 * scripts and the migration script as the upgrade script. The three-argument constructor builds on
 * it and adds every named step, passing the time source, customer number and keys generator to the
 * steps that take them. The four-argument constructor then binds a DataSource. Schema version
 * state is read through FspmsDbSchemaVersionState, built over whatever JdbcOperations the base
 * class hands in.
 */
package com.telteno.fspms.db;

import com.telteno.common.db.init.DbType;
import com.telteno.common.db.init.versioning.DbSchemaVersionState;
import com.telteno.common.db.versioning.DbInitializerImpl;
import com.telteno.common.db.versioning.DropColumnUniqueConstraint;
import com.telteno.common.db.versioning.DropForeignKey;
import com.telteno.common.db.versioning.DropIndexIfExists;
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
import com.telteno.fspms.db.migration.FixDeviceControlRules;
import com.telteno.fspms.db.migration.FixFirewallRules;
import com.telteno.fspms.db.migration.ImportIssuedCerts;
import com.telteno.fspms.db.migration.InitEventsLogWithInstallationResults;
import com.telteno.fspms.db.migration.InitEventsLogWithMissingUpdates;
import com.telteno.fspms.db.migration.InitFirewallCentralizedConfigurationSetting;
import com.telteno.fspms.db.migration.MigrateApplicationHashExclusionsToRealtimeScope;
import com.telteno.fspms.db.migration.MigrateEmailAlertingModeToEnum;
import com.telteno.fspms.db.migration.MigrateIcapEndpoint;
import com.telteno.fspms.db.migration.MigrateLinuxSecuritySettings;
import com.telteno.fspms.db.migration.MigrateManualScanningExclusions;
import com.telteno.fspms.db.migration.MigrateRegData;
import com.telteno.fspms.db.migration.MigrateRowsToRowId;
import com.telteno.fspms.db.migration.MigrateSrsLeafSettings;
import com.telteno.fspms.db.migration.MoveMailCredentialsToSecuredStorage;
import com.telteno.fspms.db.migration.PopulateAlertDescription;
import com.telteno.fspms.db.migration.PopulateRealTimeScanningExclusionsTable;
import com.telteno.fspms.db.migration.PopulateSimplifiedChinese;
import com.telteno.fspms.db.migration.ReencodeSecureStorageWithoutBase64;
import com.telteno.fspms.db.migration.RemoveSpFromSwupInstallationExclusionRules;
import com.telteno.fspms.db.migration.RenameRegDataProperty;
import com.telteno.fspms.db.migration.UpdateExclusionRestrictionOids;
import com.telteno.fspms.db.migration.VendorIdToName;
import com.telteno.fspms.db.migration.ess.MigrateEssBooleanSettings;
import com.telteno.fspms.db.migration.ess.MigrateEssEnumSettings;
import com.telteno.fspms.db.migration.ess.MigrateEssOneToOneSettings;
import com.telteno.fspms.db.migration.ess.MigrateEssTables;
import com.telteno.fspms.db.migration.ess.MigrateExchangeStorageScheduledTasks;
import com.telteno.fspms.db.migration.ess.MigrateListsAndTemplates;
import com.telteno.fspms.db.migration.ess.MigrateScheduledTasksToScanningSettings;

import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcOperations;

/**
 * H2 FSPMS DB initializer. Runs necessary migrations (upgrades) if needed and provides population data.
 */
public final class H2FspmsDbInitializer extends DbInitializerImpl {
    /**
     * Classpath script for the H2 schema; it is the first entry in the init-script array that the
     * no-argument constructor registers.
     */
    public static final ClassPathResource INITIALIZATION_SCRIPT = ResourceUtils.classPathResource("init-pm-db.sql");
    /**
     * Classpath script with initial data; it is the second entry in the init-script array, after
     * INITIALIZATION_SCRIPT.
     */
    public static final ClassPathResource POPULATION_SCRIPT = ResourceUtils.classPathResource("populate-pm-db.sql");
    /**
     * Classpath script set as the single upgrade script, kept apart from the two scripts passed to
     * addInitScripts.
     */
    public static final ClassPathResource MIGRATION_SCRIPT = ResourceUtils.classPathResource("migrate-pm-db.sql");

    /**
     * Sets the DB type and scripts only, with no named steps and no data source; the other
     * constructors start by calling it, so the type and scripts are in place before any step is
     * added.
     */
    public H2FspmsDbInitializer() {
        super(DbType.H2);
        this.addInitScripts(new Resource[]{INITIALIZATION_SCRIPT, POPULATION_SCRIPT});
        this.setUpgradeScript(MIGRATION_SCRIPT);
    }

    /**
     * Constructs DB initializer for FSPMS H2 DB
     *
     * @param timeSource     time source which should be used by database steps
     * @param customerNumber customer number
     * @param keysGenerator  management keys generator to be used
     */
    public H2FspmsDbInitializer(
            final TimeSource timeSource,
            final String customerNumber,
            final ManagementKeysGenerator keysGenerator) {
        // Java requires this(...) to come first, so the scripts are configured before any of the
        // named steps below is added.
        this();

        // A null time source fails fast with a NullPointerException before any step is registered;
        // customerNumber and keysGenerator are passed on unchecked.
        Objects.requireNonNull(timeSource);

        // Each step is registered under a string name. The MySQL initializer registers this same
        // name with InitializeRegDataMySql instead, so one name can stand for differing
        // per-database implementations.
        addNamedStep("initializeData", new InitializeRegData());
        // The customer number reaches only this step, while the time source is also given to
        // MigrateRegData on the next line.
        addNamedStep("populateData", new PopulateRegData(timeSource, customerNumber));
        addNamedStep("migrateData", new MigrateRegData(timeSource));
        addNamedStep("renameProperty", new RenameRegDataProperty());
        addNamedStep("addLastRegistrationTime", new AddLastRegistrationTime());
        // The drop of the foreign key on alerts.report_id is registered sixth here. The MySQL
        // initializer registers a step with the same name later, after its other alerts key drops.
        addNamedStep("dropAlertsReportIdForeignKey", DropForeignKey.dropForeignKey(DbType.H2,
                "alerts", "report_id"));
        addNamedStep("fixFirewallRules", new FixFirewallRules());
        addNamedStep("fixDeviceControlRules", new FixDeviceControlRules());
        addNamedStep("setPmsVersion", new SetPmsVersion());
        addNamedStep("populateAlertDescription", new PopulateAlertDescription());
        addNamedStep("populateSimplifiedChineseStringTables", new PopulateSimplifiedChinese());
        // The same keysGenerator instance feeds both this step and the root-keys step that
        // follows; the MySQL initializer registers only the root-keys step.
        addNamedStep("generateManagementKeys", new GenerateManagementKeys(keysGenerator));
        addNamedStep("generateRootManagementKeys", new GenerateRootManagementKeys(keysGenerator));
        addNamedStep("moveMailCredentialsToSecuredStorage", new MoveMailCredentialsToSecuredStorage());
        addNamedStep("migrateRowsToRowId", new MigrateRowsToRowId());
        addNamedStep("dropInstallationOperationsPolicyTableRowIdForeignKey",
                DropForeignKey.dropForeignKey(DbType.H2, "installation_operations", "policy_table_row_id"));
        addNamedStep("reencodeSecureStorageWithoutBase64", new ReencodeSecureStorageWithoutBase64());
        addNamedStep("fillMibVersions", new FillMibVersions());
        addNamedStep("fillProductVersions", new FillProductVersions());
        addNamedStep("fillInstallationOperationsTargetProductOidId", new FillInstallationOperationsTargetProductOidId());
        addNamedStep("cleanSwupFileAndDbCache", new CleanSwupFileAndDbCache());
        addNamedStep("cleanSwupDbV8", new CleanSwupDbV8());
        addNamedStep("fillHostProperties", new FillHostProperties());
        addNamedStep("fillNewPackageEntries", new FillNewPackageEntries());
        addNamedStep("importIssuedCerts", new ImportIssuedCerts());
        addNamedStep("fillNewApplications", new FillNewApplications());
        addNamedStep("dropAlertsDomainIdForeignKey", DropForeignKey.dropForeignKey(DbType.H2, "alerts", "domain_id"));
        addNamedStep("dropAlertsOidIdForeignKey", DropForeignKey.dropForeignKey(DbType.H2, "alerts", "oid_id"));
        // Uses the column-list form of the unique constraint drop, here with the single column
        // version on cosmos_schema; this step has no counterpart in the MySQL list.
        addNamedStep("dropCosmosSchemaVersionUniqueness",
                DropColumnUniqueConstraint.dropColumnUniqueConstraint(DbType.H2, "cosmos_schema",
                        new String[]{"version"}));
        addNamedStep("clearTrustedApplicationsTableMibDefaults", new ClearTrustedApplicationsTableMibDefaults());
        addNamedStep("populateRealTimeScanningExclusionsTable", new PopulateRealTimeScanningExclusionsTable());
        addNamedStep("dropScheduledReportingForeignKey",
                DropForeignKey.dropForeignKey(DbType.H2, "scheduled_reporting", "domain_id"));
        addNamedStep("dropScheduledReportingDomainIdIndex",
                DropIndexIfExists.dropIndexIfExists(DbType.H2, "scheduled_reporting", ""));
        addNamedStep("updateExclusionRestrictionOids", new UpdateExclusionRestrictionOids());
        addNamedStep("clearOutOfRestrictionSwupValues", new ClearOutOfRestrictionSwupValues());
        addNamedStep("migrateManualScanningExclusions", new MigrateManualScanningExclusions());
        addNamedStep("migrateApplicationHashExclusionsToRealtimeScope",
                new MigrateApplicationHashExclusionsToRealtimeScope());
        addNamedStep("migrateLinuxSecuritySettings", new MigrateLinuxSecuritySettings());
        // Names the four columns of the operating_systems unique constraint in the order platform,
        // version, platform_type, architecture; the MySQL initializer lists the same four in a
        // different order.
        addNamedStep("dropOperatingSystemsUniqueConstraint",
                DropColumnUniqueConstraint.dropColumnUniqueConstraint(DbType.H2, "operating_systems",
                        new String[]{"platform", "version", "platform_type", "architecture"}));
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
        // The registered name, removeSpFromSwupExclusionRules, is shorter than the class name; the
        // MySQL initializer uses the identical string.
        addNamedStep("removeSpFromSwupExclusionRules", new RemoveSpFromSwupInstallationExclusionRules());
        // This is the last step registered for H2. The MySQL list also ends with vendorIdToName,
        // but it puts setAutoIncrementForVendors, a step H2 lacks, just before it.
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
    public H2FspmsDbInitializer(
            final DataSource dataSource,
            final TimeSource timeSource,
            final String customerNumber,
            final ManagementKeysGenerator keysGenerator) {
        // Because this(...) must lead, the data source is bound only after every script and step
        // is registered, and the null check on timeSource applies here too.
        this(timeSource, customerNumber, keysGenerator);
        setDataSource(dataSource);
    }

    /**
     * Gives the FSPMS-specific schema version state, creating a new FspmsDbSchemaVersionState over
     * the given JdbcOperations on each call; the MySQL initializer has no such override and keeps
     * the base class behaviour.
     */
    @Override
    protected DbSchemaVersionState createDbSchemaState(final JdbcOperations ops) {
        return new FspmsDbSchemaVersionState(ops);
    }
}
