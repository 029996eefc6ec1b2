/*
 * Stateless singleton with no members; it carries only its type and identity.
 */
package com.telteno.fspms.oneclient.service

object CosmosSchemaLoadedEvent
