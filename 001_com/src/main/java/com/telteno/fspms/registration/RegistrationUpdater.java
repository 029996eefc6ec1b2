/*
 * Refreshes the product registration with upstream statistics. It runs once at lifecycle start
 * when the database was migrated from an old schema version, and on demand when a new customer
 * registers. Statistics come from the collector. For a new customer they are first sought in a
 * JSON file, which is reused only if it is fresh, hash-consistent and for the same installation.
 * Every registration attempt first writes the statistics, wrapped with their hash, to that file
 * and only then calls the registrar, so the file holds the last attempted payload even when the
 * remote call fails.
 */
package com.telteno.fspms.registration;

import com.telteno.common.db.init.versioning.DbInitializer;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.telteno.commons.java.upstream.Statistics;
import com.telteno.commons.java.upstream.UpstreamEnvelope;
import com.telteno.fspms.statistics.collector.FspmCollector;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;

public class RegistrationUpdater extends AbstractSmartLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private static final int UPDATE_REGISTRATION_DB_VERSION = 19; //applied when migrating from DB version <= 19

    private final Registrar registrar;
    private final FileSystemManager fileSystemManager;
    private final File upstreamStatisticsFile;
    private final FspmCollector collector;
    /**
     * Maximum age, in the units of timeSource.getTime(), for which a saved statistics file may
     * still be reused by registerNewCustomer.
     */
    private final long upstreamStatisticsFileExpirationPeriod;
    private final DbInitializer dbInitializer;
    private final TimeSource timeSource;

    public RegistrationUpdater(Registrar registrar,
                               FileSystemManager fileSystemManager,
                               File upstreamStatisticsFile,
                               FspmCollector collector,
                               DbInitializer dbInitializer,
                               TimeSource timeSource,
                               long upstreamStatisticsFileExpirationPeriod) {
        this.registrar = Objects.requireNonNull(registrar);
        this.fileSystemManager = Objects.requireNonNull(fileSystemManager);
        this.upstreamStatisticsFile = Objects.requireNonNull(upstreamStatisticsFile);
        this.collector = Objects.requireNonNull(collector);
        this.dbInitializer = Objects.requireNonNull(dbInitializer);
        this.timeSource = Objects.requireNonNull(timeSource);
        this.upstreamStatisticsFileExpirationPeriod = upstreamStatisticsFileExpirationPeriod;
    }

    @Override
    protected void doStart() {
        // For example, a previous database version of 19 or lower triggers a refresh, while 20 or
        // higher skips it.
        if (dbInitializer.getPreviousDbVersion() <= UPDATE_REGISTRATION_DB_VERSION) {
            updateRegistration();
        }
    }

    @Override
    public int getPhase() {
        return 1;
    }

    @VisibleForTesting
    void tryRegister(Statistics statistics) throws RestClientException {
        saveToFile(statistics);
        registrar.tryRegister(statistics);
    }

    /**
     * Only RestClientException is caught and logged, so a failed remote call does not abort
     * startup; exceptions from collecting statistics are not caught here.
     */
    public void updateRegistration() {
        Statistics statistics = collectStatistics();
        try {
            logger.info("Refreshing registration...");
            tryRegister(statistics);
            logger.info("Registration has been refreshed successfully");
        } catch (RestClientException rce) {
            logger.error("Cannot refresh registration");
        }
    }

    /**
     * Unlike updateRegistration, a RestClientException escapes to the caller. Valid saved
     * statistics spare a full collection.
     */
    public void registerNewCustomer(String customerNumber, String installationId) {
        Statistics statistics = readFromFile(installationId);
        if (statistics == null) {
            statistics = collectStatistics();
        }
        // Only the general and host statistics are kept; timestamp, customer number and
        // installation id are replaced, so the file rewritten by tryRegister carries a fresh
        // timestamp.
        statistics = new Statistics(
                timeSource.getTime(),
                customerNumber,
                installationId,
                statistics.getGeneralItems(),
                statistics.getHostStatistics()
        );
        logger.info("Refreshing registration...");
        tryRegister(statistics);
        logger.info("Registration has been refreshed successfully");
    }

    private Statistics collectStatistics() {
        logger.info("Collecting upstream statistics...");
        // The two wall-clock readings serve only the duration written to the log.
        long t0 = System.currentTimeMillis();
        Statistics statistics = collector.collect();
        long t1 = System.currentTimeMillis();
        logger.info("Upstream statistics have been collected successfully in {} milliseconds", (t1 - t0));
        return statistics;
    }

    private void saveToFile(Statistics statistics) {
        // The stored hash lets isValidUpstream later reject a file whose statistics no longer
        // match it.
        String json = JsonUtils.toPrettyJson(new UpstreamEnvelope(statistics.calcHash(), statistics));
        // Write errors are swallowed so the registrar call in tryRegister still happens; the file
        // may then be absent or stale.
        try (OutputStream out = fileSystemManager.toFileObject(upstreamStatisticsFile).getContent().getOutputStream()) {
            out.write(StringUtils.getUtf8Bytes(json));
        } catch (IOException e) {
            /* ignore */
        }
    }

    /**
     * Returns null when the file is missing, unreadable or fails validation; registerNewCustomer
     * then collects fresh statistics.
     */
    private Statistics readFromFile(String installationId) {
        try {
            FileObject fileObject = fileSystemManager.toFileObject(upstreamStatisticsFile);
            if (!fileObject.exists()) {
                logger.info("Cannot read statistics from file: {} does not exist, need to collect statistics", fileObject.getURL());
                return null;
            }
            String json = StringUtils.getUtf8String(FileUtil.getContent(fileObject));
            UpstreamEnvelope upstreamEnvelope = JsonUtils.fromJson(json, UpstreamEnvelope.class);
            if (isValidUpstream(upstreamEnvelope, installationId)) {
                return upstreamEnvelope.getStatistics();
            } else {
                logger.info("Statistics file is not valid or outdated, need to collect statistics");
            }
        } catch (IOException e) {
            logger.info("Cannot read statistics from file: {}, need to collect statistics", e.getMessage());
        }
        return null;
    }

    private boolean isValidUpstream(UpstreamEnvelope upstreamEnvelope, String installationId) {
        String upstreamEnvelopeHash = upstreamEnvelope.getHash();
        Statistics statistics = upstreamEnvelope.getStatistics();
        // Example: now 1000, timestamp 400, period 500 gives age 600, which exceeds the period and
        // is rejected; a timestamp later than now gives a negative age, also rejected.
        long statisticsAge = timeSource.getTime() - upstreamEnvelope.getStatistics().getTimestamp();
        return statisticsAge >= 0 &&
                statisticsAge <= upstreamStatisticsFileExpirationPeriod &&
                statistics.isHashValid(upstreamEnvelopeHash) &&
                ObjectUtils.equal(statistics.getInstallationId(), installationId);
    }
}
