/*
 * Handles an uploaded autoreg status file by parsing it into key/value status info, adding every
 * pair to the policy file builder, and building host identities for matching from the UID, WINS,
 * DNS and IP properties. The superclass drives the upload and calls these overrides. Status
 * cleanup is limited to the OIDs in AutoregEntry.AUTOREG_OIDS, the upload is reported as not a
 * full status, and the response names the domain ID with an ".hrg" suffix.
 */
package com.telteno.fspms.autoreg;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspm.policy.file.PolicyFileBuilder;
import com.telteno.fspms.api.domain.CoreDomainProperty;
import com.telteno.fspms.api.domain.DomainProperty;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.rule.ImportRules;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.hostmodule.BadRequestException;
import com.telteno.fspms.hostmodule.HostPackageRequest;
import com.telteno.fspms.status.StatusCleanupFilter;
import com.telteno.fspms.status.StatusUpdaterFactory;
import com.telteno.fspms.status.StatusUploadHandler;
import com.telteno.fspms.status.StatusUploadRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public abstract class AutoregUploadHandler extends StatusUploadHandler {

    @Inject
    public AutoregUploadHandler(DbOperations db, TimeSource timeSource,
                                ImportRules importRules, DomainTree domainTree,
                                StatusUpdaterFactory statusUpdaterFactory) {
        super(db, timeSource, importRules, domainTree, statusUpdaterFactory, true);
    }

    @Override
    protected void parse(InputStream in, PolicyFileBuilder policyFileBuilder) throws BadRequestException, IOException {
        try {
            // A FileFormatException from the parser is rethrown at the catch as a
            // BadRequestException tagged "autoreg", so a malformed upload is reported as a bad
            // request.
            Map<String, String> statusInfo = new AutoregFileParser().parse(in);
            for (Map.Entry<String, String> statusInfoEntry : statusInfo.entrySet()) {
                policyFileBuilder.addValue(statusInfoEntry.getKey(), statusInfoEntry.getValue());
            }
        } catch (FileFormatException e) {
            throw new BadRequestException(e, "autoreg");
        }
    }

    @Override
    protected String getDefaultIdentity(HostPackageRequest request) throws BadRequestException {
        // The default identity is the first entry of the priority list. For example, with no UID
        // but a WINS name present, the lower-cased WINS name is returned.
        List<String> identitiesInPriorityOrder = getHostIdentitiesForMatchingInPriorityOrder(request);
        // An empty list means none of the four properties had a value.
        if (identitiesInPriorityOrder.size() == 0)
            throw new BadRequestException("Host identity is missing");
        return identitiesInPriorityOrder.get(0);
    }

    /**
     * Returns the lower-cased host identities in the priority order UID, WINS, DNS, IP.
     */
    @Override
    protected List<String> getHostIdentitiesForMatchingInPriorityOrder(HostPackageRequest request)
            throws BadRequestException {
        // The cast requires a StatusUploadRequest; any other request type fails with
        // ClassCastException.
        Map<String, String> statusInfo = ((StatusUploadRequest) request).getStatusInfo();
        // The Host exists only so the domain properties can read their values from the uploaded
        // status info.
        Host host = new Host();
        host.setStatusInfo(statusInfo);

        List<String> prioritizedHostIdentities = new ArrayList<String>();
        for (DomainProperty domainProperty : Arrays.<DomainProperty>asList(
                CoreDomainProperty.UID,
                CoreDomainProperty.WINS,
                CoreDomainProperty.DNS,
                CoreDomainProperty.IP
        )) {
            // A property can yield several values, and all of them are kept. The result is ordered
            // by property first and then by value order, so UID values always come before WINS
            // values.
            List<String> values = domainProperty.getValueAsStringList(host);
            for (String value : values) {
                // Lower-casing makes identities compare regardless of the case used in the upload.
                prioritizedHostIdentities.add(StringUtils.toLowerCase(value));
            }
        }
        return prioritizedHostIdentities;
    }

    @Override
    protected StatusCleanupFilter getStatusCleanupFilter() {
        return new StatusCleanupFilter() {
            @Override public boolean needsCleanup(String oid) {
                // Only OIDs listed in AUTOREG_OIDS are reported as needing cleanup.
                return AutoregEntry.AUTOREG_OIDS.contains(oid);
            }
        };
    }

    @Override
    protected boolean isFullStatus() {
        return false;
    }

    @Override
    protected String getResponse(Long domainId) {
        // The result is plain string concatenation, so domain ID 42 gives "42.hrg" and a null ID
        // gives "null.hrg".
        return domainId + ".hrg";
    }
}
