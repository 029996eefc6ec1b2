/*
 * Renders the HTML body of an alert notification email from a list of alert messages through a
 * Thymeleaf template. composeEmail turns each alert into an AlertEmailEntry through toEmailEntry,
 * which splits the alert's domain tree path and formats its timestamp in the zone held by the
 * instance. It then fills the template context with localized strings and processes "alert.html".
 * The summary sentence at the top of the body is built from resource strings and changes when the
 * list holds only part of the alerts.
 */
package com.telteno.fspms.service.mail;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.alert.AlertMessage;
import com.telteno.fspms.alert.server.AlertInfo;
import com.telteno.fspms.api.hostmessage.Severity;
import com.google.common.annotations.VisibleForTesting;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring5.SpringTemplateEngine;

public class AlertEmailBodyGenerator {

    /**
     * The trailing "xxxxx" prints the zone offset as hours and minutes with a colon, such as
     * "+02:00"; a zero offset prints as "+00:00" rather than "Z".
     */
    private static DateTimeFormatter ALERT_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss xxxxx");

    /**
     * Immutable flat view of one alert that holds only preformatted strings, which the template
     * reads through the public fields.
     */
    public static final class AlertEmailEntry {

        public final String severity;
        public final String description;
        public final String message;
        public final String time;
        public final String parentPath;
        public final String domainName;

        public AlertEmailEntry(String severity, String description, String message, String time, String parentPath, String domainName) {
            this.severity = severity;
            this.description = description;
            this.message = message;
            this.time = time;
            this.parentPath = parentPath;
            this.domainName = domainName;
        }

        public String[] splitByCommercialAt(String strToSplit) {
            return strToSplit.split("(?=@)");
        }

    }

    private final SpringTemplateEngine emailTemplateEngine;
    private final ZoneId timeZone;

    /**
     * Alert times are formatted in the JVM's default zone; the package-private constructor lets
     * tests fix the zone.
     */
    public AlertEmailBodyGenerator(SpringTemplateEngine emailTemplateEngine) {
        this(emailTemplateEngine, ZoneId.systemDefault());
    }

    @VisibleForTesting
    AlertEmailBodyGenerator(SpringTemplateEngine emailTemplateEngine, ZoneId timeZone) {
        this.emailTemplateEngine = emailTemplateEngine;
        this.timeZone = timeZone;
    }

    /**
     * Fills the context with totalCount, the converted entries under "alerts", a composed
     * "bodyStart" sentence and the localized "from", "details" and "footer" strings, then renders
     * "alert.html" with it.
     */
    public String composeEmail(List<? extends AlertMessage> alerts, long totalCount, Severity minimumSeverity, Locale locale) {
        Context context = new Context();

        context.setVariable("totalCount", totalCount);
        context.setVariable("alerts",
                alerts.stream()
                        .map(alert -> toEmailEntry(alert, locale))
                        .collect(Collectors.toList())
        );
        int alertSize = alerts.size();
        // When the list is one chunk of a larger set, for example 50 alerts out of 120, the
        // "oneChunkOfMany" text built from 50 and 120 fills the sentence; when all alerts are
        // present, the plain count is passed instead.
        StringBuilder bodyStart = new StringBuilder(ResourceUtils.getResourceString("bodyStart", locale,
                alertSize < totalCount ?
                        ResourceUtils.getResourceString("oneChunkOfMany", locale, alertSize, totalCount) :
                        alertSize
        ));
        bodyStart.append(getSeverityString(minimumSeverity, locale));
        // Only a partial chunk gets the "bodyStartFooter" text, joined with a space after the
        // severity phrase.
        if (alertSize < totalCount) {
            bodyStart.append(" ").append(ResourceUtils.getResourceString("bodyStartFooter", locale));
        }
        context.setVariable("bodyStart", bodyStart.toString());
        context.setVariable("from", ResourceUtils.getResourceString("from", locale));
        context.setVariable("detailsString", ResourceUtils.getResourceString("details", locale));
        context.setVariable("footer", ResourceUtils.getResourceString("footer", locale));

        return emailTemplateEngine.process("alert.html", context);
    }

    /**
     * INFO adds nothing, SECURITY_ALERT names only that severity, and every other value is phrased
     * as that severity and higher through the nested "severityAndHigher" string.
     */
    private String getSeverityString(Severity severity, Locale locale) {
        switch (severity) {
            case INFO:
                return "";
            case SECURITY_ALERT:
                return ResourceUtils.getResourceString("withSeverity", locale, severity.getName(locale));
            default:
                return ResourceUtils.getResourceString("withSeverity", locale, ResourceUtils.getResourceString("severityAndHigher", locale, severity.getName(locale)));
        }
    }

    @VisibleForTesting
    AlertEmailEntry toEmailEntry(AlertMessage alertMessage, Locale locale) {
        Pair<String, String> pathAndName = splitPathAndName(alertMessage.getAlertSource().domainTreePath);
        AlertInfo alertInfo = alertMessage.getAlertInfo(locale);
        // The severity label is looked up by numeric level under "severity.<level>", the
        // description and message come from the locale-specific AlertInfo, and the time uses the
        // instance zone, not the locale.
        return new AlertEmailEntry(
                ResourceUtils.getResourceString("severity." + alertMessage.getSeverity().getLevel(), locale),
                alertInfo.getDescription(),
                alertInfo.getMessage(),
                formatTime(alertMessage.getTime(), timeZone),
                pathAndName.getLeft(),
                pathAndName.getRight()
        );
    }

    @VisibleForTesting
    Pair<String, String> splitPathAndName(String fullPath) {
        // Everything up to and including the last '/' is the parent path: "/root/sub/leaf" gives
        // "/root/sub/" and "leaf"; with no '/', i is -1, so the parent is "" and the whole string
        // is the name; a trailing '/' leaves the name empty.
        int i = fullPath.lastIndexOf('/');
        String parentPath = fullPath.substring(0, i + 1);
        String domainName = fullPath.substring(i + 1, fullPath.length());
        return Pair.of(parentPath, domainName);
    }

    @VisibleForTesting
    String formatTime(long timestamp, ZoneId timeZone) {
        return ALERT_TIME_FORMATTER.format(Instant.ofEpochMilli(timestamp).atZone(timeZone));
    }


}
