/*
 * Imports a registration token from a file into the reg_data table. load reads the first line of
 * the file as JSON text and asks the verifier which customer number the token belongs to. It
 * stores the number and the token only when the token is valid for that customer and the stored
 * installation id. The file is deleted only after a successful import, so a rejected token stays
 * on disk. Every failure, including I/O and JSON errors, is logged and swallowed.
 */
package com.telteno.fspms.registration;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.registration.TokenVerifier;
import com.telteno.fspms.db.DbOperations;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Objects;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationLoaderImpl implements RegistrationLoader {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final DbOperations dbOperations;
    private final TokenVerifier tokenVerifier;
    private final FileSystemManager fileSystemManager;
    private final File registrationFile;

    public RegistrationLoaderImpl(DbOperations dbOperations,
                                  TokenVerifier tokenVerifier,
                                  FileSystemManager fileSystemManager,
                                  File registrationFile) {
        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.tokenVerifier = Objects.requireNonNull(tokenVerifier);
        this.fileSystemManager = Objects.requireNonNull(fileSystemManager);
        this.registrationFile = Objects.requireNonNull(registrationFile);
    }

    @Override
    public void load() {
        try {
            FileObject fileObject = fileSystemManager.toFileObject(registrationFile);
            if (fileObject.exists()) {
                // Only the first line is read, decoded as UTF-8; anything after it is ignored.
                String json = new BufferedReader(new InputStreamReader(
                        fileObject.getContent().getInputStream(), "UTF-8")).readLine();
                // The line must be a JSON string value, which is unwrapped into the raw token.
                String token = JsonUtils.fromJson(json, String.class);
                String customerNumber = tokenVerifier.getCustomerNumber(token);
                // A null customer number short-circuits before isValid, so a token the verifier
                // can't attribute to a customer is rejected without a validity check.
                if (customerNumber != null && tokenVerifier.isValid(customerNumber, getInstallationId(), token)) {
                    setCustomerNumber(customerNumber);
                    setToken(token);
                    logger.info("Registration token for customer number {} has been successfully loaded.",
                            customerNumber);
                    // A failed delete is only logged. Because the token is already stored, the
                    // file is still there on the next load and would be imported again.
                    if (fileObject.delete()) {
                        logger.info("Registration token file has been deleted");
                    } else {
                        logger.info("Registration token file cannot be deleted");
                    }
                } else {
                    logger.info("Registration token is invalid or expired.");
                }
            }
        } catch (Exception e) {
            // Catching Exception keeps a missing, unreadable or malformed file from failing the
            // caller.
            logger.error("Registration token loading failed.", e);
        }
    }

    private void setCustomerNumber(String customerNumber) {
        dbOperations.update("UPDATE reg_data SET value = ? WHERE name = 'fspms.customer.number'",
                customerNumber);
    }

    private void setToken(String token) {
        dbOperations.update("UPDATE reg_data SET value = ? WHERE name = 'fspms.registration.token'",
                token);
    }

    private String getInstallationId() {
        return dbOperations.getRegDataProperty("fspms.installation.id");
    }
}
