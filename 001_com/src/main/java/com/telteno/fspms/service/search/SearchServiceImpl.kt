package com.telteno.fspms.service.search

private const val SUBQUERY_NAME_PREFIX = "subquery_"

/**
 * Number of records handled per batch.
 */
const val BATCH_SIZE = 1000

/**
 * Separator used when values are joined.
 */
const val DEFAULT_DELIMITER = ';'
