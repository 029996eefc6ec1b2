package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.AbstractJdbcRunnable;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcOperations;

/**
 * Older versions kept the encrypted secure storage file as Base64 text; the storage now reads and
 * writes the encrypted bytes as they are. Rewrites a Base64 file as the bytes it encodes; a file
 * that is not Base64 text is already in the new form and is left alone.
 */
public class ReencodeSecureStorageWithoutBase64 extends AbstractJdbcRunnable {

    @Override
    public void run(JdbcOperations jdbcOperations) {
        File file = LegacySecureStorage.file();
        // No path property or no file: there is nothing to convert.
        if (file == null || !file.isFile()) {
            return;
        }
        try {
            byte[] decoded = LegacySecureStorage.decodeBase64(FileUtils.readFileToByteArray(file));
            // Null means the content is already raw cipher text and is kept as it is.
            if (decoded != null) {
                // Overwrites the file in place with the decoded bytes.
                FileUtils.writeByteArrayToFile(file, decoded);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot reencode " + file, e);
        }
    }
}
