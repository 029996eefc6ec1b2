-- Upgrade of an existing H2 database. The section after "-- db version N" takes a database at
-- version N to the version of the next marker; "-- @step name" runs the Java step registered under
-- that name in H2FspmsDbInitializer, in the order the steps are registered there. A new database
-- gets the latest schema from init-pm-db.sql and is recorded at the last version below.
--
-- Version 2 is the oldest supported: the schema of the previous server generation, with the
-- version in pms_properties ('fspms.db.version'); pms_properties becomes system_config at 38.
--
-- H2 prepares the statements of a section ahead of running them, as far as they can be prepared,
-- and a statement prepared before an earlier ALTER TABLE of the same section changed the columns
-- of its table works on the old table (or silently does nothing). Where a section goes on with a
-- table after changing its columns, a fence (a table created, then written, then dropped) makes
-- H2 prepare what follows only after the change.

-- db version 2
-- MIBs are keyed by the dictionary id of their product OID instead of the OID text. (A version 2
-- database that already has mibs.product_oid_id counts as version 3.)
INSERT INTO oid_dictionary (oid) SELECT DISTINCT product_oid FROM mibs WHERE product_oid NOT IN (SELECT oid FROM oid_dictionary);
ALTER TABLE mibs ADD COLUMN product_oid_id INT;
UPDATE mibs SET product_oid_id = (SELECT id FROM oid_dictionary WHERE oid = mibs.product_oid);
ALTER TABLE mibs DROP PRIMARY KEY;
ALTER TABLE mibs DROP COLUMN product_oid;
CREATE TABLE fence_2a (x INT); INSERT INTO fence_2a VALUES (0); DROP TABLE fence_2a;
ALTER TABLE mibs ALTER COLUMN product_oid_id SET NOT NULL;
ALTER TABLE mibs ADD PRIMARY KEY (product_oid_id);

-- db version 3
-- Registration data moves from pms_properties to reg_data.
-- @step migrateData

-- db version 4
-- @step renameProperty

-- db version 5
-- Domain tree: parent_id and node_type instead of parent_path, revisions for incremental tree
-- updates, external references of domains synchronized from Active Directory; the last connection
-- times of hosts move to host_connection_info.
ALTER TABLE domain_tree ADD COLUMN parent_id BIGINT AFTER id;
ALTER TABLE domain_tree ADD COLUMN node_type VARCHAR(4) AFTER node_path;
ALTER TABLE domain_tree ADD COLUMN revision BIGINT NOT NULL DEFAULT 0;
ALTER TABLE domain_tree ADD COLUMN external_reference VARCHAR(255);
CREATE TABLE fence_5a (x INT); INSERT INTO fence_5a VALUES (0); DROP TABLE fence_5a;
UPDATE domain_tree SET node_type = CASE WHEN host_identity IS NULL THEN 'DOM' ELSE 'HOST' END;
UPDATE domain_tree SET parent_id = (SELECT p.id FROM domain_tree p WHERE p.node_path = domain_tree.parent_path);
CREATE TABLE host_connection_info (
    domain_id BIGINT NOT NULL PRIMARY KEY,
    last_connection_time BIGINT,
    CONSTRAINT host_connection_info_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
);
CREATE INDEX host_connection_info_time_idx ON host_connection_info (last_connection_time);
INSERT INTO host_connection_info (domain_id, last_connection_time) SELECT id, last_connection_time FROM domain_tree WHERE node_type = 'HOST';
ALTER TABLE domain_tree DROP COLUMN parent_path, full_status, last_connection_time;
CREATE TABLE fence_5b (x INT); INSERT INTO fence_5b VALUES (0); DROP TABLE fence_5b;
ALTER TABLE domain_tree ALTER COLUMN node_type SET NOT NULL;
ALTER TABLE domain_tree ADD CONSTRAINT domain_tree_external_reference_uk UNIQUE (external_reference);
CREATE INDEX domain_tree_parent_id_idx ON domain_tree (parent_id);
CREATE INDEX domain_tree_node_path_idx ON domain_tree (node_path);
CREATE INDEX domain_tree_revision_idx ON domain_tree (revision);
CREATE TABLE deleted_domains (
    id BIGINT NOT NULL,
    revision BIGINT NOT NULL
);
CREATE INDEX deleted_domains_revision_idx ON deleted_domains (revision);
DROP ALIAS IF EXISTS increase_policy_counter;
DROP ALIAS IF EXISTS policy_counter_greater;
CREATE SEQUENCE domain_id START WITH 1;
ALTER SEQUENCE domain_id RESTART WITH (SELECT COALESCE(MAX(id), 1) + 1 FROM domain_tree);
CREATE SEQUENCE domain_tree_revision START WITH 1;
CREATE ALIAS SEQ_NEXTVAL AS $$
long seqNextval(java.sql.Connection connection, String name) throws java.sql.SQLException {
    try (java.sql.PreparedStatement statement = connection.prepareStatement("SELECT NEXTVAL(?)")) {
        statement.setString(1, name);
        try (java.sql.ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }
}
$$;

-- db version 6
-- Users: passwords in user_passwords, users placed in a domain (the root domain for the existing
-- ones), language and last seen time; ids of new users from a sequence.
CREATE TABLE user_passwords (
    user_id BIGINT NOT NULL PRIMARY KEY,
    password VARCHAR(255) NOT NULL,
    CONSTRAINT user_passwords_user_fk FOREIGN KEY (user_id) REFERENCES users (id) ON DELETE CASCADE
);
INSERT INTO user_passwords (user_id, password) SELECT id, password FROM users WHERE password IS NOT NULL AND password <> '' AND id <> 0;
ALTER TABLE users DROP COLUMN password, salt;
CREATE TABLE fence_6a (x INT); INSERT INTO fence_6a VALUES (0); DROP TABLE fence_6a;
ALTER TABLE users ADD COLUMN domain_id BIGINT AFTER id;
ALTER TABLE users ADD COLUMN language VARCHAR(16);
ALTER TABLE users ADD COLUMN last_seen BIGINT;
CREATE TABLE fence_6b (x INT); INSERT INTO fence_6b VALUES (0); DROP TABLE fence_6b;
UPDATE users SET domain_id = (SELECT MIN(id) FROM domain_tree WHERE parent_id IS NULL AND node_type = 'DOM');
ALTER TABLE users ALTER COLUMN domain_id SET NOT NULL;
CREATE TABLE fence_6c (x INT); INSERT INTO fence_6c VALUES (0); DROP TABLE fence_6c;
ALTER TABLE users ALTER COLUMN enabled SET DEFAULT TRUE;
ALTER TABLE users ADD CONSTRAINT users_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE;
ALTER TABLE authorities ADD CONSTRAINT authorities_uk UNIQUE (username, authority);
CREATE SEQUENCE user_id START WITH 1;
ALTER SEQUENCE user_id RESTART WITH (SELECT COALESCE(MAX(id), 0) + 1 FROM users);

-- db version 7
-- User preferences and Active Directory accounts.
CREATE TABLE user_preferences (
    user_id BIGINT NOT NULL,
    name VARCHAR(255) NOT NULL,
    value VARCHAR,
    PRIMARY KEY (user_id, name),
    CONSTRAINT user_preferences_user_fk FOREIGN KEY (user_id) REFERENCES users (id) ON DELETE CASCADE
);
CREATE TABLE active_directory_servers (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    server_address VARCHAR(255) NOT NULL,
    CONSTRAINT active_directory_servers_address_uk UNIQUE (server_address)
);
CREATE TABLE active_directory_accounts (
    user_id BIGINT NOT NULL PRIMARY KEY,
    server_id BIGINT,
    object_guid VARCHAR(64) NOT NULL,
    account_type VARCHAR(32) NOT NULL,
    parent_id BIGINT,
    CONSTRAINT active_directory_accounts_user_fk FOREIGN KEY (user_id) REFERENCES users (id) ON DELETE CASCADE,
    CONSTRAINT active_directory_accounts_server_fk FOREIGN KEY (server_id) REFERENCES active_directory_servers (id)
);
CREATE INDEX active_directory_accounts_guid_idx ON active_directory_accounts (object_guid);
CREATE INDEX active_directory_accounts_parent_idx ON active_directory_accounts (parent_id);

-- db version 8
-- Quarantined objects: object id and pending reboot.
ALTER TABLE quarantine ADD (object_id INT, reboot_pending BOOLEAN NOT NULL DEFAULT FALSE);
CREATE INDEX quarantine_domain_idx ON quarantine (domain_id);

-- db version 9
-- Remote operations on hosts; operation ids come from the serial_number sequence, like the ids of
-- installation operations.
CREATE TABLE operations (
    id BIGINT NOT NULL PRIMARY KEY,
    type_oid_id INT NOT NULL,
    parameters VARCHAR,
    result_oid_id INT,
    start_time BIGINT NOT NULL
);
CREATE INDEX operations_type_idx ON operations (type_oid_id);
CREATE TABLE computer_operations (
    operation_id BIGINT NOT NULL,
    computer_id BIGINT NOT NULL,
    status INT NOT NULL,
    operation_result VARCHAR(255),
    CONSTRAINT computer_operations_operation_fk FOREIGN KEY (operation_id) REFERENCES operations (id) ON DELETE CASCADE,
    CONSTRAINT computer_operations_computer_fk FOREIGN KEY (computer_id) REFERENCES domain_tree (id) ON DELETE CASCADE
);
CREATE INDEX computer_operations_operation_idx ON computer_operations (operation_id);
CREATE INDEX computer_operations_computer_idx ON computer_operations (computer_id);
CREATE SEQUENCE serial_number START WITH 1;
ALTER SEQUENCE serial_number RESTART WITH (SELECT COALESCE(MAX(id), 0) + 1 FROM installation_operations);

-- db version 10
-- Rules placing new hosts into domains.
CREATE TABLE import_rules (
    id INT AUTO_INCREMENT PRIMARY KEY,
    domain_id BIGINT,
    enabled BOOLEAN,
    priority INT,
    CONSTRAINT import_rules_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE SET NULL
);
CREATE TABLE import_rule_patterns (
    rule_id INT NOT NULL,
    property_id VARCHAR(255) NOT NULL,
    value VARCHAR,
    CONSTRAINT import_rule_patterns_rule_fk FOREIGN KEY (rule_id) REFERENCES import_rules (id) ON DELETE CASCADE
);
CREATE INDEX import_rule_patterns_rule_idx ON import_rule_patterns (rule_id);

-- db version 11
-- Scheduled tasks of the server.
CREATE TABLE scheduled_jobs (
    job_name VARCHAR(255) NOT NULL PRIMARY KEY,
    schedule VARCHAR,
    next_execution_time BIGINT,
    last_execution_time BIGINT,
    enabled BOOLEAN
);

-- db version 12
-- Scheduled reports of the web reporting (their domain link is dropped at version 51).
CREATE TABLE scheduled_reporting (
    id INT NOT NULL PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    configuration VARCHAR,
    last_send_time BIGINT,
    next_send_time BIGINT,
    CONSTRAINT scheduled_reporting_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
);
CREATE INDEX scheduled_reporting_domain_idx ON scheduled_reporting (domain_id);
CREATE SEQUENCE scheduled_reporting_id START WITH 1;

-- db version 13
-- Monitoring events of the server.
CREATE TABLE event_log (
    event_id BIGINT NOT NULL PRIMARY KEY,
    type VARCHAR(16) NOT NULL,
    timestamp BIGINT NOT NULL
);
CREATE INDEX event_log_timestamp_idx ON event_log (timestamp);
CREATE INDEX event_log_type_idx ON event_log (type);
CREATE TABLE event_log_attributes (
    event_id BIGINT NOT NULL,
    attribute VARCHAR(255) NOT NULL,
    value VARCHAR,
    CONSTRAINT event_log_attributes_event_fk FOREIGN KEY (event_id) REFERENCES event_log (event_id) ON DELETE CASCADE
);
CREATE INDEX event_log_attributes_event_idx ON event_log_attributes (event_id);
CREATE SEQUENCE pms_event_id START WITH 1;

-- db version 14
-- Counters of the server.
CREATE TABLE counters (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    value BIGINT NOT NULL DEFAULT 0,
    reset_time BIGINT
);

-- db version 15
-- Certificates of the SCEP certificate authority (the existing ones are imported at 46).
CREATE TABLE issued_certificates (
    serial BIGINT NOT NULL,
    subject VARCHAR(1024),
    type VARCHAR(16) NOT NULL,
    issued_on BIGINT NOT NULL,
    authorized_by VARCHAR(255),
    valid_until BIGINT NOT NULL,
    revoked BOOLEAN NOT NULL DEFAULT FALSE,
    body VARBINARY NOT NULL
);
CREATE INDEX issued_certificates_serial_idx ON issued_certificates (serial);

-- db version 16
-- Active Directory synchronization rules.
CREATE TABLE active_directory_rules (
    id INT AUTO_INCREMENT PRIMARY KEY,
    domain_controller VARCHAR(255),
    credentials_id VARCHAR(64),
    container_path VARCHAR(1024),
    container_guid VARCHAR(64),
    target_domain_id BIGINT,
    enabled BOOLEAN,
    last_successful_execution_time BIGINT DEFAULT 0,
    previous_execution_failed BIGINT DEFAULT 0
);
CREATE TABLE unmanaged_hosts (
    object_guid VARCHAR(64) NOT NULL PRIMARY KEY,
    distinguished_name VARCHAR(1024),
    name VARCHAR(255),
    operating_system VARCHAR(255),
    dns_name VARCHAR(255),
    disabled_in_ad BOOLEAN NOT NULL DEFAULT FALSE,
    ignored_by_admin BOOLEAN NOT NULL DEFAULT FALSE,
    originally_found_time BIGINT,
    last_updated_time BIGINT,
    rule_id INT
);
CREATE INDEX unmanaged_hosts_rule_idx ON unmanaged_hosts (rule_id);

-- db version 17
-- Notes on settings and the record of who changed a policy item last.
CREATE TABLE setting_notes (
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    user_id BIGINT NOT NULL,
    note VARCHAR,
    username VARCHAR(255),
    time BIGINT,
    PRIMARY KEY (domain_id, oid_id, user_id),
    CONSTRAINT setting_notes_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
);
CREATE TABLE policy_audit (
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    user_id BIGINT NOT NULL,
    username VARCHAR(255),
    time BIGINT NOT NULL,
    PRIMARY KEY (domain_id, oid_id, user_id),
    CONSTRAINT policy_audit_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
);
CREATE INDEX policy_audit_user_idx ON policy_audit (user_id);

-- db version 18
-- Product upgrades offered and per-domain alert forwarding.
CREATE TABLE product_upgrades (
    product_oid_id INT NOT NULL PRIMARY KEY,
    product_version VARCHAR(64) NOT NULL,
    ignored BOOLEAN NOT NULL DEFAULT FALSE,
    alert_sent BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE data_forwarding_config (
    domain_id BIGINT NOT NULL,
    config_type VARCHAR(64) NOT NULL,
    configuration VARCHAR,
    PRIMARY KEY (domain_id, config_type),
    CONSTRAINT data_forwarding_config_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
);

-- db version 19
-- The registration is refreshed at the first start after upgrading from this version or older.
-- @step addLastRegistrationTime

-- db version 20
-- @step dropAlertsReportIdForeignKey

-- db version 21
-- @step fixFirewallRules

-- db version 22
-- @step fixDeviceControlRules

-- db version 23
-- @step setPmsVersion

-- db version 24
ALTER TABLE alert_messages ADD COLUMN description VARCHAR;
-- @step populateAlertDescription

-- db version 25
-- @step populateSimplifiedChineseStringTables

-- db version 26
-- Management keys move into the database.
CREATE TABLE management_keys (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    public BOOLEAN NOT NULL,
    key_bytes VARBINARY NOT NULL
);
-- @step generateManagementKeys

-- db version 27
-- Management keys per domain: the root domain gets its own pair, which replaces the global one.
ALTER TABLE management_keys ADD COLUMN domain_id BIGINT AFTER id;
ALTER TABLE management_keys ADD CONSTRAINT management_keys_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE;
CREATE INDEX management_keys_domain_idx ON management_keys (domain_id, public);
-- @step generateRootManagementKeys
DELETE FROM management_keys WHERE domain_id IS NULL;

-- db version 28
-- @step moveMailCredentialsToSecuredStorage

-- db version 29
-- Software updates reported by hosts and the cache of downloaded update files.
CREATE TABLE swup_software_vendors (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    CONSTRAINT swup_software_vendors_name_uk UNIQUE (name)
);
CREATE TABLE software_updates (
    id INT AUTO_INCREMENT PRIMARY KEY,
    bulletin_id VARCHAR(128),
    product_name VARCHAR(200),
    sp_name VARCHAR(200),
    patch_name VARCHAR(255),
    category INT NOT NULL DEFAULT 0,
    severity INT NOT NULL DEFAULT 0,
    vendor_name VARCHAR(128),
    update_name VARCHAR(255),
    description_url VARCHAR(2000),
    cve_id VARCHAR(65535),
    kb VARCHAR(128)
);
CREATE TABLE missing_software_updates (
    computer_id BIGINT NOT NULL,
    software_update_id INT NOT NULL,
    timestamp BIGINT NOT NULL,
    PRIMARY KEY (computer_id, software_update_id),
    CONSTRAINT missing_software_updates_computer_fk FOREIGN KEY (computer_id) REFERENCES domain_tree (id) ON DELETE CASCADE,
    CONSTRAINT missing_software_updates_update_fk FOREIGN KEY (software_update_id) REFERENCES software_updates (id) ON DELETE CASCADE
);
CREATE INDEX missing_software_updates_update_idx ON missing_software_updates (software_update_id);
CREATE TABLE software_update_installation_log (
    computer_id BIGINT NOT NULL,
    software_update_id INT NOT NULL,
    installation_result INT,
    installation_time BIGINT,
    installation_result_ext VARCHAR(255),
    PRIMARY KEY (computer_id, software_update_id),
    CONSTRAINT software_update_installation_log_computer_fk FOREIGN KEY (computer_id) REFERENCES domain_tree (id) ON DELETE CASCADE,
    CONSTRAINT software_update_installation_log_update_fk FOREIGN KEY (software_update_id) REFERENCES software_updates (id) ON DELETE CASCADE
);
CREATE INDEX software_update_installation_log_update_idx ON software_update_installation_log (software_update_id);
CREATE TABLE software_update_operations (
    software_update_id INT NOT NULL,
    operation_id BIGINT NOT NULL,
    PRIMARY KEY (software_update_id, operation_id),
    CONSTRAINT software_update_operations_operation_fk FOREIGN KEY (operation_id) REFERENCES operations (id) ON DELETE CASCADE
);
CREATE INDEX software_update_operations_operation_idx ON software_update_operations (operation_id);
CREATE TABLE swup_update_cache (
    resource_id VARCHAR(255) NOT NULL PRIMARY KEY,
    url VARCHAR(4096) NOT NULL,
    available BOOLEAN NOT NULL,
    download_time BIGINT NOT NULL,
    last_request_time BIGINT NOT NULL,
    last_modified BIGINT
);

-- db version 30
-- Cosmos settings schema resources (one row per version until 49).
CREATE TABLE cosmos_schema (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    version VARCHAR(64) NOT NULL,
    body BLOB NOT NULL,
    resource_type VARCHAR(64) NOT NULL,
    CONSTRAINT cosmos_schema_version_uk UNIQUE (version)
);

-- db version 31
CREATE TABLE installation_reports (
    installation_uuid VARCHAR(64) NOT NULL PRIMARY KEY,
    timestamp BIGINT NOT NULL,
    report_json VARCHAR
);

-- db version 32
CREATE TABLE search_queries (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    user_id BIGINT NOT NULL,
    row_id VARCHAR(255) NOT NULL,
    row_values VARCHAR,
    CONSTRAINT search_queries_uk UNIQUE (domain_id, oid_id, user_id, row_id),
    CONSTRAINT search_queries_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
);

-- db version 33
-- Scheduled reports of the new web console.
CREATE TABLE scheduled_reporting_configs (
    id BIGINT NOT NULL PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    configuration VARCHAR,
    last_send_time BIGINT,
    next_send_time BIGINT,
    CONSTRAINT scheduled_reporting_configs_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
);
CREATE INDEX scheduled_reporting_configs_next_idx ON scheduled_reporting_configs (next_send_time);
CREATE SEQUENCE scheduled_report_id START WITH 1;

-- db version 34
-- Alert ids come from a sequence, so that a batch of alerts and their infection details can be
-- inserted together.
ALTER TABLE alerts ALTER COLUMN id BIGINT NOT NULL;
CREATE TABLE fence_34a (x INT); INSERT INTO fence_34a VALUES (0); DROP TABLE fence_34a;
CREATE SEQUENCE alert_id START WITH 1;
ALTER SEQUENCE alert_id RESTART WITH (SELECT COALESCE(MAX(id), 0) + 1 FROM alerts);
CREATE INDEX alerts_domain_idx ON alerts (domain_id);
CREATE INDEX alerts_time_idx ON alerts (time);
CREATE INDEX reports_domain_idx ON reports (domain_id);
CREATE INDEX reports_time_idx ON reports (time);

-- db version 35
CREATE INDEX status_oid_id_idx ON status (oid_id);
CREATE INDEX policy_settings_oid_idx ON policy_settings (oid_id);
CREATE INDEX policy_settings_user_idx ON policy_settings (user_id);
CREATE INDEX policy_restrictions_oid_idx ON policy_restrictions (oid_id);
CREATE INDEX policy_restrictions_user_idx ON policy_restrictions (user_id);

-- db version 36
CREATE INDEX packages_name_idx ON packages (name);
CREATE INDEX package_msi_templates_digest_idx ON package_msi_templates (digest);
CREATE INDEX package_riws_archives_digest_idx ON package_riws_archives (digest);
CREATE INDEX installation_operations_config_idx ON installation_operations (config_id);
CREATE INDEX operations_status_operation_idx ON operations_status (operation_id);

-- db version 37
-- pms_properties becomes system_config, which keeps the schema version as db.version (and the
-- applied patches as db.patches).
DELETE FROM pms_properties WHERE name = 'fspms.db.version';
ALTER TABLE pms_properties RENAME TO system_config;

-- db version 38
-- Policy table rows are identified by a row id instead of their index fields and keep all their
-- values in row_values. The rows are converted into new_policy_table_rows, with their ids kept,
-- which then replaces policy_table_rows.
CREATE TABLE new_policy_table_rows (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    user_id BIGINT NOT NULL,
    row_id VARCHAR(255) NOT NULL,
    row_values VARCHAR
);
-- @step migrateRowsToRowId
-- @step dropInstallationOperationsPolicyTableRowIdForeignKey
DROP TABLE policy_table_rows;
ALTER TABLE new_policy_table_rows RENAME TO policy_table_rows;
CREATE TABLE fence_38a (x INT); INSERT INTO fence_38a VALUES (0); DROP TABLE fence_38a;
ALTER TABLE policy_table_rows ADD CONSTRAINT policy_table_rows_uk UNIQUE (domain_id, oid_id, user_id, row_id);
ALTER TABLE policy_table_rows ADD CONSTRAINT policy_table_rows_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE;
CREATE INDEX policy_table_rows_oid_idx ON policy_table_rows (oid_id);
CREATE INDEX policy_table_rows_user_idx ON policy_table_rows (user_id);
CREATE INDEX installation_operations_row_idx ON installation_operations (policy_table_row_id);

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
);
-- @step fillMibVersions

-- db version 41
-- Product versions installed on the hosts, from their status.
CREATE TABLE product_versions (
    domain_id BIGINT NOT NULL,
    product_oid_id INT NOT NULL,
    version VARCHAR(64) NOT NULL,
    PRIMARY KEY (domain_id, product_oid_id),
    CONSTRAINT product_versions_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
);
CREATE INDEX product_versions_product_idx ON product_versions (product_oid_id, version);
-- @step fillProductVersions

-- db version 42
-- Installation operations name the target product by its OID instead of the OID of its version
-- status.
ALTER TABLE installation_operations ADD COLUMN target_product_oid_id INT BEFORE target_product_version;
-- @step fillInstallationOperationsTargetProductOidId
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
    CONSTRAINT operating_systems_uk UNIQUE (platform, version, platform_type, architecture)
);
CREATE TABLE host_properties (
    domain_id BIGINT NOT NULL PRIMARY KEY,
    display_name VARCHAR(255),
    operating_system_id INT,
    CONSTRAINT host_properties_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE,
    CONSTRAINT host_properties_os_fk FOREIGN KEY (operating_system_id) REFERENCES operating_systems (id)
);
-- @step fillHostProperties

-- db version 45
-- Package entry bodies are split into parts of package_entry_bodies; the entries are converted into
-- new_package_entries, which then replaces package_entries.
CREATE SEQUENCE package_entry_id START WITH 1;
CREATE TABLE new_package_entries (
    id BIGINT NOT NULL PRIMARY KEY,
    package_id BIGINT NOT NULL,
    config_id BIGINT NOT NULL DEFAULT 0,
    name VARCHAR(1024) NOT NULL,
    crc32 BIGINT,
    body_digest VARCHAR(128)
);
CREATE TABLE package_entry_bodies (
    package_entry_id BIGINT NOT NULL,
    part_index INT NOT NULL,
    body_part VARBINARY NOT NULL,
    PRIMARY KEY (package_entry_id, part_index)
);
-- @step fillNewPackageEntries
DROP TABLE package_entries;
ALTER TABLE new_package_entries RENAME TO package_entries;
CREATE TABLE fence_45a (x INT); INSERT INTO fence_45a VALUES (0); DROP TABLE fence_45a;
ALTER TABLE package_entries ADD COLUMN body_length BIGINT;
UPDATE package_entries SET body_length = (SELECT COALESCE(SUM(LENGTH(body_part)), 0) FROM package_entry_bodies WHERE package_entry_id = package_entries.id);
ALTER TABLE package_entries ADD CONSTRAINT package_entries_package_fk FOREIGN KEY (package_id) REFERENCES packages (id) ON DELETE CASCADE;
CREATE INDEX package_entries_package_idx ON package_entries (package_id, config_id, name);
ALTER TABLE package_entry_bodies ADD CONSTRAINT package_entry_bodies_entry_fk FOREIGN KEY (package_entry_id) REFERENCES package_entries (id) ON DELETE CASCADE;

-- db version 46
-- @step importIssuedCerts

-- db version 47
-- Applications are kept once in application_dictionary; the host rows of applications are
-- converted into new_applications, which then replaces applications.
CREATE SEQUENCE application_id START WITH 1;
CREATE TABLE application_dictionary (
    id BIGINT NOT NULL PRIMARY KEY,
    digest VARCHAR(128) NOT NULL,
    exe_name VARCHAR,
    version VARCHAR(255),
    publisher VARCHAR,
    description VARCHAR,
    CONSTRAINT application_dictionary_digest_uk UNIQUE (digest)
);
CREATE TABLE new_applications (
    domain_id BIGINT NOT NULL,
    application_id BIGINT NOT NULL
);
-- @step fillNewApplications
DROP TABLE applications;
ALTER TABLE new_applications RENAME TO applications;
CREATE TABLE fence_47a (x INT); INSERT INTO fence_47a VALUES (0); DROP TABLE fence_47a;
DELETE FROM applications a WHERE EXISTS (SELECT 1 FROM applications b WHERE b.domain_id = a.domain_id AND b.application_id = a.application_id AND b._ROWID_ < a._ROWID_);
ALTER TABLE applications ADD PRIMARY KEY (domain_id, application_id);
ALTER TABLE applications ADD CONSTRAINT applications_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE;
ALTER TABLE applications ADD CONSTRAINT applications_application_fk FOREIGN KEY (application_id) REFERENCES application_dictionary (id);
CREATE INDEX applications_application_idx ON applications (application_id);

-- db version 48
-- Alerts outlive their host and the OIDs they refer to.
-- @step dropAlertsDomainIdForeignKey
-- @step dropAlertsOidIdForeignKey

-- db version 49
-- @step dropCosmosSchemaVersionUniqueness

-- db version 50
-- @step clearTrustedApplicationsTableMibDefaults
-- @step populateRealTimeScanningExclusionsTable

-- db version 51
-- @step dropScheduledReportingForeignKey
-- @step dropScheduledReportingDomainIdIndex

-- db version 52
-- @step updateExclusionRestrictionOids
-- @step clearOutOfRestrictionSwupValues

-- db version 53
-- @step migrateManualScanningExclusions
-- @step migrateApplicationHashExclusionsToRealtimeScope
-- @step migrateLinuxSecuritySettings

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
    url VARCHAR(4096) NOT NULL,
    resource_id VARCHAR(255)
);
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
-- @step vendorIdToName

-- db version 61
