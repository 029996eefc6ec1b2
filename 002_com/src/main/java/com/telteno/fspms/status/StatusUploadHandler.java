/*
 * Takes an uploaded status package for a host and records it within the caller's transaction. The
 * file is parsed into an OID-to-value map. An unknown host is then created under the parent that
 * the import rules pick. A known host instead gets the values applied, its last connection time
 * set, and possibly a move. These tree and rule steps run under a temporary internal-role
 * authentication, and the caller's authentication is restored in a finally block. Afterwards the
 * policy counter and the host identity may be updated from two specific OIDs. Subclasses supply
 * the revision and policy-counter updater, and may override parsing, the cleanup filter, the
 * full-status flag and the response.
 */
package com.telteno.fspms.status;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspm.policy.file.OldPolicyFileParser;
import com.telteno.fspm.policy.file.PolicyFileBuilder;
import com.telteno.fspm.policy.file.PolicyFileParser;
import com.telteno.fspm.policy.file.PolicyFileParsingException;
import com.telteno.fspm.policy.file.PolicyValuesCollector;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.DuplicateHostIdentityException;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.rule.ImportRules;
import com.telteno.fspms.api.users.Users;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.hostmodule.AbstractHostPackageUploadHandler;
import com.telteno.fspms.hostmodule.BadRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;

public abstract class StatusUploadHandler extends AbstractHostPackageUploadHandler {
    private final TimeSource timeSource;
    private final DomainTree domainTree;
    private final ImportRules importRules;
    private final StatusUpdaterFactory statusUpdaterFactory;
    /**
     * When true, parse tells the parser to skip one OID, so its values never reach the status map.
     */
    private final boolean removeLinuxWatchedFiles;

    @Inject
    public StatusUploadHandler(
        DbOperations dbOperations,
        TimeSource timeSource,
        ImportRules importRules,
        DomainTree domainTree,
        StatusUpdaterFactory statusUpdaterFactory,
        boolean removeLinuxWatchedFiles
    ) {
        super(dbOperations, "status info");
        AssertUtils.checkParamIsNotNull(timeSource);
        AssertUtils.checkParamIsNotNull(domainTree);
        AssertUtils.checkParamIsNotNull(importRules);
        AssertUtils.checkParamIsNotNull(statusUpdaterFactory);
        this.timeSource = timeSource;
        this.domainTree = domainTree;
        this.importRules = importRules;
        this.statusUpdaterFactory = statusUpdaterFactory;
        this.removeLinuxWatchedFiles = removeLinuxWatchedFiles;
    }

    @Override
    protected String uploadPackageInTransaction(List<String> requestIdentities, InputStream in, TransactionStatus status)
            throws BadRequestException, IOException {
        // Parsing comes first, so a malformed file fails with BadRequestException before any host
        // is looked up or changed.
        final StatusUploadRequest uploadRequest = createUploadRequest(requestIdentities, in);
        // The map is null when no host matches the request identities. Otherwise its first key is
        // used as the host id, and the value under that key is read later as the host's parent id.
        final Map<Long, Long> domainAndParentIds = findDomainAndParentIdsByIdentities(uploadRequest);
        Long domainId = domainAndParentIds != null ? domainAndParentIds.keySet().iterator().next() : null;
        Map<String, String> statusInfo = uploadRequest.getStatusInfo();

        // Kept so that the finally block can put the caller's authentication back, whether the
        // host changes succeed or throw.
        final Authentication oldAuthentication = SecurityContextHolder.getContext().getAuthentication();
        try {
            // The domain tree and import rule calls below run under this internal principal, not
            // under whoever made the upload request.
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("fspms", "", Users.INTERNAL_USER_ROLE));

            // A single timestamp is taken and used as the last connection time for both new and
            // existing hosts.
            Long lastConnectionTime = LongUtils.asLong(timeSource.getTime());
            if (domainId == null) {
                // All status values are set on the new host before findParentId runs, because the
                // rules receive the whole host.
                Host newHost = new Host(getDefaultIdentity(uploadRequest));
                newHost.setFullStatus(isFullStatus());
                newHost.setLastConnectionTime(lastConnectionTime);
                newHost.setStatusInfo(statusInfo);
                try {
                    Long parentId = importRules.findParentId(newHost);
                    Map<Long, long[]> parentIdToChildIds = domainTree.add(
                        FCollections.asMap(FCollections.entry(parentId, Arrays.asList(newHost)))
                    );
                    // domainTree.add returns the created ids per parent. Only one host was added
                    // under parentId, so element 0 of its array is the new host's id.
                    domainId = LongUtils.asLong(parentIdToChildIds.get(parentId)[0]);
                } catch (DuplicateHostIdentityException e) {
                    // A duplicate identity is rethrown unchecked and leaves the method without
                    // going through the later steps.
                    throw new RuntimeException(e);
                }
            } else {
                // Full status can only be switched on here, never off; see updateFullStatus.
                updateFullStatus(domainId, isFullStatus());
                StatusUpdater statusUpdater = statusUpdaterFactory.getInstance(domainId);
                for (Map.Entry<String, String> entry: statusInfo.entrySet()) {
                    // Values are only collected here; nothing is written until applyChanges runs.
                    statusUpdater.addValue(entry.getKey(), entry.getValue());
                }
                HostRevisionAndPolicyCounterUpdater updater = createHostRevisionAndPolicyCounterUpdater();
                // The cleanup filter decides which OIDs applyChanges treats as needing cleanup.
                // The updater is handed in so that it can record what changed, and it is then
                // applied once for this host.
                statusUpdater.applyChanges(getStatusCleanupFilter(), updater);
                updater.updateIfNeeded(domainId);

                Long parentId = domainAndParentIds.get(domainId);
                final Long newParentId;
                // Only a host without a parent is matched against the rules, using its stored
                // values for the rule OIDs. A host that already has a parent keeps it.
                if (parentId == null) {
                    Host host = new Host();
                    host.setStatusInfo(domainTree.getStatusInfo(domainId.longValue(), ImportRules.OIDS_FOR_RULES_MATCHING));
                    newParentId = importRules.findParentId(host);
                } else {
                    newParentId = null;
                }
                domainTree.setLastConnectionTime(domainId, lastConnectionTime);
                if (newParentId != null) {
                    // The host is moved only when the rules returned a parent; a null result
                    // leaves it where it is.
                    domainTree.move(FCollections.asMap(FCollections.entry(newParentId, new long[] {domainId})));
                }
            }
        } finally {
            SecurityContextHolder.getContext().setAuthentication(oldAuthentication);
        }

        // This runs after the finally block, so the counter and identity updates happen under the
        // caller's authentication, not the internal one.
        String policyCounter = statusInfo.get("1.3.6.1.4.1.2213.11.2.14.5");
        if (policyCounter != null) {
            initPolicyCounterIfNeeded(domainId, policyCounter);
        }

        // The UID is lowercased before it is stored. When it is absent or empty, the existing host
        // identity is kept.
        String uid = StringUtils.toLowerCase(statusInfo.get("1.3.6.1.4.1.2213.11.2.90.9"));
        if (!StringUtils.isNullOrEmpty(uid)) {
            setUidAsHostIdentity(domainId, uid);
        }
        return getResponse(domainId);
    }

    /**
     * Called once per upload of an existing host, so each upload gets a fresh updater.
     */
    protected abstract HostRevisionAndPolicyCounterUpdater createHostRevisionAndPolicyCounterUpdater();

    private StatusUploadRequest createUploadRequest(List<String> requestIdentities, InputStream in)
            throws BadRequestException, IOException {
        PolicyValuesCollector policyValuesCollector = new PolicyValuesCollector();
        // The collector acts as the parser's builder and gathers each OID with its value into the
        // map that getStatusInfo returns.
        parse(in, policyValuesCollector);
        StatusUploadRequest uploadRequest = new StatusUploadRequest(requestIdentities, policyValuesCollector);
        return uploadRequest;
    }

    protected void parse(InputStream in, PolicyFileBuilder policyFileBuilder)
        throws BadRequestException, IOException {
        try {
            // The skipped set is either that one OID or empty, depending on the constructor flag.
            Set<String> skippedOids = removeLinuxWatchedFiles ?
                FCollections.asSet("1.3.6.1.4.1.2213.45.2.70.20")
                : Collections.<String>emptySet();
            PolicyFileParser parser = new OldPolicyFileParser(skippedOids, true);
            parser.parse(in, policyFileBuilder);
        } catch (PolicyFileParsingException e) {
            // Parsing errors become a bad request, so a malformed upload is reported to the client
            // instead of surfacing as an internal error.
            throw new BadRequestException(e, "incremental policy");
        }
    }

    protected StatusCleanupFilter getStatusCleanupFilter() {
        return new StatusCleanupFilter() {
            @Override
            public boolean needsCleanup(String oid) {
                // Every OID except this one is reported as needing cleanup.
                return !oid.equals("1.3.6.1.4.1.2213.11.2.90.80");
            }
        };
    }

    private void setUidAsHostIdentity(Long domainId, String uid) throws BadRequestException {
        try {
            // Overwrites the host's identity with the UID from the status info.
            dbOperations.update("UPDATE domain_tree SET host_identity=? WHERE id=?", uid, domainId);
        } catch (DuplicateKeyException e) {
            // The database rejects a duplicate host identity, and that is reported as a bad
            // request naming the UID.
            throw new BadRequestException("Status info contains UID " + uid + " which is used by some other host");
        }
    }

    /**
     * The default treats every upload as full status; subclasses may return false.
     */
    protected boolean isFullStatus() {
        return true;
    }

    private void updateFullStatus(Long domainId, boolean fullStatus) {
        // The OR keeps full_status true once any full upload has set it. For example, a stored
        // TRUE with a false argument stays TRUE.
        dbOperations.update(
            "UPDATE domain_tree SET full_status=full_status OR ? WHERE id=?",
            fullStatus, domainId
        );
    }

    /**
     * Updates the policy counter only if the new value is greater than the existing one
     * or the existing one is null.
     */
    private void initPolicyCounterIfNeeded(long domainId, String policyCounter) {
        // The counter string is bound twice: once as the input to increase_policy_counter and once
        // for the comparison. When the condition fails, or no row has this id, no row is updated.
        dbOperations.update(
            "UPDATE domain_tree SET policy_counter = increase_policy_counter (?) " +
            "WHERE id=? AND (policy_counter IS NULL OR policy_counter_greater (?, policy_counter))",
            policyCounter, LongUtils.asLong(domainId), policyCounter
        );
    }

    /**
     * The default ignores domainId and always returns the same file name.
     */
    protected String getResponse(Long domainId) {
        return "orig.ipf";
    }
}
