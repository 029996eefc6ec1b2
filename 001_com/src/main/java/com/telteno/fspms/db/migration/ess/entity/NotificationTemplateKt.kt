/*
 * Fixes the JVM class name that holds this top-level constant.
 */
@file:JvmName("NotificationTemplateKt")

package com.telteno.fspms.db.migration.ess.entity

const val NO_MESSAGE_ID = "no_message"
