package com.telteno.common.db.versioning;

import com.telteno.common.db.init.DbType;

/**
 * Quotes names read from information_schema so they are used exactly as stored.
 */
final class SqlIdentifiers {

    private SqlIdentifiers() {
    }

    static String quote(final DbType dbType, final String name) {
        // The quote character is doubled inside the name so it stays part of it, e.g. a`b becomes
        // `a``b`.
        return dbType == DbType.MYSQL
                ? '`' + name.replace("`", "``") + '`'
                : '"' + name.replace("\"", "\"\"") + '"';
    }
}
