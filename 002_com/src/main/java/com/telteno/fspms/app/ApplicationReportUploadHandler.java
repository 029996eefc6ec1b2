/*
 * Handles a host's upload of an application report. uploadPackageInTransaction resolves the host's
 * domain from the request identities, parses the report stream, records the connection time, and
 * replaces the domain's stored applications. This work runs under a temporary internal-user
 * authentication that is restored afterwards, and a malformed report is turned into a
 * BadRequestException.
 */
package com.telteno.fspms.app;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.app.Application;
import com.telteno.fspms.api.users.Users;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.HostConnectionInfoRepository;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.hostinterface.UnknownApplicationsParser;
import com.telteno.fspms.hostmodule.AbstractHostPackageUploadHandler;
import com.telteno.fspms.hostmodule.BadRequestException;
import com.telteno.fspms.hostmodule.HostPackageRequest;
import com.telteno.fspms.hostmodule.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;

public class ApplicationReportUploadHandler extends AbstractHostPackageUploadHandler {
    private final TimeSource timeSource;
    private final HostConnectionInfoRepository hostConnectionInfoRepository;

    @Inject
    public ApplicationReportUploadHandler(DbOperations dbOperations, TimeSource timeSource,
            HostConnectionInfoRepository hostConnectionInfoRepository) {
        super(dbOperations, "an application report");
        AssertUtils.checkParamIsNotNull(timeSource);
        AssertUtils.checkParamIsNotNull(hostConnectionInfoRepository);
        this.timeSource = timeSource;
        this.hostConnectionInfoRepository = hostConnectionInfoRepository;
    }

    @Override
    protected String uploadPackageInTransaction(List<String> requestIdentities, InputStream in, TransactionStatus status)
            throws NotFoundException, BadRequestException, IOException {
        // Saved so that the finally block can restore whatever authentication the calling thread
        // had, even if the lookup or parsing throws.
        Authentication oldAuthentication = SecurityContextHolder.getContext().getAuthentication();
        try {
            // Runs the lookups as user "fspms" with the internal role for the duration of this
            // call.
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("fspms", "", Users.INTERNAL_USER_ROLE));
            Long domainId = findExistingDomainIdByIdentities(new HostPackageRequest(requestIdentities, true));
            // Parsed before anything is written, so a malformed report fails before the connection
            // time or the application rows change.
            List<Application> apps = new UnknownApplicationsParser().parse(in);
            hostConnectionInfoRepository.updateLastConnectionTimes(new LastConnectionTimeUpdate(domainId, timeSource.getTime()));
            // Delete then insert: the report replaces the domain's whole application list instead
            // of merging with it.
            cleanApplicationReports(domainId);
            saveApplicationReports(domainId, apps);
        } catch (FileFormatException e) {
            // Parsing errors are reported to the host as a bad request.
            throw new BadRequestException(e, "application report");
        } finally {
            SecurityContextHolder.getContext().setAuthentication(oldAuthentication);
        }
        // Placeholder file name returned to the host
        return "unknown.arp"; 
    }

    private void cleanApplicationReports(Long domainId) {
        dbOperations.update("DELETE FROM applications WHERE domain_id = ?", domainId);
    }

    private void saveApplicationReports(Long domainId, List<Application> apps) {
        // One parameter row per application, in the column order of the INSERT below; an empty
        // list gives an empty batch.
        List<Object[]> args = new ArrayList<Object[]>(apps.size());
        for (Application application : apps) {
            args.add(new Object[] {
                domainId, application.getDigest(),
                application.getExeName(), application.getVersion(), application.getPublisher(), application.getDescription()
            });
        }
        dbOperations.batchUpdate("INSERT INTO applications (domain_id, digest, exe_name, version, publisher, description)"
            + " VALUES (?, ?, ?, ?, ?, ?)", args);
    }
}
