package com.telteno.fspms.config;

import com.telteno.fspms.db.H2FspmsDbInitializer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.Resource;

/**
 * Starts the database part of the server as PolicyManagerServer does: the DB config file of the
 * data path picks H2 or MySQL among the two DB configurations that FspmsConfig imports.
 */
final class DbTestContexts {

    /**
     * The DB configurations as FspmsConfig imports them, so their conditions see the DB config.
     */
    @Configuration
    @Import({H2SpecificConfig.class, MySqlDbConfig.class})
    static class DbConfigs {
    }

    private DbTestContexts() {
    }

    static AnnotationConfigApplicationContext startDb(Path dataPath) {
        // The property stays set after the context closes. The tests clear it after each run.
        System.setProperty("dataPath", dataPath.toString());
        // The server's property sources must be added before refresh, so the DB config conditions
        // can read the DB config of dataPath.
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext() {
            @Override
            protected void initPropertySources() {
                super.initPropertySources();
                FspmsWebAppContext.configurePropertySources(this);
            }
        };
        context.register(DbConfigs.class);
        // If refresh fails the context is closed before rethrowing, so a half-started pool does
        // not keep the database open for the next start.
        try {
            context.refresh();
        } catch (RuntimeException e) {
            context.close();
            throw e;
        }
        return context;
    }

    /**
     * The version of the last marker of the upgrade script, which a new database is created at.
     */
    static int latestVersion(Resource migrationScript) throws IOException {
        try (InputStream in = migrationScript.getInputStream()) {
            // A marker is a whole line "-- db version N", with trailing whitespace allowed. The
            // last match wins: markers 55, 56, 61 give 61. With no marker the result is -1.
            final Matcher matcher = Pattern.compile("(?m)^-- db version (\\d+)\\s*$")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            int version = -1;
            while (matcher.find()) {
                version = Integer.parseInt(matcher.group(1));
            }
            return version;
        }
    }

    static int latestH2Version() throws IOException {
        return latestVersion(H2FspmsDbInitializer.MIGRATION_SCRIPT);
    }
}
