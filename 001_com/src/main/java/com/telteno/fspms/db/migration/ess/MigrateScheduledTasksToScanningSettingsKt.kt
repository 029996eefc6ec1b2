/*
 * Holds the OID that scheduled-task rows are moved to before migration.
 */
package com.telteno.fspms.db.migration.ess

const val STORAGE_SCHEDULED_SCANNING_OLD = "windows.microsoft.exchange.storage_protection.scheduled_scanning.scheduled_tasks.old"
