/*
 * Binds the shared scanning-exclusion table generator to one fixed table OID and the REALTIME
 * scope, so its table keeps only realtime or all-scope exclusions.
 */
package com.telteno.fspms.service.exclusions

import com.telteno.fspms.api.exclusions.ExclusionScope
import com.telteno.fspms.api.policy.PolicyExportCustomization
import com.telteno.fspms.oneclient.service.CosmosSchemaService
import org.springframework.stereotype.Component

@Component
class RealtimeScanningExcludedObjectsTableGenerator(
    exportCustomization: PolicyExportCustomization,
    schemaService: CosmosSchemaService
) : ScanningExcludedObjectsTableGenerator(
    "1.3.6.1.4.1.2213.12.1.111.2.100.100.50",
    ExclusionScope.REALTIME,
    exportCustomization,
    schemaService
)
