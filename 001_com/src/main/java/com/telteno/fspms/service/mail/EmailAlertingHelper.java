/*
 * Reads email alerting settings and turns the semicolon-separated recipient string into a list.
 * The constants are the system configuration keys. The SystemConfig overload fetches the
 * recipients setting and hands it to the String overload.
 */
package com.telteno.fspms.service.mail;

import com.telteno.common.sysconf.Setting;
import com.telteno.common.sysconf.SystemConfig;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class to make accessing specific configuration settings of Email Alerting easier.
 */
public class EmailAlertingHelper {

    public static final String EMAIL_ALERTS_RECIPIENT_EMAILS = "fspms.alerting.recipientEmails";
    public static final String EMAIL_ALERTS_MODE = "fspms.alerting.mode";
    public static final String EMAIL_ALERTS_ENABLED = "fspms.alerting.enabled";
    public static final String EMAIL_ALERTS_MINIMUM_SEVERITY = "fspms.alerting.severity";
    public static final String EMAIL_ALERTS_BATCH_SIZE = "fspms.alerting.batchSize.email";
    public static final String EMAIL_ALERTS_LANGUAGE = "fspms.alerting.language";

    /**
     * Setting is satisfied by a lambda that returns the key, so these constants can be passed
     * straight to SystemConfig.getSetting.
     */
    public static final Setting EMAIL_ALERTS_RECIPIENT_EMAILS_SETTING = () -> EMAIL_ALERTS_RECIPIENT_EMAILS;
    public static final Setting EMAIL_ALERTS_ENABLED_SETTING = () -> EMAIL_ALERTS_ENABLED;


    public static List<String> getEmailAlertRecipients(SystemConfig systemConfig) {
        return getEmailAlertRecipients(systemConfig.getSetting(EMAIL_ALERTS_RECIPIENT_EMAILS_SETTING));
    }
    public static List<String> getEmailAlertRecipients(String allRecipients) {
        // Null, empty or whitespace-only input gives an empty list; otherwise the string is split
        // on ';' and each piece is trimmed, so " a ; b" gives "a" and "b", while an inner empty
        // piece as in "a;;b" stays as "".
        if (!StringUtils.isBlank(allRecipients)) {
            return Stream.of(allRecipients.split(";"))
                    .map(String::trim)
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }
}
