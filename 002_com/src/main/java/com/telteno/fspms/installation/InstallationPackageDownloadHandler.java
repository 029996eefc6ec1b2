/*
 * Serves an installation package named like "<prefix>_<operationId>.jar". It parses the operation
 * id from the name, looks up the config id of that installation operation for the built-in FSPMS
 * user, and streams the exported package to the output stream, all inside one transaction. The
 * checked exceptions of the work are wrapped to cross the transaction callback and rethrown with
 * their own type afterwards. A malformed name gives BadRequestException, and an unknown operation
 * or package gives NotFoundException.
 */
package com.telteno.fspms.installation;

import static com.telteno.common.lang.ClassUtils.thisClass;
import static com.telteno.common.lang.LongUtils.asLong;
import static com.telteno.common.lang.LongUtils.parseLong;

import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.hostmodule.BadRequestException;
import com.telteno.fspms.hostmodule.FileDownloadHandler;
import com.telteno.fspms.hostmodule.NotFoundException;
import com.telteno.fspms.service.installation.InstallationPackagesImpl;
import com.telteno.fspms.users.BuiltinUser;

import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public final class InstallationPackageDownloadHandler implements FileDownloadHandler {

	private final Logger logger = LoggerFactory.getLogger(thisClass());

	private final DbOperations dbOperations;
	private final InstallationPackagesImpl installationPackages;

	@Inject
	public InstallationPackageDownloadHandler(DbOperations dbOperations, InstallationPackagesImpl installationPackages) {
		this.dbOperations = dbOperations;
		this.installationPackages = installationPackages;
	}

	@Override
	public void downloadFile(final String fileName, final OutputStream out) throws NotFoundException, BadRequestException, IOException {
		try {
			dbOperations.getTransactionOperations().execute(
				new LoggingTransactionCallback<>(logger, "downloading installation package", new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						try {
							downloadFileInTransaction(fileName, out);
						} catch (NotFoundException e) {
							throw new CheckedExceptionWrapper(e);
						} catch (BadRequestException e) {
							throw new CheckedExceptionWrapper(e);
						} catch (IOException e) {
							throw new CheckedExceptionWrapper(e);
						}
					}
				})
			);
		} catch (CheckedExceptionWrapper e) {
			e.rethrowIfIs(NotFoundException.class);
			e.rethrowIfIs(BadRequestException.class);
			e.rethrowIfIs(IOException.class);
			throw e;
		}
	}

	private void downloadFileInTransaction(String fileName, OutputStream out) throws NotFoundException, BadRequestException, IOException {
		try {
			long operationId = parseOperationId(fileName);
			long configId = queryConfigId(operationId);
			installationPackages.exportPackage(configId, out);
		} catch (com.telteno.common.util.NotFoundException e) {
			throw new NotFoundException(e);
		}
	}

	/**
	 * The join to policy_table_rows limits matches to operations whose row belongs to the FSPMS
	 * user. No row, or more than one, becomes NotFoundException.
	 */
	private long queryConfigId(long operationId) throws NotFoundException {
		try {
			return dbOperations.queryForObject("SELECT config_id FROM installation_operations " +
				"JOIN policy_table_rows ON policy_table_row_id = policy_table_rows.id " +
				"WHERE user_id = ? AND installation_operations.id = ?",
				Long.class, BuiltinUser.FSPMS.getUserId(), asLong(operationId)
			);
		} catch (IncorrectResultSizeDataAccessException e) {
			throw new NotFoundException(e);
		}
	}

	/**
	 * For "setup_42.jar", the underscore is at 5 and the name without ".jar" has length 8. Since 5
	 * < 7, the text "42" between the underscore and ".jar" is parsed. "setup_.jar" gives 5 >= 5
	 * and is rejected, as are names with no underscore or without a lowercase ".jar" ending.
	 * Non-numeric ids also become BadRequestException.
	 */
	private long parseOperationId(String fileName) throws BadRequestException {
		int separatorIndex = fileName.lastIndexOf('_');
		int fileNameLengthWithoutExtension = fileName.length() - ".jar".length();
		if (separatorIndex == -1 || !fileName.endsWith(".jar") || separatorIndex >= fileNameLengthWithoutExtension - 1)
			throw new BadRequestException("Incorrect file name: " + fileName);
		try {
			return parseLong(fileName, separatorIndex + 1, fileNameLengthWithoutExtension);
		} catch (FNumberFormatException e) {
			throw new BadRequestException("Incorrect file name: " + fileName);
		}
	}
}
