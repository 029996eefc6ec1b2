/*
 * Serves a host's policy file, looked up either by a domain ID given as a file name or by the
 * host's identities, and generates the file on demand inside a database transaction. Both download
 * paths end in downloadPackageInTransaction. That method looks up the host row and records the
 * connection time. It then compares the request's policy counter with the stored one and either
 * reports no change, or writes a fresh file to the stream and stores the new counter. getFileName
 * returns the domain ID as text, which downloadPackage later parses back into an ID.
 */
package com.telteno.fspms.policy;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.api.users.Users;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.HostConnectionInfoRepository;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.hostmodule.AbstractHostPackageRequestHandler;
import com.telteno.fspms.hostmodule.BadRequestException;
import com.telteno.fspms.hostmodule.HostPackageDownloadHandler;
import com.telteno.fspms.hostmodule.HostPackageRequest;
import com.telteno.fspms.hostmodule.NotFoundException;
import com.telteno.fspms.hostmodule.NotModifiedException;
import com.telteno.fspms.hostmodule.RetryLaterException;
import com.telteno.fspms.service.policy.PolicyServiceImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class PolicyFileDownloadHandler extends AbstractHostPackageRequestHandler implements HostPackageDownloadHandler
{
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Supplies the timestamp recorded as the host's last connection time on every download that
     * finds the host row.
     */
    private final TimeSource timeSource;
    private final PolicyServiceImpl policyService;
    private final HostConnectionInfoRepository hostConnectionInfoRepository;

    @Inject
    public PolicyFileDownloadHandler(
            DbOperations dbOperations,
            PolicyServiceImpl policyService,
            HostConnectionInfoRepository hostConnectionInfoRepository,
            TimeSource timeSource)
    {
        super(dbOperations);
        AssertUtils.checkParamIsNotNull(policyService);
        AssertUtils.checkParamIsNotNull(hostConnectionInfoRepository);
        AssertUtils.checkParamIsNotNull(timeSource);
        this.policyService = policyService;
        this.hostConnectionInfoRepository = hostConnectionInfoRepository;
        this.timeSource = timeSource;
    }
    
    @Override
    public String getFileName(final List<String> identities) throws NotFoundException, BadRequestException
    {
        AssertUtils.checkParamIsNotNull(identities);
        AssertUtils.checkContainsNoNulls(identities);
        try
        {
            // Resolves the identities to an existing domain inside a transaction, and uses the
            // domain ID's decimal text as the file name; for example, domain 42 yields "42".
            return dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback<String>(logger,
                "getting policy file name",
                new TransactionCallback<String>()
                {
                    @Override
                    public String doInTransaction(TransactionStatus status)
                    {
                        // doInTransaction cannot declare checked exceptions, so each one is
                        // carried out inside a CheckedExceptionWrapper and restored by the outer
                        // catch.
                        try
                        {
                            return findExistingDomainIdByIdentities(new HostPackageRequest(identities, true)).toString();
                        }
                        catch (NotFoundException e)
                        {
                            throw new CheckedExceptionWrapper(e);
                        }
                        catch (BadRequestException e)
                        {
                            throw new CheckedExceptionWrapper(e);
                        }
                    }
                }));
        }
        catch (CheckedExceptionWrapper e)
        {
            // Rethrows the wrapped cause when its type matches; any other wrapped exception
            // propagates as the wrapper itself.
            e.rethrowIfIs(NotFoundException.class);
            e.rethrowIfIs(BadRequestException.class);
            throw e;
        }
    }
    
    @Override
    public void downloadPackage(final String fileName, final String counter, final boolean prettyFormat, final OutputStream out)
            throws NotModifiedException, NotFoundException, BadRequestException, RetryLaterException, IOException
    {
        AssertUtils.checkParamIsNotNull(fileName);
        AssertUtils.checkParamIsNotNull(out);
        // The counter format is checked before the file name is parsed or the database is touched.
        requireBlankOrPositiveCounter(counter);
        checkNotCommdirPoliciesPath(fileName);

        Long domainId = getDomainId(fileName);
        try
        {
            Boolean policyFileGenerated = dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback<Boolean>(logger,
                    "downloading base policy file",
                    new TransactionCallback<Boolean>()
                    {
                        @Override
                        public Boolean doInTransaction(TransactionStatus status)
                        {
                            try
                            {
                                return downloadPackageInTransaction(domainId, counter, prettyFormat, out);
                            }
                            catch (NotFoundException e)
                            {
                                throw new CheckedExceptionWrapper(e);
                            }
                            catch (RetryLaterException e)
                            {
                                throw new CheckedExceptionWrapper(e);
                            }
                            catch (BadRequestException e)
                            {
                                throw new CheckedExceptionWrapper(e);
                            }
                            catch (IOException e)
                            {
                                throw new CheckedExceptionWrapper(e);
                            }
                        }
                    }));
            // A false result means the request and stored counters matched, which the host module
            // reports as not modified.
            if (!policyFileGenerated)
            {
                throw new NotModifiedException();
            }
        }
        catch (CheckedExceptionWrapper e)
        {
            e.rethrowIfIs(NotFoundException.class);
            e.rethrowIfIs(RetryLaterException.class);
            e.rethrowIfIs(BadRequestException.class);
            e.rethrowIfIs(IOException.class);
            throw e;
        }
    }

    /**
     * The built counter check throws the host interface's unchecked BadRequestException; callers
     * here expect the host module's one.
     */
    private static void requireBlankOrPositiveCounter(String counter) throws BadRequestException
    {
        try
        {
            PolicyCounterUtils.requireBlankOrPositiveCounter(counter);
        }
        catch (com.telteno.fspms.hostinterface.exceptions.BadRequestException e)
        {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    /**
     * File names under /policies/current/ or \policies\current\ are answered as not found before
     * any attempt to read them as a domain ID.
     */
    private void checkNotCommdirPoliciesPath(String fileName) throws NotFoundException
    {
        if (fileName.startsWith("\\policies\\current\\") || fileName.startsWith("/policies/current/"))
        {
            throw new NotFoundException();
        }
    }

    @Override
    public void getPackage(final List<String> identities, final String counter, final boolean prettyFormat, final OutputStream out)
         throws NotModifiedException, NotFoundException, RetryLaterException, BadRequestException, IOException
    {
        AssertUtils.checkParamIsNotNull(identities);
        AssertUtils.checkContainsNoNulls(identities);
        AssertUtils.checkParamIsNotNull(out);
        requireBlankOrPositiveCounter(counter);
        try
        {
            Boolean policyFileGenerated = dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback<Boolean>(logger,
                    "getting policy package",
                    new TransactionCallback<Boolean>()
                    {
                        @Override
                        public Boolean doInTransaction(TransactionStatus status)
                        {
                            try
                            {
                                // Unlike downloadPackage, the identity lookup runs inside the same
                                // transaction as the file generation.
                                Long domainId = findExistingDomainIdByIdentities(new HostPackageRequest(identities, true));
                                return downloadPackageInTransaction(domainId, counter, prettyFormat, out);
                            }
                            catch (NotFoundException e)
                            {
                                throw new CheckedExceptionWrapper(e);
                            }
                            catch (RetryLaterException e)
                            {
                                throw new CheckedExceptionWrapper(e);
                            }
                            catch (BadRequestException e)
                            {
                                throw new CheckedExceptionWrapper(e);
                            }
                            catch (IOException e)
                            {
                                throw new CheckedExceptionWrapper(e);
                            }
                        }
                    }));
            if (!policyFileGenerated)
            {
                throw new NotModifiedException();
            }
        }
        catch (CheckedExceptionWrapper e)
        {
            e.rethrowIfIs(NotFoundException.class);
            e.rethrowIfIs(RetryLaterException.class);
            e.rethrowIfIs(BadRequestException.class);
            e.rethrowIfIs(IOException.class);
            throw e;
        }
    }
    
    private Long getDomainId(String fileName) throws BadRequestException
    {
        try
        {
            // Any name that LongUtils cannot parse as a long is turned into a BadRequestException
            // that names the file.
            return LongUtils.asLong(LongUtils.parseLong(fileName));
        }
        catch (FNumberFormatException e)
        {
            throw new BadRequestException("Invalid domain ID: " + fileName, e);
        }
    }
    
    /**
     * Returns false without generating anything when both counters are present and equal. Returns
     * true after a file has been written to out and its counter stored.
     */
    private boolean downloadPackageInTransaction(Long domainId, String requestCounter, boolean prettyFormat, OutputStream out)
            throws NotFoundException, RetryLaterException, BadRequestException, IOException
    {
        // Saves the caller's authentication so that the finally block can put it back after the
        // work below runs as the internal user.
        Authentication oldAuthentication = SecurityContextHolder.getContext().getAuthentication();
        try
        {
            // The policy service calls below run as the internal "fspms" user with the internal
            // role and an empty password.
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("fspms", "", Users.INTERNAL_USER_ROLE));
            Map<String, Object> hostInfo = queryHostInfo(domainId);
            // This runs right after the host is found and before the counters are compared, so
            // even a not-modified response records the connection.
            hostConnectionInfoRepository.updateLastConnectionTimes(new LastConnectionTimeUpdate(domainId, timeSource.getTime()));
            String hostIdentity = (String) hostInfo.get("host_identity");
            String dbCounter = (String) hostInfo.get("policy_counter");
            // Equal counters mean the host already holds the current file. A null on either side
            // never counts as equal, so generation goes ahead.
            if (PolicyCounterUtils.countersPresentAndEqual(requestCounter, dbCounter))
            {
                return false;
            }

            String newCounter;
            try
            {
                // For example, request "5" with stored "3" gives "6"; request null with stored "7"
                // keeps "7"; with both null the result is "2".
                newCounter = PolicyCounterUtils.getNextCounter(requestCounter, dbCounter);
            }
            catch (com.telteno.fspms.hostinterface.exceptions.BadRequestException e)
            {
                throw new BadRequestException(e.getMessage(), e);
            }
            // The file is written to out before the counter is stored, so if generation throws,
            // updatePolicyCounter is never reached.
            policyService.generatePolicyFile(domainId, hostIdentity, newCounter, prettyFormat, out);
            updatePolicyCounter(domainId, newCounter);
            return true;
        }
        catch (PolicyValidationException e)
        {
            // Validation failures are reported as retry-later rather than as a bad request.
            throw new RetryLaterException("Cannot generate policy file: " + e.getMessage(), e);
        }
        finally
        {
            // Restores the caller's authentication on every exit path, including exceptions.
            SecurityContextHolder.getContext().setAuthentication(oldAuthentication);
        }
    }

    private Map<String, Object> queryHostInfo(Long domainId) throws NotFoundException
    {
        try
        {
            // A row counts only when both host_identity and parent_path are set. When no row
            // matches, NotFoundException is thrown.
            return dbOperations.queryForMap(
                    "SELECT host_identity, policy_counter FROM domain_tree " +
                    "WHERE id=? AND host_identity IS NOT NULL AND parent_path IS NOT NULL", domainId);
        }
        catch (EmptyResultDataAccessException e)
        {
            throw new NotFoundException(e);
        }
    }

    private void updatePolicyCounter(Long domainId, String newCounter)
    {
        // Stores the counter as text, the same form in which it is read back as policy_counter.
        dbOperations.update("UPDATE domain_tree SET policy_counter=? WHERE id=?", newCounter, domainId);
    }
}
