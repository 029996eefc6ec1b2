/*
 * Handles an uploaded alert package. It resolves the sending domain from the request identities,
 * parses the alert file, records the domain's last connection time and stores the alert through
 * the host message service. All of this runs under a temporary internal-user authentication, and
 * the previous authentication is put back in a finally block. The response name is the new alert
 * id followed by ".trp".
 */
package com.telteno.fspms.hostmessage;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.users.Users;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.HostConnectionInfoRepository;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.hostinterface.AlertFileParser;
import com.telteno.fspms.hostmodule.AbstractHostPackageUploadHandler;
import com.telteno.fspms.hostmodule.BadRequestException;
import com.telteno.fspms.hostmodule.HostPackageRequest;
import com.telteno.fspms.hostmodule.NotFoundException;
import com.telteno.fspms.service.hostmessage.HostMessageServiceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;

public class AlertUploadHandler extends AbstractHostPackageUploadHandler {
    private final TimeSource timeSource;
    private final HostConnectionInfoRepository hostConnectionInfoRepository;
    private final HostMessageServiceImpl hostMessageService;

    @Inject
    public AlertUploadHandler(
            DbOperations dbOperations, TimeSource timeSource,
            HostConnectionInfoRepository hostConnectionInfoRepository, HostMessageServiceImpl hostMessageService) {
        // Passes the base handler the database access and the phrase "an alert", which describes
        // this package type.
        super(dbOperations, "an alert");
        AssertUtils.checkParamIsNotNull(timeSource);
        AssertUtils.checkParamIsNotNull(hostConnectionInfoRepository);
        AssertUtils.checkParamIsNotNull(hostMessageService);
        this.timeSource = timeSource;
        this.hostConnectionInfoRepository = hostConnectionInfoRepository;
        this.hostMessageService = hostMessageService;
    }

    protected String uploadPackageInTransaction(
            List<String> requestIdentities, InputStream in, TransactionStatus status)
            throws NotFoundException, BadRequestException, IOException {
        // Keeps the caller's authentication so that the finally block can restore it.
        Authentication oldAuthentication = SecurityContextHolder.getContext().getAuthentication();
        try {
            // Replaces the thread's authentication with a token holding the internal user role for
            // the calls below.
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken(
                            "fspms", "", Users.INTERNAL_USER_ROLE)
            );
            // The domain is resolved before the stream is read, so if the lookup throws, the alert
            // file is never parsed.
            Long domainId = findExistingDomainIdByIdentities(new HostPackageRequest(requestIdentities, true));
            Alert alert =  new AlertFileParser().parse(in);
            // Runs only after the file has parsed, so a malformed file leaves the last connection
            // time unchanged.
            hostConnectionInfoRepository.updateLastConnectionTimes(new LastConnectionTimeUpdate(domainId, timeSource.getTime()));
            long alertId = hostMessageService.insertAlert(domainId.longValue(), alert);

            // For example, alert id 17 gives "17.trp".
            return Long.toString(alertId) + ".trp";
        } catch(FileFormatException e) {
            // A malformed alert file is reported as a bad request.
            throw new BadRequestException(e, "alert");
        } finally {
            // Restores the earlier authentication on every path, including a parse or storage
            // failure, so the internal role does not stay on the thread.
            SecurityContextHolder.getContext().setAuthentication(oldAuthentication);
        }
    }
}
