/*
 * Runs an H2 server that speaks the PostgreSQL protocol over the H2 database directory, as a
 * Spring lifecycle bean created only when the three listed conditions match. The constructor
 * builds the server's command-line arguments from the base directory and two optional system
 * properties, then creates the server. The lifecycle hooks start and stop that one server
 * instance.
 */
package com.telteno.fspms.db.odbc;

import com.telteno.common.lang.StringUtils;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.telteno.fspms.config.H2Condition;
import com.telteno.fspms.proxy.MasterServerCondition;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.h2.tools.Server;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional({OdbcCondition.class, H2Condition.class, MasterServerCondition.class})
public class OdbcConnector extends AbstractSmartLifecycle {
    public static final String ALLOW_OTHERS_PROPERTY = "odbcConnector.pgAllowOthers";
    public static final String PG_PORT_PROPERTY = "odbcConnector.pgPort";

    private final Server pgServer;

    // The base directory is the dataPath system property with /h2db appended; requireNonNull makes
    // construction fail at once if the injected value is null.
    public OdbcConnector(@Value("#{systemProperties ['dataPath']}/h2db") String baseDir) throws SQLException {
        Objects.requireNonNull(baseDir);

        final List<String> args = new ArrayList<>();

        configureRequiredArgs(baseDir, args);
        configureAllowOthersIfNeeded(args);
        configurePgPortIfNeeded(args);

        pgServer = createPgServer(args);
    }

    private void configureRequiredArgs(final String baseDir, final List<String> args) {
        args.add("-baseDir");
        args.add(baseDir);
        // -ifExists makes H2 open only databases that already exist under the base directory.
        args.add("-ifExists");
    }

    private void configureAllowOthersIfNeeded(final List<String> args) {
        // Only the literal "true", in any letter case, adds the flag; any other value or an unset
        // property leaves it off.
        if ("true".equalsIgnoreCase(System.getProperty(ALLOW_OTHERS_PROPERTY))) {
            args.add("-pgAllowOthers");
        }
    }

    private void configurePgPortIfNeeded(final List<String> args) {
        final String pgPort = System.getProperty(PG_PORT_PROPERTY);

        // A missing or blank port property adds no -pgPort argument, so H2 uses its own default
        // port.
        if (!StringUtils.isBlank(pgPort)) {
            args.add("-pgPort");
            args.add(pgPort);
        }
    }

    // Protected so that a subclass can override how the server is created from the assembled
    // arguments.
    protected Server createPgServer(final List<String> args) throws SQLException {
        return Server.createPgServer(args.toArray(new String[0]));
    }

    @Override
    protected void doStart() {
        try {
            pgServer.start();
        } catch (final SQLException e) {
            // start() throws a checked SQLException, which doStart cannot declare, so it is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doStop() {
        pgServer.stop();
    }
}
