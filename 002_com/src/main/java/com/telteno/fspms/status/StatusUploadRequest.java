/*
 * Pairs the identities from an upload request with the values gathered while parsing its status
 * file. getStatusInfo hands the collector's OID-to-value map to the upload handler, which reads
 * host status from it.
 */
package com.telteno.fspms.status;

import com.telteno.common.lang.AssertUtils;
import com.telteno.fspm.policy.file.PolicyValuesCollector;
import com.telteno.fspms.hostmodule.HostPackageRequest;

import java.util.List;
import java.util.Map;

public final class StatusUploadRequest extends HostPackageRequest {
    private final PolicyValuesCollector policyValuesCollector;

    public StatusUploadRequest(
        List<String> requestIdentities,
        PolicyValuesCollector policyValuesCollector
    ) {
        super(requestIdentities);
        AssertUtils.checkParamIsNotNull(policyValuesCollector);
        this.policyValuesCollector = policyValuesCollector;
    }

    public Map<String, String> getStatusInfo() {
        // The map comes from the collector as it is; any later changes to the collector show
        // through it.
        return policyValuesCollector.getOidToValueMap();
    }
}
