package com.telteno.fspms.proxy.management

import com.fasterxml.jackson.databind.JsonNode
import java.util.function.Consumer

/**
 * Receives new Cosmos settings.
 */
interface CosmosSettingsConsumer : Consumer<JsonNode>
