package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.AbstractJdbcRunnable;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * The mail server configuration (property fspms.mail.config) used to carry the login in plain
 * text; it now refers to a secure storage entry by credentials_id. Moves the login into a new
 * entry of the secure storage file and rewrites the configuration in the new form. The old
 * configuration holds no password, so the entry has none until the administrator saves one.
 */
public class MoveMailCredentialsToSecuredStorage extends AbstractJdbcRunnable {

    private static final String MAIL_CONFIG = "fspms.mail.config";
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public void run(JdbcOperations jdbcOperations) {
        String table = propertiesTable(jdbcOperations);
        // queryForList, so a missing row gives an empty list instead of an exception.
        List<String> values = jdbcOperations.queryForList("SELECT value FROM " + table + " WHERE name = ?", String.class, MAIL_CONFIG);
        // No configuration means there is no login to move.
        if (values.isEmpty() || values.get(0) == null) {
            return;
        }
        MailServerConfigData oldConfig;
        try {
            JsonNode json = MAPPER.readTree(values.get(0));
            // Already in the new form; returning here keeps a rerun from adding a second storage
            // entry.
            if (json.has("credentials_id")) {
                return;
            }
            // Unknown properties are ignored, so fields outside MailServerConfigData are dropped.
            oldConfig = MAPPER.treeToValue(json, MailServerConfigData.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Invalid mail server configuration: " + values.get(0), e);
        }

        File storageFile = LegacySecureStorage.file();
        // Checked before the storage is touched, so nothing changes when no path is set.
        if (storageFile == null) {
            throw new IllegalStateException("Neither secureDataPath nor dataPath is set");
        }
        // A fresh random id links the new entry to the rewritten configuration.
        String credentialsId = UUID.randomUUID().toString();
        byte[] privateKey = LegacySecureStorage.rootPrivateKey(jdbcOperations);
        List<Map<String, Object>> entries = LegacySecureStorage.readEntries(storageFile, privateKey);
        entries.add(CredentialParameters.newCredentialsEntry(credentialsId, oldConfig.getLogin(), null));
        // The file is written before the row is updated, so the row never refers to an entry the
        // file lacks.
        LegacySecureStorage.writeEntries(storageFile, privateKey, entries);

        MailServerConfigModel newConfig = new MailServerConfigModel(oldConfig.getServerAddress(),
                oldConfig.getMailFrom(), oldConfig.getMailProtocol(), credentialsId);
        try {
            jdbcOperations.update("UPDATE " + table + " SET value = ? WHERE name = ?",
                    MAPPER.writeValueAsString(newConfig), MAIL_CONFIG);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Old schemas keep the properties in pms_properties, renamed to system_config later.
     */
    private static String propertiesTable(JdbcOperations jdbcOperations) {
        // The same lookup as in SetPmsVersion; a null or zero count selects system_config.
        Integer count = jdbcOperations.queryForObject(
                "SELECT COUNT(1) FROM information_schema.tables WHERE LOWER(table_name) = 'pms_properties'",
                Integer.class);
        return count != null && count > 0 ? "pms_properties" : "system_config";
    }
}
