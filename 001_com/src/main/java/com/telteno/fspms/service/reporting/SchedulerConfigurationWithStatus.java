/*
 * Builds the status text for one report-sending configuration: when it was last sent, when it will
 * be sent next, and a warning when the recipient list is malformed. Both parts come from resource
 * strings, and the next-send part compares the stored time with the current time from the injected
 * TimeSource. A stored time of zero means no such time exists.
 */
package com.telteno.fspms.service.reporting;

import com.telteno.common.net.EmailAddressUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.DateUtils;
import com.telteno.common.util.time.TimeSource;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

public class SchedulerConfigurationWithStatus implements Serializable {
    /**
     * Shows only the date, in the JVM default zone; the time of day printed beside it is the fixed
     * text 22:00.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
    private static final long serialVersionUID = -2813619969065075832L;
    private final SchedulerConfiguration schedulerConfiguration;
    private final long lastSendTime;
    private final long nextSendTime;
    private final TimeSource timeSource;
    private final int id;

    public SchedulerConfigurationWithStatus(int id, SchedulerConfiguration schedulerConfiguration, long lastSendTime, long nextSendTime, TimeSource timeSource) {
        this.id = id;
        this.schedulerConfiguration = schedulerConfiguration;
        this.lastSendTime = lastSendTime;
        this.nextSendTime = nextSendTime;
        this.timeSource = timeSource;
    }

    public int getId() {
        return id;
    }

    public SchedulerConfiguration getSchedulerConfiguration() {
        return schedulerConfiguration;
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    public long getNextSendTime() {
        return nextSendTime;
    }

    public String getStatusMessage() {
        return ResourceUtils.getResourceString("statusMessageFormat", getLastSentTimeMessage(), getNextSendTimeMessage());
    }

    public String getInvalidFormatMessage() {
        // Empty or null recipients give no warning here; that case shows up in the next-send
        // message instead.
        if(!StringUtils.isEmpty(schedulerConfiguration.getRecipients())){
            // Recipients form one semicolon-separated string validated as a whole, so a single bad
            // entry flags the configuration.
            if (!EmailAddressUtils.isValidEmailAddressList(schedulerConfiguration.getRecipients(), ";")) {
                return ResourceUtils.getResourceString("wrongEmails") + ". ";
            }
        }
        return "";
    }

    private String getLastSentTimeMessage() {
        if (lastSendTime == 0) {
            return ResourceUtils.getResourceString("neverSent");
        }
        return ResourceUtils.getResourceString("lastSendTime",
                DateUtils.yearToMinutesFormatter.withZone(DateUtils.systemTimeZone).format(Instant.ofEpochMilli(lastSendTime)));
    }

    private String getNextSendTimeMessage() {
        // The first matching case wins: missing recipients, then no reports, then no next time.
        if (StringUtils.isEmpty(schedulerConfiguration.getRecipients())) {
            return ResourceUtils.getResourceString("noRecipients");
        }
        if (schedulerConfiguration.getReports().isEmpty()) {
            return ResourceUtils.getResourceString("noReports");
        }
        if (nextSendTime == 0) {
            return ResourceUtils.getResourceString("nextSentTimeUndefined");
        }
        ZonedDateTime nextSendDateTime = DateUtils.getZonedDateTime(nextSendTime);
        ZonedDateTime now = DateUtils.getZonedDateTime(timeSource.getTime());
        // Same day is tested before future, so a send time earlier today that has already passed
        // still reads as today; only a time on an earlier day reaches the nextSendAttempt message.
        if (isToday(nextSendTime)) {
            return ResourceUtils.getResourceString("nextSendTime", ResourceUtils.getResourceString("today"), "22:00");
        } else if (nextSendDateTime.isAfter(now)) {
            return ResourceUtils.getResourceString("nextSendTime",
                    DATE_FORMATTER.format(nextSendDateTime), "22:00");
        }
        return ResourceUtils.getResourceString("nextSendAttempt");
    }

    private boolean isToday(long timeAsLong) {
        ZonedDateTime now = DateUtils.getZonedDateTime(timeSource.getTime());
        ZonedDateTime time = DateUtils.getZonedDateTime(timeAsLong);
        // A calendar-day match on year and day of year, not a 24-hour window.
        return time.getYear() == now.getYear() && time.getDayOfYear() == now.getDayOfYear();
    }
}
