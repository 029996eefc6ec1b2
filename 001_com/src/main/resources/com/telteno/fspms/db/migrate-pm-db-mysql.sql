-- Upgrade of an existing MySQL database; the counterpart of migrate-pm-db.sql. The section after
-- "-- db version N" takes a database at version N to the version of the next marker; "-- @step
-- name" runs the Java step registered under that name in MySqlFspmsDbInitializer, in the order
-- the steps are registered there. A new database gets the latest schema from
-- init-pm-db-mysql.sql and is recorded at the last version below.
--
-- Version 38 is the oldest MySQL schema: the server supports MySQL since then. That schema has the
-- settings in system_config, and still the policy table rows with index fields, package entries
-- with their bodies, applications with their properties per host, and no registration data; it
-- names tables and columns as the latest schema does otherwise. Unlike H2, MySQL databases keep
-- alerts, scanning reports and infection details without foreign keys from version 48 on.

-- db version 38
-- The version of the server that first upgraded the database, a management key pair for the root
-- domain, policy table rows identified by a row id (converted into new_policy_table_rows, with
-- their ids kept, which then replaces policy_table_rows) and new registration data.
-- @step setPmsVersion
-- @step generateRootManagementKeys
CREATE TABLE new_policy_table_rows (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    user_id BIGINT NOT NULL,
    row_id VARCHAR(255) COLLATE utf8_bin NOT NULL,
    row_values MEDIUMTEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
-- @step migrateRowsToRowId
DROP TABLE policy_table_rows;
ALTER TABLE new_policy_table_rows RENAME TO policy_table_rows;
ALTER TABLE policy_table_rows ADD CONSTRAINT policy_table_rows_uk UNIQUE (domain_id, oid_id, user_id, row_id);
ALTER TABLE policy_table_rows ADD CONSTRAINT policy_table_rows_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE;
CREATE INDEX policy_table_rows_oid_idx ON policy_table_rows (oid_id);
CREATE INDEX policy_table_rows_user_idx ON policy_table_rows (user_id);
-- @step initializeData
-- @step populateData
-- @step addLastRegistrationTime

-- db version 39
-- @step reencodeSecureStorageWithoutBase64

-- db version 40
-- MIB versions of the hosts, from their status.
CREATE TABLE mib_versions (
    domain_id BIGINT NOT NULL,
    product_oid_id INT NOT NULL,
    version INT NOT NULL,
    PRIMARY KEY (domain_id, product_oid_id),
    CONSTRAINT mib_versions_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
-- @step fillMibVersions

-- db version 41
-- Product versions installed on the hosts, from their status.
CREATE TABLE product_versions (
    domain_id BIGINT NOT NULL,
    product_oid_id INT NOT NULL,
    version VARCHAR(64) NOT NULL,
    PRIMARY KEY (domain_id, product_oid_id),
    CONSTRAINT product_versions_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX product_versions_product_idx ON product_versions (product_oid_id, version);
-- @step fillProductVersions

-- db version 42
-- Installation operations name the target product by its OID instead of the OID of its version
-- status, whose column goes with its foreign key.
ALTER TABLE installation_operations ADD COLUMN target_product_oid_id INT AFTER policy_table_row_id;
-- @step fillInstallationOperationsTargetProductOidId
-- @step dropInstallationOperationsTargetProductVersionOidIdForeignKey
ALTER TABLE installation_operations DROP COLUMN target_product_version_oid_id;

-- db version 43
-- @step cleanSwupFileAndDbCache
-- @step cleanSwupDbV8

-- db version 44
-- Display names and operating systems of the hosts, from their status.
CREATE TABLE operating_systems (
    id INT AUTO_INCREMENT PRIMARY KEY,
    platform INT NOT NULL,
    version VARCHAR(255) NOT NULL,
    platform_type VARCHAR(64),
    architecture VARCHAR(64),
    CONSTRAINT operating_systems_uk UNIQUE (architecture, platform, platform_type, version)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE TABLE host_properties (
    domain_id BIGINT NOT NULL PRIMARY KEY,
    display_name VARCHAR(255),
    operating_system_id INT,
    CONSTRAINT host_properties_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE,
    CONSTRAINT host_properties_os_fk FOREIGN KEY (operating_system_id) REFERENCES operating_systems (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
-- @step fillHostProperties

-- db version 45
-- Package entry bodies are split into parts of package_entry_bodies; the entries are converted into
-- new_package_entries, which then replaces package_entries. The step reads the ids of the new
-- entries with NEXTVAL(name), defined here over the sequences table (a name that MariaDB 10.3 and
-- later keep for their own sequences, so this step needs MySQL).
INSERT INTO sequences (name, value) SELECT 'package_entry_id', 0 FROM dual WHERE NOT EXISTS (SELECT 1 FROM sequences WHERE name = 'package_entry_id');
CREATE FUNCTION NEXTVAL(seq_name VARCHAR(64)) RETURNS BIGINT
    MODIFIES SQL DATA
    RETURN SEQ_NEXTVAL(seq_name);
CREATE TABLE new_package_entries (
    id BIGINT NOT NULL PRIMARY KEY,
    package_id BIGINT NOT NULL,
    config_id BIGINT NOT NULL DEFAULT 0,
    name VARCHAR(1024) NOT NULL,
    crc32 BIGINT,
    body_digest VARCHAR(128)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE TABLE package_entry_bodies (
    package_entry_id BIGINT NOT NULL,
    part_index INT NOT NULL,
    body_part MEDIUMBLOB NOT NULL,
    PRIMARY KEY (package_entry_id, part_index)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
-- @step fillNewPackageEntries
DROP TABLE package_entries;
ALTER TABLE new_package_entries RENAME TO package_entries;
ALTER TABLE package_entries ADD COLUMN body_length BIGINT;
UPDATE package_entries SET body_length = (SELECT COALESCE(SUM(LENGTH(body_part)), 0) FROM package_entry_bodies WHERE package_entry_id = package_entries.id);
ALTER TABLE package_entries ADD CONSTRAINT package_entries_package_fk FOREIGN KEY (package_id) REFERENCES packages (id) ON DELETE CASCADE;
CREATE INDEX package_entries_package_idx ON package_entries (package_id, config_id, name(255));
ALTER TABLE package_entry_bodies ADD CONSTRAINT package_entry_bodies_entry_fk FOREIGN KEY (package_entry_id) REFERENCES package_entries (id) ON DELETE CASCADE;

-- db version 46
-- @step importIssuedCerts

-- db version 47
-- Applications are kept once in application_dictionary; the host rows of applications are
-- converted into new_applications, which then replaces applications (NEXTVAL as at version 45).
INSERT INTO sequences (name, value) SELECT 'application_id', 0 FROM dual WHERE NOT EXISTS (SELECT 1 FROM sequences WHERE name = 'application_id');
CREATE TABLE application_dictionary (
    id BIGINT NOT NULL PRIMARY KEY,
    digest VARCHAR(128) NOT NULL,
    exe_name TEXT,
    version VARCHAR(255),
    publisher TEXT,
    description TEXT,
    CONSTRAINT application_dictionary_digest_uk UNIQUE (digest)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE TABLE new_applications (
    domain_id BIGINT NOT NULL,
    application_id BIGINT NOT NULL,
    PRIMARY KEY (domain_id, application_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
-- @step fillNewApplications
DROP FUNCTION NEXTVAL;
DROP TABLE applications;
ALTER TABLE new_applications RENAME TO applications;
ALTER TABLE applications ADD CONSTRAINT applications_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE;
ALTER TABLE applications ADD CONSTRAINT applications_application_fk FOREIGN KEY (application_id) REFERENCES application_dictionary (id);
CREATE INDEX applications_application_idx ON applications (application_id);

-- db version 48
-- Alerts outlive their host, the OIDs and the reports they refer to; the infection details of an
-- alert are kept without a foreign key (the reports read them joined to their alerts).
-- @step dropInfectionAlertsFk
-- @step dropAlertsDomainIdForeignKey
-- @step dropAlertsOidIdForeignKey
-- @step dropAlertsReportIdForeignKey

-- db version 49
-- @step clearTrustedApplicationsTableMibDefaults
-- @step populateRealTimeScanningExclusionsTable

-- db version 50
-- @step dropScheduledReportingForeignKey

-- db version 51
-- @step updateExclusionRestrictionOids
-- @step clearOutOfRestrictionSwupValues

-- db version 52
-- @step migrateManualScanningExclusions
-- @step migrateApplicationHashExclusionsToRealtimeScope
-- @step migrateLinuxSecuritySettings

-- db version 53
-- Scanning reports outlive their host and the OIDs they refer to.
-- @step dropReportsDomainIdForeignKey
-- @step dropReportsOidIdForeignKey

-- db version 54
-- Operating systems are told apart by their distribution as well.
-- @step dropOperatingSystemsUniqueConstraint
ALTER TABLE operating_systems ADD COLUMN distribution VARCHAR(255);

-- db version 55
-- Software updates are identified by a digest of their properties; updates can be downloaded from
-- an address entered by hand.
-- @step dropOldOperations
-- @step migrateEmailAlertingModeToEnum
ALTER TABLE software_updates ADD COLUMN digest VARCHAR(128) AFTER id;
-- @step calculateSoftwareUpdateDigest
CREATE INDEX software_updates_digest_idx ON software_updates (digest);
CREATE TABLE swup_manual_update_cache (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    software_update_digest VARCHAR(128) NOT NULL,
    url TEXT NOT NULL,
    resource_id VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX swup_manual_update_cache_digest_idx ON swup_manual_update_cache (software_update_digest);
CREATE INDEX swup_manual_update_cache_resource_idx ON swup_manual_update_cache (resource_id);

-- db version 56
-- Exchange (ESS) settings move to the new settings model; the tables first, then the settings,
-- lists and scheduled tasks that refer to them.
-- @step migrateEssTables
-- @step migrateEssBooleanSettings
-- @step migrateListsAndTemplates
-- @step migrateEssEnumSettings
-- @step migrateEssOneToOneSettings
-- @step migrateExchangeStorageScheduledTasks

-- db version 57
-- The 9.1 software updater database is replaced; software updates are enabled for the existing
-- customers.
-- @step cleanSwupDbV91
-- @step enableSwupForExistingCustomers

-- db version 58
-- The event logs of the hosts start with the current missing updates and installation results.
-- @step initEventsLogWithMissingUpdates
-- @step initEventsLogWithInstallationResults

-- db version 59
-- @step migrateSrsLeafSettings
-- @step migrateIcapEndpoint
-- @step initFirewallCentralizedConfigurationSetting
-- @step migrateScheduledTasksToScanningSettings
-- @step addTimePeriodToReportingScheduleStep

-- db version 60
-- Software update exclusion rules name the vendor instead of its id and no longer name service
-- packs.
-- @step removeSpFromSwupExclusionRules
-- @step setAutoIncrementForVendors
-- @step vendorIdToName

-- db version 61
