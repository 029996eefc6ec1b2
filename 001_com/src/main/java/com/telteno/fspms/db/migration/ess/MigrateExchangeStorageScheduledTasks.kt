package com.telteno.fspms.db.migration.ess

/**
 * Default template value used when none is present.
 */
private const val DEFAULT_TEMPLATE_VALUE = "replacement_text"

private const val DEFAULT_MATCH_LIST_VALUE = "nothing"
