/*
 * Builds the display text of an alert. For DIS alert OIDs that have a non-blank raw message, the
 * text comes from HostMessageDescriptionResolver. Otherwise it takes the first non-blank of the
 * localized text, the default-language text, the raw message (only for one OID suffix) and the
 * default message, and then replaces the positional placeholders %1, %2 and so on with cleaned
 * parameters. Two adapters turn a comma-separated string or an array into the list form.
 */
package com.telteno.fspms.utils;

import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.api.hostmessage.HostMessageDescriptionResolver;
import com.telteno.fspms.api.hostmessage.alerts.Alert;

import java.util.Arrays;
import java.util.List;

public class AlertMessageFormatter {

    private AlertMessageFormatter() {
    }

    public static String createAlertMessageParamsList(
            final String alert_localized, final String alert_def_lang,
            final List<String> params, final String nonLocalizedMessage,
            final String oid, final String defaultMessage
    ) {
        String alertMessage;
        // The resolver branch returns its text without any placeholder substitution.
        if (Alert.isDisAlertType(oid) && !StringUtils.isBlank(nonLocalizedMessage)) {
            alertMessage = HostMessageDescriptionResolver.getMessage(oid, nonLocalizedMessage);

        } else {
            if (!StringUtils.isBlank(alert_localized)) {
                alertMessage = alert_localized;

            } else if (!StringUtils.isBlank(alert_def_lang)) {
                alertMessage = alert_def_lang;

            } else if (oid.endsWith(".2147483647.0") && !StringUtils.isBlank(nonLocalizedMessage)) {
                alertMessage = nonLocalizedMessage;

            } else {
                alertMessage = defaultMessage;
            }

            // Substitution happens only when the text contains a % and params is non-null; an
            // empty list leaves the text unchanged.
            if (alertMessage.contains("%") && params != null) {
                // message contains percent symbol, substitute parameters

                for (int i = 1; i <= params.size(); i++) {
                    // Each parameter loses its square brackets and double quotes, and each doubled
                    // backslash becomes a single one, before it replaces the placeholder %i.
                    String item = params.get(i - 1);

                    if (item.contains("[")) {
                        item = item.replace("[", "");
                    }

                    if (item.contains("]")) {
                        item = item.replace("]", "");
                    }

                    if (item.contains("\"")) {
                        item = item.replace("\"", "");
                    }

                    if (item.contains("\\\\")) {
                        item = item.replace("\\\\", "\\");
                    }

                    // For example, "Disk %1 at %2" with ["[C:]", "\"90%\""] gives "Disk C: at
                    // 90%".
                    alertMessage = alertMessage.replace("%" + i, item);
                }
            }
        }

        return alertMessage;
    }

    public static String createAlertMessageParamsString(
            final String alert_localized, final String alert_def_lang,
            final String params, final String nonLocalizedMessage,
            final String oid, final String defaultMessage
    ) {
        // A null params string stays null, so no substitution is attempted.
        final List<String> paramsList = params != null ? StringUtils.parseCommaSeparatedValuesAsList(params) : null;
        return createAlertMessageParamsList(alert_localized, alert_def_lang, paramsList, nonLocalizedMessage, oid, defaultMessage);
    }

    public static String createAlertMessageParamsArray(
            final String alert_localized, final String alert_def_lang,
            final String[] params, final String nonLocalizedMessage,
            final String oid, final String defaultMessage
    ) {
        final List<String> paramsList = params != null ? Arrays.asList(params) : null;
        return createAlertMessageParamsList(alert_localized, alert_def_lang, paramsList, nonLocalizedMessage, oid, defaultMessage);
    }
}
