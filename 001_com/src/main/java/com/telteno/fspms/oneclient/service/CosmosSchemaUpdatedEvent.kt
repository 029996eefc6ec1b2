package com.telteno.fspms.oneclient.service

/**
 * This is an event that gets triggered when the schema is updated.
 */
object CosmosSchemaUpdatedEvent
