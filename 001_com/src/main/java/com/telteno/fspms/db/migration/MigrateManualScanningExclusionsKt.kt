/*
 * These are column indexes into each exclusion row's values: the path is first and the comment
 * second.
 */
package com.telteno.fspms.db.migration

internal const val EXCLUDED_OBJECT_PATH = 0

internal const val EXCLUDED_OBJECT_COMMENT = 1
