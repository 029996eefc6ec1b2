-- Schema of a new MySQL (or MariaDB) database at the latest version (see migrate-pm-db-mysql.sql),
-- the counterpart of init-pm-db.sql. Run once on an empty database, as one multi-statement command,
-- followed by populate-pm-db-mysql.sql. The reg_data table is created by the initializeData step
-- that the population script runs. Tables are InnoDB in utf8 like reg_data; text that is compared
-- byte for byte (row ids) uses a binary collation.
--
-- Conventions: ids of domains, users, alerts, packages and operations are BIGINT, OID dictionary
-- ids and the ids of small dictionaries are INT; times are epoch milliseconds in BIGINT columns.
-- Rows that belong to a domain or host are removed with it (ON DELETE CASCADE); alerts, scanning
-- reports and scheduled reports outlive their host. Unlike H2, the infection details of alerts
-- have no foreign key to their alert.

-- Sequences read through SequenceRepository (SEQ_NEXTVAL/CURRVAL with the lower-case enum name)
-- and by the legacy scheduled reporting. MySQL has no sequences: each one is a row of the
-- sequences table holding its current value, advanced by the SEQ_NEXTVAL function. The rows are
-- inserted by populate-pm-db-mysql.sql.
CREATE TABLE sequences (
    name VARCHAR(64) NOT NULL PRIMARY KEY,
    value BIGINT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- SEQ_NEXTVAL(name): the next value of the named sequence (LAST_INSERT_ID keeps it per connection).
CREATE FUNCTION SEQ_NEXTVAL(seq_name VARCHAR(64)) RETURNS BIGINT
    MODIFIES SQL DATA
BEGIN
    UPDATE sequences SET value = LAST_INSERT_ID(value + 1) WHERE name = seq_name;
    RETURN LAST_INSERT_ID();
END;

-- CURRVAL(name): the current value of the named sequence.
CREATE FUNCTION CURRVAL(seq_name VARCHAR(64)) RETURNS BIGINT
    READS SQL DATA
    RETURN (SELECT value FROM sequences WHERE name = seq_name);

-- Settings of the server (name/value), including db.version and db.patches of the schema.
CREATE TABLE system_config (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    value TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- OID (or setting key) dictionary; every oid_id column refers to it.
CREATE TABLE oid_dictionary (
    id INT AUTO_INCREMENT PRIMARY KEY,
    oid VARCHAR(255) NOT NULL,
    CONSTRAINT oid_dictionary_oid_uk UNIQUE (oid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Domain tree: composite domains ('DOM') and hosts ('HOST'). node_path lists the ids from the root
-- down, each followed by '/'. Hosts without a parent are new hosts waiting to be placed. parent_id
-- has no foreign key: a subtree is deleted row by row, every row being logged in deleted_domains.
CREATE TABLE domain_tree (
    id BIGINT NOT NULL PRIMARY KEY,
    parent_id BIGINT,
    node_path VARCHAR(1024) NOT NULL,
    node_type VARCHAR(4) NOT NULL,
    name VARCHAR(255),
    comment TEXT,
    host_identity VARCHAR(255),
    policy_counter VARCHAR(64),
    revision BIGINT NOT NULL DEFAULT 0,
    external_reference VARCHAR(255),
    CONSTRAINT domain_tree_host_identity_uk UNIQUE (host_identity),
    CONSTRAINT domain_tree_external_reference_uk UNIQUE (external_reference)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX domain_tree_parent_id_idx ON domain_tree (parent_id);
CREATE INDEX domain_tree_node_path_idx ON domain_tree (node_path);
CREATE INDEX domain_tree_revision_idx ON domain_tree (revision);

CREATE TABLE deleted_domains (
    id BIGINT NOT NULL,
    revision BIGINT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX deleted_domains_revision_idx ON deleted_domains (revision);

CREATE TABLE host_connection_info (
    domain_id BIGINT NOT NULL PRIMARY KEY,
    last_connection_time BIGINT,
    CONSTRAINT host_connection_info_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX host_connection_info_time_idx ON host_connection_info (last_connection_time);

-- Operating systems seen on hosts; platform is the numeric platform id.
CREATE TABLE operating_systems (
    id INT AUTO_INCREMENT PRIMARY KEY,
    platform INT NOT NULL,
    version VARCHAR(255) NOT NULL,
    platform_type VARCHAR(64),
    architecture VARCHAR(64),
    distribution VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

CREATE TABLE host_properties (
    domain_id BIGINT NOT NULL PRIMARY KEY,
    display_name VARCHAR(255),
    operating_system_id INT,
    CONSTRAINT host_properties_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE,
    CONSTRAINT host_properties_os_fk FOREIGN KEY (operating_system_id) REFERENCES operating_systems (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Status values reported by hosts, one per status OID.
CREATE TABLE status (
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    value TEXT,
    PRIMARY KEY (domain_id, oid_id),
    CONSTRAINT status_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX status_oid_id_idx ON status (oid_id);

-- Users. The built-in fspms user (id 0) owns the active policy rows; other user ids mark that
-- administrator's pending policy changes. last_seen is epoch milliseconds.
CREATE TABLE users (
    id BIGINT NOT NULL PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    username VARCHAR(255) NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    language VARCHAR(16),
    last_seen BIGINT,
    CONSTRAINT users_username_uk UNIQUE (username),
    CONSTRAINT users_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

CREATE TABLE authorities (
    username VARCHAR(255) NOT NULL,
    authority VARCHAR(64) NOT NULL,
    CONSTRAINT authorities_uk UNIQUE (username, authority),
    CONSTRAINT authorities_username_fk FOREIGN KEY (username) REFERENCES users (username) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

CREATE TABLE user_passwords (
    user_id BIGINT NOT NULL PRIMARY KEY,
    password VARCHAR(255) NOT NULL,
    CONSTRAINT user_passwords_user_fk FOREIGN KEY (user_id) REFERENCES users (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

CREATE TABLE user_preferences (
    user_id BIGINT NOT NULL,
    name VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (user_id, name),
    CONSTRAINT user_preferences_user_fk FOREIGN KEY (user_id) REFERENCES users (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

CREATE TABLE active_directory_servers (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    server_address VARCHAR(255) NOT NULL,
    CONSTRAINT active_directory_servers_address_uk UNIQUE (server_address)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Active Directory accounts and groups; parent_id is the users.id of the group of a member.
CREATE TABLE active_directory_accounts (
    user_id BIGINT NOT NULL PRIMARY KEY,
    server_id BIGINT,
    object_guid VARCHAR(64) NOT NULL,
    account_type VARCHAR(32) NOT NULL,
    parent_id BIGINT,
    CONSTRAINT active_directory_accounts_user_fk FOREIGN KEY (user_id) REFERENCES users (id) ON DELETE CASCADE,
    CONSTRAINT active_directory_accounts_server_fk FOREIGN KEY (server_id) REFERENCES active_directory_servers (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX active_directory_accounts_guid_idx ON active_directory_accounts (object_guid);
CREATE INDEX active_directory_accounts_parent_idx ON active_directory_accounts (parent_id);

-- Management key pairs: public = TRUE holds the encoded public key, FALSE the private one. A domain
-- without keys uses those of its nearest ascendant; the root domain always has a pair.
CREATE TABLE management_keys (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    domain_id BIGINT,
    public BOOLEAN NOT NULL,
    key_bytes BLOB NOT NULL,
    CONSTRAINT management_keys_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX management_keys_domain_idx ON management_keys (domain_id, public);

-- Certificates issued by the SCEP CA and the server's own CA/TLS/RA certificates (type).
CREATE TABLE issued_certificates (
    serial BIGINT NOT NULL,
    subject VARCHAR(1024),
    type VARCHAR(16) NOT NULL,
    issued_on BIGINT NOT NULL,
    authorized_by VARCHAR(255),
    valid_until BIGINT NOT NULL,
    revoked BOOLEAN NOT NULL DEFAULT FALSE,
    body BLOB NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX issued_certificates_serial_idx ON issued_certificates (serial);

-- Policies. Rows of the fspms user (user_id 0) are the active values; rows of another user are
-- that administrator's pending changes, a NULL value being a pending reset.
CREATE TABLE policy_settings (
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    user_id BIGINT NOT NULL,
    value TEXT,
    PRIMARY KEY (domain_id, oid_id, user_id),
    CONSTRAINT policy_settings_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX policy_settings_oid_idx ON policy_settings (oid_id);
CREATE INDEX policy_settings_user_idx ON policy_settings (user_id);

CREATE TABLE policy_restrictions (
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    user_id BIGINT NOT NULL,
    final BOOLEAN,
    PRIMARY KEY (domain_id, oid_id, user_id),
    CONSTRAINT policy_restrictions_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX policy_restrictions_oid_idx ON policy_restrictions (oid_id);
CREATE INDEX policy_restrictions_user_idx ON policy_restrictions (user_id);

-- Policy table rows; row_id identifies the row within its table (the Base64 SHA-256 of its index
-- values for rows migrated from index_fields), row_values is the JSON list of the column values
-- (NULL: pending removal).
CREATE TABLE policy_table_rows (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    user_id BIGINT NOT NULL,
    row_id VARCHAR(255) COLLATE utf8_bin NOT NULL,
    row_values MEDIUMTEXT,
    CONSTRAINT policy_table_rows_uk UNIQUE (domain_id, oid_id, user_id, row_id),
    CONSTRAINT policy_table_rows_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX policy_table_rows_oid_idx ON policy_table_rows (oid_id);
CREATE INDEX policy_table_rows_user_idx ON policy_table_rows (user_id);

CREATE TABLE setting_notes (
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    user_id BIGINT NOT NULL,
    note TEXT,
    username VARCHAR(255),
    time BIGINT,
    PRIMARY KEY (domain_id, oid_id, user_id),
    CONSTRAINT setting_notes_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Who changed a policy item last and when.
CREATE TABLE policy_audit (
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    user_id BIGINT NOT NULL,
    username VARCHAR(255),
    time BIGINT NOT NULL,
    PRIMARY KEY (domain_id, oid_id, user_id),
    CONSTRAINT policy_audit_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX policy_audit_user_idx ON policy_audit (user_id);

-- MIBs (serialized settings models) by product OID, and the MIB versions of the hosts.
CREATE TABLE mibs (
    product_oid_id INT NOT NULL PRIMARY KEY,
    version INT NOT NULL,
    revision BIGINT NOT NULL,
    body LONGBLOB NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

CREATE TABLE mib_versions (
    domain_id BIGINT NOT NULL,
    product_oid_id INT NOT NULL,
    version INT NOT NULL,
    PRIMARY KEY (domain_id, product_oid_id),
    CONSTRAINT mib_versions_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

CREATE TABLE product_versions (
    domain_id BIGINT NOT NULL,
    product_oid_id INT NOT NULL,
    version VARCHAR(64) NOT NULL,
    PRIMARY KEY (domain_id, product_oid_id),
    CONSTRAINT product_versions_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX product_versions_product_idx ON product_versions (product_oid_id, version);

-- Localized alert texts from the string tables; lang '' is the default language.
CREATE TABLE alert_messages (
    oid_id INT NOT NULL,
    lang VARCHAR(16) NOT NULL,
    message TEXT,
    description TEXT,
    PRIMARY KEY (oid_id, lang)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Scanning reports and alerts. Their ids stay valid after the host is removed; report_id links an
-- alert to its report, if still present.
CREATE TABLE reports (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    oid_id INT,
    severity INT NOT NULL,
    time BIGINT NOT NULL,
    description TEXT,
    user_name VARCHAR(255),
    body LONGBLOB,
    encoding VARCHAR(64),
    ack BOOLEAN NOT NULL DEFAULT FALSE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX reports_domain_idx ON reports (domain_id);
CREATE INDEX reports_time_idx ON reports (time);

CREATE TABLE alerts (
    id BIGINT NOT NULL PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    oid_id INT,
    severity INT NOT NULL,
    time BIGINT NOT NULL,
    message_params TEXT,
    non_localized_message TEXT,
    user_name VARCHAR(255),
    trap_count BIGINT NOT NULL DEFAULT 1,
    report_id BIGINT,
    ack BOOLEAN NOT NULL DEFAULT FALSE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX alerts_domain_idx ON alerts (domain_id);
CREATE INDEX alerts_time_idx ON alerts (time);

CREATE TABLE infection_alerts (
    alert_id BIGINT NOT NULL PRIMARY KEY,
    object_type INT,
    object_description TEXT,
    infection_name VARCHAR(255),
    action_performed INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Quarantined objects reported by hosts.
CREATE TABLE quarantine (
    domain_id BIGINT NOT NULL,
    object_type INT,
    infection_name TEXT,
    file_path TEXT,
    spyware_type VARCHAR(255),
    object_id INT,
    reboot_pending BOOLEAN NOT NULL DEFAULT FALSE,
    CONSTRAINT quarantine_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX quarantine_domain_idx ON quarantine (domain_id);

-- Applications reported by hosts.
CREATE TABLE application_dictionary (
    id BIGINT NOT NULL PRIMARY KEY,
    digest VARCHAR(128) NOT NULL,
    exe_name TEXT,
    version VARCHAR(255),
    publisher TEXT,
    description TEXT,
    CONSTRAINT application_dictionary_digest_uk UNIQUE (digest)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

CREATE TABLE applications (
    domain_id BIGINT NOT NULL,
    application_id BIGINT NOT NULL,
    PRIMARY KEY (domain_id, application_id),
    CONSTRAINT applications_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE,
    CONSTRAINT applications_application_fk FOREIGN KEY (application_id) REFERENCES application_dictionary (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX applications_application_idx ON applications (application_id);

-- Remote operations on hosts (operations) and their state per host (computer_operations).
CREATE TABLE operations (
    id BIGINT NOT NULL PRIMARY KEY,
    type_oid_id INT NOT NULL,
    parameters TEXT,
    result_oid_id INT,
    start_time BIGINT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX operations_type_idx ON operations (type_oid_id);

CREATE TABLE computer_operations (
    operation_id BIGINT NOT NULL,
    computer_id BIGINT NOT NULL,
    status INT NOT NULL,
    operation_result VARCHAR(255),
    CONSTRAINT computer_operations_operation_fk FOREIGN KEY (operation_id) REFERENCES operations (id) ON DELETE CASCADE,
    CONSTRAINT computer_operations_computer_fk FOREIGN KEY (computer_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX computer_operations_operation_idx ON computer_operations (operation_id);
CREATE INDEX computer_operations_computer_idx ON computer_operations (computer_id);

-- Installation packages: the package rows, their configurations, entries (file names, with the
-- bodies split into parts) and the shared MSI templates and RIWS archives.
CREATE TABLE package_msi_templates (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    body LONGBLOB NOT NULL,
    digest VARCHAR(128) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX package_msi_templates_digest_idx ON package_msi_templates (digest);

CREATE TABLE package_riws_archives (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    body LONGBLOB NOT NULL,
    digest VARCHAR(128) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX package_riws_archives_digest_idx ON package_riws_archives (digest);

CREATE TABLE packages (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    product_oid VARCHAR(255),
    product_name_default VARCHAR(255),
    product_version VARCHAR(64),
    package_size BIGINT,
    msi_template_id BIGINT,
    riws_archive_id BIGINT,
    signed BOOLEAN,
    CONSTRAINT packages_msi_template_fk FOREIGN KEY (msi_template_id) REFERENCES package_msi_templates (id),
    CONSTRAINT packages_riws_archive_fk FOREIGN KEY (riws_archive_id) REFERENCES package_riws_archives (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX packages_name_idx ON packages (name);

CREATE TABLE package_configs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    package_id BIGINT NOT NULL,
    included_files TEXT,
    excluded_files TEXT,
    auto_removal BOOLEAN,
    product_id INT,
    CONSTRAINT package_configs_package_fk FOREIGN KEY (package_id) REFERENCES packages (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- config_id 0 is the package as uploaded; other ids are package_configs rows.
CREATE TABLE package_entries (
    id BIGINT NOT NULL PRIMARY KEY,
    package_id BIGINT NOT NULL,
    config_id BIGINT NOT NULL DEFAULT 0,
    name VARCHAR(1024) NOT NULL,
    crc32 BIGINT,
    body_digest VARCHAR(128),
    body_length BIGINT,
    CONSTRAINT package_entries_package_fk FOREIGN KEY (package_id) REFERENCES packages (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX package_entries_package_idx ON package_entries (package_id, config_id, name(255));

CREATE TABLE package_entry_bodies (
    package_entry_id BIGINT NOT NULL,
    part_index INT NOT NULL,
    body_part MEDIUMBLOB NOT NULL,
    PRIMARY KEY (package_entry_id, part_index),
    CONSTRAINT package_entry_bodies_entry_fk FOREIGN KEY (package_entry_id) REFERENCES package_entries (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Policy-based installation operations, started by a row of the installation operations policy
-- table (policy_table_row_id, no foreign key: the row may be replaced), and their results per host.
CREATE TABLE installation_operations (
    id BIGINT NOT NULL PRIMARY KEY,
    operation_type INT NOT NULL,
    config_id BIGINT,
    policy_table_row_id BIGINT,
    target_product_oid_id INT,
    target_product_version VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX installation_operations_row_idx ON installation_operations (policy_table_row_id);
CREATE INDEX installation_operations_config_idx ON installation_operations (config_id);

CREATE TABLE operations_status (
    domain_id BIGINT NOT NULL,
    operation_id BIGINT NOT NULL,
    successful BOOLEAN,
    trap_oid_id INT,
    trap_params TEXT,
    PRIMARY KEY (domain_id, operation_id),
    CONSTRAINT operations_status_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE,
    CONSTRAINT operations_status_operation_fk FOREIGN KEY (operation_id) REFERENCES installation_operations (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX operations_status_operation_idx ON operations_status (operation_id);

CREATE TABLE installation_reports (
    installation_uuid VARCHAR(64) NOT NULL PRIMARY KEY,
    timestamp BIGINT NOT NULL,
    report_json MEDIUMTEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Newer product releases offered for upgrade.
CREATE TABLE product_upgrades (
    product_oid_id INT NOT NULL PRIMARY KEY,
    product_version VARCHAR(64) NOT NULL,
    ignored BOOLEAN NOT NULL DEFAULT FALSE,
    alert_sent BOOLEAN NOT NULL DEFAULT FALSE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Software updates (missing patches) reported by hosts.
CREATE TABLE swup_software_vendors (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    CONSTRAINT swup_software_vendors_name_uk UNIQUE (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

CREATE TABLE software_updates (
    id INT AUTO_INCREMENT PRIMARY KEY,
    digest VARCHAR(128),
    bulletin_id VARCHAR(128),
    product_name VARCHAR(200),
    sp_name VARCHAR(200),
    patch_name VARCHAR(255),
    category INT NOT NULL DEFAULT 0,
    severity INT NOT NULL DEFAULT 0,
    vendor_name VARCHAR(128),
    update_name VARCHAR(255),
    description_url VARCHAR(2000),
    cve_id TEXT,
    kb VARCHAR(128)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX software_updates_digest_idx ON software_updates (digest);

CREATE TABLE missing_software_updates (
    computer_id BIGINT NOT NULL,
    software_update_id INT NOT NULL,
    timestamp BIGINT NOT NULL,
    PRIMARY KEY (computer_id, software_update_id),
    CONSTRAINT missing_software_updates_computer_fk FOREIGN KEY (computer_id) REFERENCES domain_tree (id) ON DELETE CASCADE,
    CONSTRAINT missing_software_updates_update_fk FOREIGN KEY (software_update_id) REFERENCES software_updates (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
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
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX software_update_installation_log_update_idx ON software_update_installation_log (software_update_id);

CREATE TABLE software_update_operations (
    software_update_id INT NOT NULL,
    operation_id BIGINT NOT NULL,
    PRIMARY KEY (software_update_id, operation_id),
    CONSTRAINT software_update_operations_operation_fk FOREIGN KEY (operation_id) REFERENCES operations (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX software_update_operations_operation_idx ON software_update_operations (operation_id);

-- Downloaded software update files (resource_id: the cache file name) and the updates whose
-- download URL was entered by hand.
CREATE TABLE swup_update_cache (
    resource_id VARCHAR(255) NOT NULL PRIMARY KEY,
    url TEXT NOT NULL,
    available BOOLEAN NOT NULL,
    download_time BIGINT NOT NULL,
    last_request_time BIGINT NOT NULL,
    last_modified BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

CREATE TABLE swup_manual_update_cache (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    software_update_digest VARCHAR(128) NOT NULL,
    url TEXT NOT NULL,
    resource_id VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX swup_manual_update_cache_digest_idx ON swup_manual_update_cache (software_update_digest);
CREATE INDEX swup_manual_update_cache_resource_idx ON swup_manual_update_cache (resource_id);

-- Active Directory synchronization rules and the computers they found that are not managed yet.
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
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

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
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX unmanaged_hosts_rule_idx ON unmanaged_hosts (rule_id);

-- Rules placing new hosts into domains by their properties.
CREATE TABLE import_rules (
    id INT AUTO_INCREMENT PRIMARY KEY,
    domain_id BIGINT,
    enabled BOOLEAN,
    priority INT,
    CONSTRAINT import_rules_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE SET NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

CREATE TABLE import_rule_patterns (
    rule_id INT NOT NULL,
    property_id VARCHAR(255) NOT NULL,
    value TEXT,
    CONSTRAINT import_rule_patterns_rule_fk FOREIGN KEY (rule_id) REFERENCES import_rules (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX import_rule_patterns_rule_idx ON import_rule_patterns (rule_id);

-- Scheduled tasks of the server (next/last run times in epoch milliseconds).
CREATE TABLE scheduled_jobs (
    job_name VARCHAR(255) NOT NULL PRIMARY KEY,
    schedule TEXT,
    next_execution_time BIGINT,
    last_execution_time BIGINT,
    enabled BOOLEAN
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Scheduled reports: the current configurations and those of the legacy web reporting.
CREATE TABLE scheduled_reporting_configs (
    id BIGINT NOT NULL PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    configuration TEXT,
    last_send_time BIGINT,
    next_send_time BIGINT,
    CONSTRAINT scheduled_reporting_configs_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX scheduled_reporting_configs_next_idx ON scheduled_reporting_configs (next_send_time);

CREATE TABLE scheduled_reporting (
    id INT NOT NULL PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    configuration TEXT,
    last_send_time BIGINT,
    next_send_time BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Per-domain alert forwarding settings (config_type: kind of the configuration, JSON body).
CREATE TABLE data_forwarding_config (
    domain_id BIGINT NOT NULL,
    config_type VARCHAR(64) NOT NULL,
    configuration TEXT,
    PRIMARY KEY (domain_id, config_type),
    CONSTRAINT data_forwarding_config_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Counters of the server (bytes served and downloaded and the like).
CREATE TABLE counters (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    value BIGINT NOT NULL DEFAULT 0,
    reset_time BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Monitoring events of the server and their attributes.
CREATE TABLE event_log (
    event_id BIGINT NOT NULL PRIMARY KEY,
    type VARCHAR(16) NOT NULL,
    timestamp BIGINT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX event_log_timestamp_idx ON event_log (timestamp);
CREATE INDEX event_log_type_idx ON event_log (type);

CREATE TABLE event_log_attributes (
    event_id BIGINT NOT NULL,
    attribute VARCHAR(255) NOT NULL,
    value TEXT,
    CONSTRAINT event_log_attributes_event_fk FOREIGN KEY (event_id) REFERENCES event_log (event_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
CREATE INDEX event_log_attributes_event_idx ON event_log_attributes (event_id);

-- Cosmos settings schema resources by type, several versions kept.
CREATE TABLE cosmos_schema (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    version VARCHAR(64) NOT NULL,
    body LONGBLOB NOT NULL,
    resource_type VARCHAR(64) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;

-- Saved data mining (search) queries.
CREATE TABLE search_queries (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    domain_id BIGINT NOT NULL,
    oid_id INT NOT NULL,
    user_id BIGINT NOT NULL,
    row_id VARCHAR(255) COLLATE utf8_bin NOT NULL,
    row_values MEDIUMTEXT,
    CONSTRAINT search_queries_uk UNIQUE (domain_id, oid_id, user_id, row_id),
    CONSTRAINT search_queries_domain_fk FOREIGN KEY (domain_id) REFERENCES domain_tree (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci;
