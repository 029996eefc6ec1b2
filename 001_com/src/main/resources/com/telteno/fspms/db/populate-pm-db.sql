-- Initial data of a new H2 database, run after init-pm-db.sql. The integration tests also run this
-- script on its own (as one statement, the step lines being plain comments there) after emptying
-- every table except the dictionaries, keys, reg_data and system_config, so it only inserts rows
-- into tables that such a reset empties.

-- The root domain (id 1, no name: its name is a resource string) and the built-in fspms user,
-- which owns the active policies and whose domain is the root of the tree.
INSERT INTO domain_tree (id, parent_id, node_path, node_type, name, revision) VALUES (1, NULL, '1/', 'DOM', NULL, 0);
INSERT INTO users (id, domain_id, username, enabled) VALUES (0, 1, 'fspms', TRUE);

-- Registration data (reg_data is created by the first step) and the version of the server that
-- created the database.
-- @step initializeData
-- @step populateData
-- @step addLastRegistrationTime
-- @step setPmsVersion

-- The management key pair of the root domain.
-- @step generateRootManagementKeys
