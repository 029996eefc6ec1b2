/*
 * Turns a JDBC result set into Domain objects one row at a time, as a Spring RowCallbackHandler.
 * The domain being built is kept in currentDomain; when a row with a different id arrives, the
 * previous domain is handed to addCurrentDomain before the next one is built from that row. Rows
 * of one domain must therefore be consecutive, and later rows of the same domain only reach
 * processStatusInfo. Subclasses decide what happens to each finished domain and may use the node
 * path and status hooks. processRow never hands over the last domain, so each subclass must flush
 * it itself after all rows are read.
 */
package com.telteno.fspms.domain;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.fspm.platform.Architecture;
import com.telteno.fspm.platform.OperatingSystem;
import com.telteno.fspm.platform.OsType;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainNodeType;
import com.telteno.fspms.api.domain.Host;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;

abstract class DomainBuilder implements RowCallbackHandler {
    private static Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    /**
     * Null until the first row; subclasses read it in addCurrentDomain and their own flush
     * methods.
     */
    protected Domain currentDomain = null;

    protected DomainBuilder() {
    }

    @Override
    public void processRow(ResultSet resultSet) throws SQLException {
        // Read the domain data. It might belong to a new domain.
        long domainId = resultSet.getLong("id");
        String nodePath = resultSet.getString("node_path");
        String nodeType = resultSet.getString("node_type");

        String name = resultSet.getString("name");
        String comment = resultSet.getString("comment");
        String externalReference = resultSet.getString("external_reference");

        // We have to create a new domain here.
        if (currentDomain == null || currentDomain.getId() != domainId) {

            // Skipped only for the very first row, when there is no previous domain to hand over.
            if (currentDomain != null) {
                addCurrentDomain();
            }

            if (DomainNodeType.HOST.getId().equals(nodeType)) {
                // Get host specific fields
                String displayName = resultSet.getString("display_name");
                String hostIdentity = resultSet.getString("host_identity");
                // getObject with a cast keeps a SQL NULL as null, whereas getLong would turn it
                // into 0.
                Long lastConnectionTime = (Long) resultSet.getObject("last_connection_time");
                String policyCounter = resultSet.getString("policy_counter");

                String platform = resultSet.getString("platform");
                String version = resultSet.getString("version");
                String osType = resultSet.getString("platform_type");
                String architecture = resultSet.getString("architecture");
                String distribution = resultSet.getString("distribution");

                // A platform value that cannot be parsed becomes 0 rather than failing the row.
                int hostPlatform = parsePlatform(platform);

                OperatingSystem os = OperatingSystem.operatingSystem(hostPlatform, version,
                        OsType.getOsTypeById(osType), Architecture.getArchitectureById(architecture), distribution);

                currentDomain = Host.host()
                    .id(domainId)
                    .name(name)
                    .displayName(displayName)
                    .comment(comment)
                    .externalReference(externalReference)
                    .identity(hostIdentity)
                    .lastConnectionTime(lastConnectionTime)
                    .policyCounter(policyCounter)
                    .operatingSystem(os)
                .build();
            } else {
                currentDomain = CompositeDomain.compositeDomain()
                    .id(domainId)
                    .name(name)
                    .comment(comment)
                    .externalReference(externalReference)
                .build();
            }

            // Runs once per domain, on its first row, after currentDomain already refers to the
            // new domain.
            processNodePath(nodePath);
        }

        // Runs for every row, including the first row of each domain.
        processStatusInfo(resultSet);
    }

    private int parsePlatform(String platform) {
        // 0 is the fallback returned when IntegerUtils.parseInt raises FNumberFormatException; the
        // failure is only logged at debug level.
        int hostPlatform = 0;
        try {
            hostPlatform = IntegerUtils.parseInt(platform);
        } catch (FNumberFormatException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Platform {} is undefined", platform);
            }
        }
        return hostPlatform;
    }

    protected void processStatusInfo(ResultSet resultSet) throws SQLException {
        // empty method
    }

    protected void processNodePath(String nodePath) {
        // empty method
    }

    /**
     * Receives the finished domain through currentDomain; processRow calls it just before
     * currentDomain is replaced.
     */
    protected abstract void addCurrentDomain();

}
