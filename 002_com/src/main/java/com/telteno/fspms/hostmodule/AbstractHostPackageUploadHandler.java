/*
 * Runs a host package upload inside one database transaction and hands back the resulting string.
 * uploadPackage checks its arguments, wraps the subclass hook uploadPackageInTransaction in a
 * LoggingTransactionCallback labelled with the action text, and executes it through the
 * transaction operations of the shared DbOperations. Checked exceptions from the hook leave the
 * callback inside CheckedExceptionWrapper and are unwrapped again afterwards. Callers therefore
 * see the same exception types the hook declares.
 */
package com.telteno.fspms.hostmodule;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.db.DbOperations;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public abstract class AbstractHostPackageUploadHandler extends AbstractHostPackageRequestHandler
    implements HostPackageUploadHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Label passed to LoggingTransactionCallback, built once as 'receiving ' plus the package
     * description.
     */
    private final String action;

    protected AbstractHostPackageUploadHandler(DbOperations dbOperations, String packageDescription) {
        super(dbOperations);
        AssertUtils.checkParamIsNotNull(packageDescription);
        this.action = "receiving " + packageDescription;
    }

    @Override
    public final String uploadPackage(final List<String> requestIdentities, final InputStream in)
            throws NotFoundException, BadRequestException, IOException {
        AssertUtils.checkParamIsNotNull(requestIdentities);
        AssertUtils.checkContainsNoNulls(requestIdentities);
        AssertUtils.checkParamIsNotNull(in);

        try {
            return (String) dbOperations.getTransactionOperations().execute(
                (TransactionCallback) new LoggingTransactionCallback(
                    logger, action, new TransactionCallback<String>() {
                        @Override
                        public String doInTransaction(TransactionStatus status) {
                            try {
                                return uploadPackageInTransaction(requestIdentities, in, status);
                            }
                            catch (NotFoundException e) {
                                throw new CheckedExceptionWrapper(e);
                            }
                            catch (BadRequestException e) {
                                throw new CheckedExceptionWrapper(e);
                            }
                            catch (IOException e) {
                                throw new CheckedExceptionWrapper(e);
                            }
                        }
                    }));
        }
        catch (CheckedExceptionWrapper e) {
            // The wrapped cause is checked against each declared type in turn; a wrapper holding
            // anything else is rethrown unchanged.
            e.rethrowIfIs(NotFoundException.class);
            e.rethrowIfIs(BadRequestException.class);
            e.rethrowIfIs(IOException.class);
            throw e;
        }
    }

    /**
     * Receives the same identities and stream plus the active TransactionStatus; the returned
     * string becomes the result of uploadPackage.
     */
    protected abstract String uploadPackageInTransaction(List<String> requestIdentities, InputStream in,
            TransactionStatus status)
            throws NotFoundException, BadRequestException, IOException;
}
