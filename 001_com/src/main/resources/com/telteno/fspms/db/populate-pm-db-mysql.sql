-- Initial data of a new MySQL database, run after init-pm-db-mysql.sql; the counterpart of
-- populate-pm-db.sql. The integration tests also run this script on its own (as one statement, the
-- step lines being plain comments there) after emptying every table except the dictionaries, keys,
-- reg_data and system_config, so it only inserts rows into tables that such a reset empties.

-- The sequences, starting after the root domain (id 1) and the built-in fspms user (id 0).
INSERT INTO sequences (name, value) VALUES
    ('domain_id', 1),
    ('domain_tree_revision', 0),
    ('serial_number', 0),
    ('user_id', 0),
    ('package_entry_id', 0),
    ('application_id', 0),
    ('alert_id', 0),
    ('pms_event_id', 0),
    ('scheduled_report_id', 0),
    ('scheduled_reporting_id', 0);

-- The root domain (id 1, no name: its name is a resource string) and the built-in fspms user,
-- which owns the active policies and whose domain is the root of the tree.
INSERT INTO domain_tree (id, parent_id, node_path, node_type, name, revision) VALUES (1, NULL, '1/', 'DOM', NULL, 0);
INSERT INTO users (id, domain_id, username, enabled) VALUES (0, 1, 'fspms', TRUE);

-- The version of the server that created the database and the management key pair of the root
-- domain, then the registration data (reg_data is created by initializeData), in the order the
-- steps are registered in MySqlFspmsDbInitializer.
-- @step setPmsVersion
-- @step generateRootManagementKeys
-- @step initializeData
-- @step populateData
-- @step addLastRegistrationTime
