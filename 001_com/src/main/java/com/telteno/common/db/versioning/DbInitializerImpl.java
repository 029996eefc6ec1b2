package com.telteno.common.db.versioning;

import com.telteno.common.db.init.DbType;
import com.telteno.common.db.init.JdbcRunnable;
import com.telteno.common.db.init.versioning.DbInitializer;
import com.telteno.common.db.init.versioning.DbSchemaVersionState;
import com.telteno.common.db.init.versioning.UpgradeObserver;
import com.telteno.common.sysconf.DbSystemConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.StreamUtils;

/**
 * Creates or upgrades a database from SQL scripts, with named Java steps called from the scripts.
 *
 * <p>An empty database (no table in its schema) gets the init scripts in the order they were added;
 * it is then recorded as being at the latest version of the upgrade script, with all patches of that
 * script applied. An existing database runs the upgrade script from its recorded version on.
 *
 * <p>Script syntax, every directive on a line of its own (case-insensitive):
 * <ul>
 * <li>{@code -- db version N} (upgrade script) starts the statements that upgrade a database at
 * version N to the version of the next such marker; the version is recorded once they have run. The
 * last marker is the latest version and must not be followed by statements of its own. The versions
 * must increase; text before the first marker must not contain statements.</li>
 * <li>{@code -- db patch N} (upgrade script) starts statements that run once, on databases whose
 * upgrade passes this point (or starts in the version just before it) and that do not have patch N
 * registered yet; the patch is registered after they have run.</li>
 * <li>{@code -- @step name} (any script) runs the named step added by {@link #addNamedStep} at that
 * point. Without a transaction of their own, steps get one from the default
 * {@link JdbcRunnable#run(JdbcOperations, TransactionOperations, UpgradeObserver)}.</li>
 * </ul>
 * The SQL between directives is sent to the database as one multi-statement command (H2 parses
 * several statements; MySQL needs allowMultiQueries), so it may contain routine bodies with ';'.
 * Parts holding only comments are skipped. If no named step was added at all, step directives are
 * skipped, so such an initializer runs the SQL only.
 */
public class DbInitializerImpl implements DbInitializer {

    private static final Logger logger = LoggerFactory.getLogger(DbInitializerImpl.class);

    /**
     * MULTILINE anchors each directive to a whole line, so a marker inside other text on the line
     * is not taken.
     */
    private static final Pattern SECTION_MARKER = Pattern.compile(
            "^[ \\t]*--[ \\t]*db[ \\t]+(version|patch)[ \\t]+(\\d+)[ \\t]*\\r?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern STEP_DIRECTIVE = Pattern.compile(
            "^[ \\t]*--[ \\t]*@step[ \\t]+([\\w.$-]+)[ \\t]*\\r?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Used only to test whether a part has statements; the SQL sent to the database keeps its
     * comments.
     */
    private static final Pattern COMMENTS = Pattern.compile("/\\*.*?\\*/|--[^\\n]*", Pattern.DOTALL);

    private final DbType dbType;
    private final List<Resource> initScripts = new ArrayList<>();
    private final Map<String, JdbcRunnable> namedSteps = new LinkedHashMap<>();
    private Resource upgradeScript;
    private DataSource dataSource;
    /**
     * Null until initializeDbIfNeeded has read or set the version.
     */
    private Integer previousDbVersion;

    public DbInitializerImpl(final DbType dbType) {
        this.dbType = Objects.requireNonNull(dbType);
    }

    /**
     * Appends scripts to run, in the given order, on an empty database.
     */
    public void addInitScripts(final Resource... scripts) {
        initScripts.addAll(Arrays.asList(scripts));
    }

    public void setUpgradeScript(final Resource upgradeScript) {
        this.upgradeScript = upgradeScript;
    }

    /**
     * Makes the step callable from the scripts as {@code -- @step name}.
     *
     * @throws IllegalArgumentException if a step of that name was already added
     */
    public void addNamedStep(final String name, final JdbcRunnable step) {
        Objects.requireNonNull(step);
        if (namedSteps.putIfAbsent(Objects.requireNonNull(name), step) != null) {
            throw new IllegalArgumentException("Step already added: " + name);
        }
    }

    @Override
    public void setDataSource(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public int getPreviousDbVersion() {
        if (previousDbVersion == null) {
            throw new IllegalStateException("Database has not been initialized yet");
        }
        return previousDbVersion;
    }

    /**
     * Where the version and patches of the database are recorded; by default the system_config
     * settings.
     */
    protected DbSchemaVersionState createDbSchemaState(final JdbcOperations jdbcOperations) {
        return new SystemConfigDbSchemaVersionState(new DbSystemConfig(jdbcOperations));
    }

    @Override
    public void initializeDbIfNeeded() {
        final DataSource ds = Objects.requireNonNull(dataSource, "Data source is not set");
        final JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
        final TransactionOperations transactionOperations = new TransactionTemplate(new DataSourceTransactionManager(ds));
        try {
            // The upgrade script is parsed before the database is touched, so a malformed script
            // fails before any init script runs.
            final List<Section> upgradeSections = upgradeScript != null ? parseUpgradeScript(readScript(upgradeScript)) : List.of();
            final DbSchemaVersionState state = createDbSchemaState(jdbcTemplate);
            if (isDbEmpty(jdbcTemplate)) {
                initDb(jdbcTemplate, transactionOperations, state, upgradeSections);
            } else {
                final int dbVersion = state.getDbVersion();
                // Taken before the upgrade, so it reports the version the database had when it was
                // opened.
                previousDbVersion = dbVersion;
                upgradeDb(jdbcTemplate, transactionOperations, state, upgradeSections, dbVersion);
            }
        } catch (RuntimeException e) {
            logger.error("Error while initializing database", e);
            throw e;
        }
    }

    private boolean isDbEmpty(final JdbcOperations jdbcOperations) {
        // MySQL looks at the current database; other types look at the PUBLIC schema, compared
        // lower-cased so the stored case does not matter.
        final String schemaCondition = dbType == DbType.MYSQL ? "table_schema = DATABASE()" : "LOWER(table_schema) = 'public'";
        final Integer tableCount = jdbcOperations.queryForObject(
                "SELECT COUNT(*) FROM information_schema.tables WHERE " + schemaCondition, Integer.class);
        // A null count is treated as no tables.
        return tableCount == null || tableCount == 0;
    }

    private void initDb(final JdbcOperations jdbcOperations, final TransactionOperations transactionOperations,
                        final DbSchemaVersionState state, final List<Section> upgradeSections) {
        logger.info("Initializing database...");
        for (final Resource script : initScripts) {
            logger.info("Running script {}", script.getDescription());
            runScript(jdbcOperations, transactionOperations, readScript(script));
        }
        // The init scripts create the latest schema, so every version and patch counts as applied.
        final int latestVersion = latestVersion(upgradeSections);
        // Recorded only after every init script has run.
        state.setDbVersion(latestVersion);
        for (final Section section : upgradeSections) {
            if (!section.version) {
                state.registerPatch(section.number);
            }
        }
        previousDbVersion = latestVersion;
        logger.info("Database has been initialized at version {}", latestVersion);
    }

    private void upgradeDb(final JdbcOperations jdbcOperations, final TransactionOperations transactionOperations,
                           final DbSchemaVersionState state, final List<Section> sections, final int dbVersion) {
        if (sections.isEmpty()) {
            logger.info("Database is at version {}, no upgrade script", dbVersion);
            return;
        }
        // Versions strictly increase, so at most one marker matches; start points at the marker of
        // the current version.
        int start = -1;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).version && sections.get(i).number == dbVersion) {
                start = i;
            }
        }
        if (start < 0) {
            final int latestVersion = latestVersion(sections);
            throw new IllegalStateException(dbVersion > latestVersion
                    ? "Database version " + dbVersion + " is newer than the latest known version " + latestVersion
                    : "Unknown database version: " + dbVersion);
        }
        // Each section is recorded right after its SQL runs, so a later failure leaves the
        // database at the last completed version for the next run.
        boolean upgraded = false;
        for (int i = start; i < sections.size(); i++) {
            final Section section = sections.get(i);
            if (section.version) {
                final Integer nextVersion = nextVersion(sections, i);
                // The last marker has no body of its own, which checkSections enforces.
                if (nextVersion == null) {
                    continue;
                }
                logger.info("Migrating database from version {} to {}...", section.number, nextVersion);
                runScript(jdbcOperations, transactionOperations, section.body);
                state.setDbVersion(nextVersion);
                upgraded = true;
            } else if (!state.getRegisteredPatches().contains(section.number)) {
                logger.info("Applying database patch {}...", section.number);
                runScript(jdbcOperations, transactionOperations, section.body);
                state.registerPatch(section.number);
                upgraded = true;
            }
        }
        logger.info(upgraded ? "Database has been migrated successfully" : "Database is up-to-date");
    }

    private static int latestVersion(final List<Section> sections) {
        int latestVersion = 0;
        for (final Section section : sections) {
            if (section.version) {
                latestVersion = section.number;
            }
        }
        return latestVersion;
    }

    /**
     * Null when index is the last version marker.
     */
    private static Integer nextVersion(final List<Section> sections, final int index) {
        for (int i = index + 1; i < sections.size(); i++) {
            if (sections.get(i).version) {
                return sections.get(i).number;
            }
        }
        return null;
    }

    /**
     * Runs the SQL parts of the script as commands and the step directives as steps, in script
     * order.
     */
    private void runScript(final JdbcOperations jdbcOperations, final TransactionOperations transactionOperations, final String script) {
        // The SQL before each step directive runs first, so the step sees the schema changes made
        // above it. The directive line itself is not sent.
        final Matcher matcher = STEP_DIRECTIVE.matcher(script);
        int sqlStart = 0;
        while (matcher.find()) {
            executeSql(jdbcOperations, script.substring(sqlStart, matcher.start()));
            runStep(jdbcOperations, transactionOperations, matcher.group(1));
            sqlStart = matcher.end();
        }
        executeSql(jdbcOperations, script.substring(sqlStart));
    }

    private static void executeSql(final JdbcOperations jdbcOperations, final String sql) {
        // Parts holding only whitespace, comments or ';' send no command; e.g. "-- note\n;\n" is
        // skipped.
        if (containsStatements(sql)) {
            jdbcOperations.execute(sql);
        }
    }

    private void runStep(final JdbcOperations jdbcOperations, final TransactionOperations transactionOperations, final String name) {
        final JdbcRunnable step = namedSteps.get(name);
        if (step == null) {
            // Once any step is added, every directive must name a known step. With none added,
            // directives are skipped so the scripts run as SQL only.
            if (!namedSteps.isEmpty()) {
                throw new IllegalStateException("Unknown database step: " + name);
            }
            logger.warn("Database step {} skipped, no steps are set up", name);
            return;
        }
        logger.info("Running database step {}", name);
        step.run(jdbcOperations, transactionOperations, UpgradeObserver.NONE);
    }

    private static boolean containsStatements(final String sql) {
        return !COMMENTS.matcher(sql).replaceAll("").replace(";", "").isBlank();
    }

    private static List<Section> parseUpgradeScript(final String script) {
        final List<Section> sections = new ArrayList<>();
        final Matcher matcher = SECTION_MARKER.matcher(script);
        int bodyStart = -1;
        Section previous = null;
        while (matcher.find()) {
            if (previous == null) {
                // Statements or step directives before the first marker would belong to no
                // section. A script with no marker at all yields no sections and is ignored.
                if (containsStatements(script.substring(0, matcher.start())) || STEP_DIRECTIVE.matcher(script.substring(0, matcher.start())).find()) {
                    throw new IllegalStateException("Upgrade script has statements before its first version marker");
                }
            } else {
                // A body runs from the end of its marker line to the start of the next marker.
                previous.body = script.substring(bodyStart, matcher.start());
            }
            // Digits beyond the int range make parseInt throw NumberFormatException.
            previous = new Section("version".equalsIgnoreCase(matcher.group(1)), Integer.parseInt(matcher.group(2)));
            sections.add(previous);
            bodyStart = matcher.end();
        }
        if (previous != null) {
            previous.body = script.substring(bodyStart);
        }
        checkSections(sections);
        return sections;
    }

    private static void checkSections(final List<Section> sections) {
        final Set<Integer> patches = new HashSet<>();
        Section lastVersion = null;
        for (final Section section : sections) {
            if (section.version) {
                // Strict increase keeps the start search in upgradeDb to one match.
                if (lastVersion != null && section.number <= lastVersion.number) {
                    throw new IllegalStateException("Database version markers must increase, found " + section.number + " after " + lastVersion.number);
                }
                lastVersion = section;
            } else if (!patches.add(section.number)) {
                throw new IllegalStateException("Database patch " + section.number + " appears more than once");
            }
        }
        if (!sections.isEmpty() && !sections.get(0).version) {
            throw new IllegalStateException("Upgrade script must start with a version marker");
        }
        // The latest version has nowhere to record its statements, so any there are rejected
        // rather than run on every upgrade.
        if (lastVersion != null && (containsStatements(lastVersion.body) || STEP_DIRECTIVE.matcher(lastVersion.body).find())) {
            throw new IllegalStateException("Statements after the marker of the latest database version " + lastVersion.number
                    + " have no version to upgrade to");
        }
    }

    private static String readScript(final Resource script) {
        try (InputStream in = script.getInputStream()) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read database script " + script.getDescription(), e);
        }
    }

    /**
     * One marker and the text up to the next; body is filled in by the parser after construction.
     */
    private static final class Section {
        private final boolean version;
        private final int number;
        private String body = "";

        private Section(final boolean version, final int number) {
            this.version = version;
            this.number = number;
        }
    }
}
