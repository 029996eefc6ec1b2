/*
 * Applies the maximum disk space value from a cosmos settings schema to the software update cache,
 * and makes the change as the system user.
 */
package com.telteno.fspms.proxy.management;

import com.fasterxml.jackson.databind.JsonNode;
import com.telteno.fspms.api.su.SoftwareUpdateCacheService;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.hostinterface.extensions.CosmosExtensionsKt;

import org.springframework.stereotype.Component;

@Component
class SwupCacheSettings implements CosmosSettingsConsumer {

    private final SoftwareUpdateCacheService service;

    SwupCacheSettings(SoftwareUpdateCacheService service) {
        this.service = service;
    }

    @Override
    public void accept(JsonNode cosmosSchema) {
        final int value = CosmosExtensionsKt.cosmosValue(cosmosSchema,
                "pmp.general_settings.software_updater.maximum_disk_space").intValue();
        // The value is read as megabytes and widened to long before it is multiplied, so 500
        // becomes 524,288,000 bytes with no int overflow.
        AuthUtils.runAsSystemUser(() -> service.setMaxCacheSize(value * 1024L * 1024L));
    }
}
