/*
 * Stores and reads scheduled-report configurations per domain in scheduled_reporting, with each
 * configuration held as JSON alongside its last and next send times. Saving computes the next send
 * time from the configuration's schedule using SchedulingCalendar and the current TimeSource time,
 * updates the row by id and domain or inserts a new one, and then reads every row back to return
 * statuses. Reads fall back to a default daily HTML configuration when nothing usable is stored.
 * getSchedulerConfigurations groups configurations by domain, and updateLastAndNextSendTimes
 * records a send.
 */
package com.telteno.fspms.service.reporting;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.util.time.DateUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.mail.MailServerConfigModel;
import com.telteno.fspms.service.mail.MailServerConfigurationServiceImpl;
import com.telteno.fspms.service.scheduling.SchedulingCalendar;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("legacyScheduledReportsConfigurationService")
@Transactional
public class LegacyScheduledReportsConfigurationService {

    private final DbOperations dbOperations;
    private final TimeSource timeSource;
    private final MailServerConfigurationServiceImpl mailServerConfigurationService;

    private final SchedulingCalendar schedulingCalendar = new SchedulingCalendar();

    public LegacyScheduledReportsConfigurationService(DbOperations dbOperations, TimeSource timeSource, MailServerConfigurationServiceImpl mailServerConfigurationService) {
        this.dbOperations = dbOperations;
        this.timeSource = timeSource;
        this.mailServerConfigurationService = mailServerConfigurationService;
    }

    /**
     * Acts as an upsert: when no row matches both the id and the domain, a new row is inserted
     * with a fresh sequence id. For example, the default placeholder with id 0 usually updates
     * nothing and becomes a new row.
     */
    public Map<Integer, String[]> saveConfiguration(long domainId, List<SchedulerConfigurationWithId> configurations) {
        for (SchedulerConfigurationWithId configuration : configurations) {
            Long nextSendTime = calcNextSendTime(configuration.getConfiguration());
            String jsonConfiguration = JsonUtils.toJson(configuration.getConfiguration());
            int updatedRows = dbOperations.update("UPDATE scheduled_reporting SET configuration = ?, next_send_time = ? WHERE id = ? AND domain_id = ?",
                    new Object[]{jsonConfiguration, nextSendTime, configuration.getId(), domainId});
            if (updatedRows == 0) {
                dbOperations.insert("INSERT INTO scheduled_reporting (id, domain_id, configuration, next_send_time) VALUES (SEQ_NEXTVAL('scheduled_reporting_id'), ?, ?, ?)",
                        domainId, jsonConfiguration, nextSendTime);
            }
        }
        // Maps each id to a two-element array holding the status message and then the
        // invalid-format message.
        Map<Integer, String[]> statuses = new HashMap<Integer, String[]>();
        // Reading back after the writes, in the same transaction, includes the ids of newly
        // inserted rows.
        List<SchedulerConfigurationWithStatus> schedulerConfigurationWithStatuses = readConfigurationsWithStatus(domainId);
        for (SchedulerConfigurationWithStatus readConfigurationsWithStatus : schedulerConfigurationWithStatuses) {
            statuses.put(readConfigurationsWithStatus.getId(),
                    new String[]{readConfigurationsWithStatus.getStatusMessage(),
                            readConfigurationsWithStatus.getInvalidFormatMessage()});
        }
        return statuses;
    }

    public void createEmptyConfiguration(long domainId) {
        dbOperations.insert("INSERT INTO scheduled_reporting (id, domain_id, configuration) VALUES (SEQ_NEXTVAL('scheduled_reporting_id'), ?, ?)",
                domainId, JsonUtils.toJson(getDefaultConfig()));
    }

    /**
     * Returns null when the schedule gives no next time; that is stored as SQL NULL, which never
     * satisfies next_send_time <= ?, so such rows never come due.
     */
    private Long calcNextSendTime(SchedulerConfiguration config) {
        ZonedDateTime now = DateUtils.getZonedDateTime(timeSource.getTime());
        ZonedDateTime nextSendTime = schedulingCalendar.nextSendTime(now, config.getSchedule());
        if (nextSendTime != null) {
            return nextSendTime.toInstant().toEpochMilli();
        }
        return null;
    }

    @Transactional(readOnly = true)
    public List<SchedulerConfigurationWithStatus> readConfigurationsWithStatus(long domainId) {
        // getLong returns 0 for NULL send times, so a configuration that has never been sent
        // reports last_send_time 0.
        List<SchedulerConfigurationWithStatus> configurations = dbOperations.query(
                "SELECT id, configuration, last_send_time, next_send_time FROM scheduled_reporting WHERE domain_id = ? ORDER BY id",
                new Object[]{domainId},
                (rs, rowNum) -> new SchedulerConfigurationWithStatus(rs.getInt("id"),
                        getSchedulerConfigurationFromJson(rs.getString("configuration")),
                        rs.getLong("last_send_time"),
                        rs.getLong("next_send_time"),
                        timeSource));
        if (configurations.isEmpty()) {
            // Callers always get at least one entry; the fallback has id 0 and both times 0.
            return Collections.singletonList(new SchedulerConfigurationWithStatus(0, getDefaultConfig(), 0L, 0L, timeSource));
        }
        return configurations;
    }

    @Transactional(readOnly = true)
    public SchedulerConfigurationWithId readConfiguration(long configId) {
        try {
            // queryForObject throws IncorrectResultSizeDataAccessException when the row count is
            // not exactly one, and both the zero-row and many-row cases fall back to the default
            // with id 0.
            return dbOperations.queryForObject(
                    "SELECT id, configuration FROM scheduled_reporting WHERE id = ?",
                    new Object[]{configId},
                    (rs, rowNum) -> new SchedulerConfigurationWithId(rs.getInt("id"),
                            getSchedulerConfigurationFromJson(rs.getString("configuration"))));
        } catch (IncorrectResultSizeDataAccessException e) {
            return new SchedulerConfigurationWithId(0, getDefaultConfig());
        }
    }

    @Transactional(readOnly = true)
    public Map<Long, List<SchedulerConfigurationWithId>> getSchedulerConfigurations(boolean onlyPendingDelivery) {
        Map<Long, List<SchedulerConfigurationWithId>> configurations = new HashMap<>();
        // In both modes, rows whose next_send_time is NULL are never returned.
        dbOperations.query(
                "SELECT id, domain_id, configuration FROM scheduled_reporting WHERE next_send_time <= ?",
                (RowCallbackHandler) rs -> {
                    SchedulerConfiguration configuration = getSchedulerConfigurationFromJson(rs.getString("configuration"));
                    // A null result from getSchedulerConfigurationFromJson skips the row instead
                    // of adding a null entry.
                    if (configuration != null) {
                        long domainId = rs.getLong("domain_id");
                        if (!configurations.containsKey(domainId)) {
                            configurations.put(domainId, new ArrayList<>());
                        }
                        configurations.get(domainId).add(new SchedulerConfigurationWithId(rs.getInt("id"), configuration));
                    }
                },
                new Object[]{onlyPendingDelivery ? timeSource.getTime() : Long.MAX_VALUE});
        return configurations;
    }

    private SchedulerConfiguration getSchedulerConfigurationFromJson(String json) {
        SchedulerConfiguration configuration = JsonUtils.fromJsonQuietly(json, SchedulerConfiguration.class);

        // A blank language is replaced through copyWithLanguage with the user language id, so
        // callers always see a language set.
        if (configuration != null && StringUtils.isBlank(configuration.getLanguage())) {
            return configuration.copyWithLanguage(Language.getUserLanguageId());
        }

        return configuration;
    }

    private static SchedulerConfiguration getDefaultConfig() {
        // The default has an empty first field, a "daily" schedule, no entries, HTML export and
        // the user language.
        return new SchedulerConfiguration("", "daily", Collections.emptyList(),
                ReportExporterType.HTML, Language.getUserLanguageId());
    }

    @Transactional(readOnly = true)
    public boolean isMailServerConfigured() {
        // True only when a model exists with a non-null, non-empty server address; a missing model
        // or null address gives false.
        return Optional.ofNullable(mailServerConfigurationService.getMailServerConfigModel())
                .map(MailServerConfigModel::getServerAddress)
                .map(it -> !it.isEmpty())
                .orElse(false);
    }

    public void deleteReportConfiguration(long configId) {
        dbOperations.update("DELETE FROM scheduled_reporting WHERE id=?", new Object[]{configId});
    }

    public void updateLastAndNextSendTimes(long configId, long lastSendTime, long nextSendTime) {
        // Sets both times by config id alone, without the domain check that saveConfiguration
        // applies.
        dbOperations.update("UPDATE scheduled_reporting SET last_send_time = ?, next_send_time = ? " +
                        "WHERE id = ? ",
                new Object[]{lastSendTime, nextSendTime, configId});
    }

}
