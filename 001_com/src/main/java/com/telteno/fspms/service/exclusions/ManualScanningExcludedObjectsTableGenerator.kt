/*
 * Supplies the MANUAL exclusion scope and a setting OID to ScanningExcludedObjectsTableGenerator
 * and adds no code of its own, so all of its behavior comes from that parent as a Spring
 * component.
 */
package com.telteno.fspms.service.exclusions

import com.telteno.fspms.api.exclusions.ExclusionScope
import com.telteno.fspms.api.policy.PolicyExportCustomization
import com.telteno.fspms.oneclient.service.CosmosSchemaService
import org.springframework.stereotype.Component

@Component
class ManualScanningExcludedObjectsTableGenerator (exportCustomization: PolicyExportCustomization,
                                                   schemaService: CosmosSchemaService)
    : ScanningExcludedObjectsTableGenerator("1.3.6.1.4.1.2213.12.1.112.2.100.100.50",
        ExclusionScope.MANUAL, exportCustomization, schemaService)
