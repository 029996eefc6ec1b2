/*
 * Helpers shared by installation package code: names of well-known entries, the default config id
 * and the maximum body part size. It also turns backslashes into slashes in entry names, takes the
 * file name from an entry path, parses an operation id from a jar file name, checks that a package
 * exists, and stores an entry body as numbered parts.
 */
package com.telteno.fspms.service.installation;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.fspms.api.installation.InstallationPackageNotFoundException;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.hostinterface.exceptions.BadRequestException;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.jdbc.LobRetrievalFailureException;
import org.springframework.jdbc.core.JdbcOperations;

import static com.telteno.common.db.JdbcUtils.queryForInt;
import static com.telteno.common.db.batch.JdbcBatchUpdaters.createSplittingUpdater;
import static com.telteno.common.lang.LongUtils.parseLong;
import static com.telteno.common.lang.StringUtils.addTrailingSlash;
import static com.telteno.common.lang.StringUtils.toLowerCase;
import static org.apache.commons.io.IOUtils.read;

public abstract class InstallationPackageUtils {
    static final String PACKAGE_HDR_ENTRY_NAME = "package.hdr";
    static final String PACKAGE_INI_ENTRY_NAME = "package.ini";
    static final String HOTFIX_INI_ENTRY_NAME = "hotfix.ini";
    static final String MSI_TEMPLATE_ENTRY_NAME = "fsa/msi/template.msi";

    /**
     * The repository reads a package's own stored entries through this config id.
     */
    static final Long DEFAULT_CONFIG_ID = 0L;

    /**
     * Largest number of bytes stored in one body_part row; longer bodies are split into several
     * numbered rows.
     */
    static final int BODY_PART_MAX_LENGTH = 65520;

    /**
     * Replaces backslashes in entry names with forward slashes.
     */
    static String normalizeEntryName(String name) {
        return name.replace('\\', '/');
    }

    /**
     * Returns null for null input; otherwise normalizes, lower-cases and passes the result through
     * addTrailingSlash.
     */
    static String normalizeDirectoryName(String classPath) {
        return classPath != null ? addTrailingSlash(toLowerCase(normalizeEntryName(classPath))) : null;
    }

    /**
     * Extracts FileName part for full ZIP entry name.
     *
     * @param entryName ZIP entry name.
     * @return ZIP entry file name.
     */
    public static String entryFileName(String entryName) {
        // Only forward slashes are searched, so a backslash path must be normalized first; for
        // example "fsa/bin/x.dll" gives "x.dll".
        int lastSeparatorIndex = entryName.lastIndexOf('/');

        if (lastSeparatorIndex == -1) {
            return entryName;
        } else {
            return entryName.substring(lastSeparatorIndex + 1);
        }
    }

    /**
     * Reads the digits between the last underscore and the ".jar" suffix. In "pkg_42.jar", length
     * 10 minus 4 is 6 and the underscore is at 3, so characters 4 to 6, "42", are parsed.
     * "pkg_.jar" is rejected because the underscore index 3 is not below 4 minus 1. Non-numeric
     * text also gives BadRequestException.
     */
    public static long parseOperationId(String fileName) throws BadRequestException {
        int separatorIndex = fileName.lastIndexOf('_');
        int fileNameLengthWithoutExtension = fileName.length() - ".jar".length();
        if (separatorIndex == -1 || !fileName.endsWith(".jar") || separatorIndex >= fileNameLengthWithoutExtension - 1) {
            throw new BadRequestException("Incorrect file name: " + fileName);
        }

        try {
            return parseLong(fileName, separatorIndex + 1, fileNameLengthWithoutExtension);
        } catch (FNumberFormatException e) {
            throw new BadRequestException("Incorrect file name: " + fileName);
        }
    }

    static void checkPackageExists(DbOperations dbOperations, long packageId) throws InstallationPackageNotFoundException {
        if (queryForInt(dbOperations, "SELECT COUNT(1) FROM packages WHERE id = ?", packageId) == 0) {
            throw new InstallationPackageNotFoundException();
        }
    }

    /**
     * Reads the stream in parts of BODY_PART_MAX_LENGTH, and IOUtils.read fills the buffer unless
     * the stream ends, so a short part is always the last. The loop stops after the first short
     * part. A 70000-byte body gives parts 0 (65520) and 1 (4480). A body of exactly 65520 bytes
     * also gets an empty part 1, and an empty body gets one empty part 0.
     */
    static void insertEntryBody(JdbcOperations dbOperations, String tableName, long packageEntryId, InputStream bodyStream) {
        JdbcBatchUpdater batchUpdater = createSplittingUpdater(
                dbOperations,
                "INSERT INTO " + tableName + " (package_entry_id, part_index, body_part) VALUES (?, ?, ?)",
                16);

        int partIndex = 0;
        try {
            int read;
            do {
                byte[] bodyPart = new byte[BODY_PART_MAX_LENGTH];
                read = read(bodyStream, bodyPart);
                // Trims the final buffer so the stored part holds only the bytes read.
                if (read < bodyPart.length) {
                    byte[] onlyBody = new byte[read];
                    System.arraycopy(bodyPart, 0, onlyBody, 0, read);
                    bodyPart = onlyBody;
                }
                batchUpdater.addArgs(packageEntryId, partIndex++, bodyPart);
            } while (read == BODY_PART_MAX_LENGTH);
            // Sends any rows still queued in the batch updater.
            batchUpdater.batchUpdate();
        } catch (IOException e) {
            throw new LobRetrievalFailureException("Could not insert package entry body", e);
        }
    }
}
