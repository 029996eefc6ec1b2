#!/usr/bin/env bash
# Starts MariaDB on 127.0.0.1:3306 unless it is running, and creates the database and users the
# MySQL tests use (MySqlDbInitializationTest): the server runs as fspms_test, creates and upgrades the
# schema as fspms_test_init; the test empties the database and sets server variables as
# fspms_test_admin. Idempotent; run as root (CI: Debian package mariadb-server).
set -euo pipefail
alive() { mariadb-admin --protocol=socket ping >/dev/null 2>&1; }
if ! alive; then
    install -d -o mysql -g mysql /run/mysqld
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    setsid mariadbd-safe --user=mysql --bind-address=127.0.0.1 --port=3306 --max-allowed-packet=100M \
        </dev/null >/dev/null 2>&1 &
    for _ in $(seq 120); do alive && break; sleep 0.5; done
    alive || { echo "MariaDB did not start" >&2; exit 1; }
fi
# The server refuses to start below 20 MB (MySqlDbConfig); a server started elsewhere may have less.
mariadb --protocol=socket <<'SQL'
SET GLOBAL max_allowed_packet = 104857600;
CREATE DATABASE IF NOT EXISTS fspms_test;
CREATE USER IF NOT EXISTS 'fspms_test'@'127.0.0.1' IDENTIFIED BY 'fspms_test';
CREATE USER IF NOT EXISTS 'fspms_test_init'@'127.0.0.1' IDENTIFIED BY 'fspms_test_init';
CREATE USER IF NOT EXISTS 'fspms_test_admin'@'127.0.0.1' IDENTIFIED BY 'fspms_test_admin';
GRANT SELECT, INSERT, UPDATE, DELETE, EXECUTE, CREATE TEMPORARY TABLES ON fspms_test.* TO 'fspms_test'@'127.0.0.1';
GRANT ALL PRIVILEGES ON fspms_test.* TO 'fspms_test_init'@'127.0.0.1';
GRANT ALL PRIVILEGES ON *.* TO 'fspms_test_admin'@'127.0.0.1';
SQL
