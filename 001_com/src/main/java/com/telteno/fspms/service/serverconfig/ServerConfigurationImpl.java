/*
 * Reads and writes single server properties through DbOperations; the class-level @Transactional
 * gives setProperty a read-write transaction, while getProperty replaces it with a read-only one.
 */
package com.telteno.fspms.service.serverconfig;

import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.serverconfig.ServerConfiguration;
import com.telteno.fspms.db.DbOperations;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @see ServerConfiguration
 */
@Service("serverConfiguration")
@Transactional
public class ServerConfigurationImpl implements ServerConfiguration {

    private DbOperations dbOperations;

    public ServerConfigurationImpl(DbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    @Override
    @Transactional(readOnly = true)
    public String getProperty(String key) {
        return dbOperations.getPmsProperty(key);
    }

    @Override public void setProperty(String key, String value) {
        // The update call takes a map of properties, so the single key and value are wrapped as a
        // one-entry map.
        dbOperations.updatePmsProperties(FCollections.asMap(FCollections.entry(key, value)));
    }
}
