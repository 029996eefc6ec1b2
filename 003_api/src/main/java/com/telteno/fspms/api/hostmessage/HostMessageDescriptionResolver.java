/*
 * Turns an alert oid into readable text. When a MIB is given, the node found under the oid in the
 * MIB's latest version supplies the name or trap message. Without a MIB, or when the lookup or
 * name yields null, the text comes from resource keys built from the oid, with a localized
 * "unknownAlert" string as the default. Overloads without a locale use
 * ResourceUtils.getResourceLocale().
 */
package com.telteno.fspms.api.hostmessage;

import NortaZo.TelteNo.mib.MIB;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBTrap;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.mib.AlertMibNode;

import java.util.Locale;
import java.util.Optional;

public class HostMessageDescriptionResolver {

    public static String getDescription(final MIB mib, String oid) {
        return getDescription(mib, oid, ResourceUtils.getResourceLocale());
    }

    public static String getDescription(final MIB mib, String oid, Locale locale) {
        return Optional.ofNullable(mib)
                .map(mi -> mi.getNode(oid, mi.getLatestVersion()))
                .map(MIBNode::getName)
                .orElseGet(() -> ResourceUtils.getResourceStringOrDefault(HostMessageDescriptionResolver.class, oid + ".description",
                        ResourceUtils.getResourceString("unknownAlert", locale, oid), locale));
    }

    public static String getMessage(final MIB mib, final Alert alert) {
        // DIS alerts use the parameters from getMessageParamsForDisAlert, and all other alerts use
        // getMessageParams.
        return getTrapMessage(mib, alert.getOid(), alert.isDisAlert() ? alert.getMessageParamsForDisAlert() : alert.getMessageParams());
    }

    /**
     * Uses no MIB at all. Parameters come from the static DIS helper on Alert, and the text comes
     * from resources only.
     */
    public static String getMessage(final String oid, String jsonDetails) {
        return getLocalizedMessage(oid, Alert.getMessageParamsForDisAlert(oid, jsonDetails));
    }

    public static String getTrapMessage(final MIB mib, final String oid, final String[] messageParams) {
        return getTrapMessage(mib, oid, messageParams, ResourceUtils.getResourceLocale());
    }

    /**
     * The node is cast to MIBTrap, so the oid must name a trap node. If parametrizeMessage throws
     * IllegalArgumentException, the raw trap message is returned unfilled. In the fallback branch,
     * messageParams are passed on to the resource lookup.
     */
    public static String getTrapMessage(final MIB mib, final String oid, final String[] messageParams, Locale locale) {
        return Optional.ofNullable(mib)
                .map(m -> (MIBTrap) m.getNode(oid, m.getLatestVersion()))
                .map(trapNode -> {
                    try {
                        return AlertMibNode.parametrizeMessage(trapNode.getMessage(), messageParams, ResourceUtils.getResourceString("defaultParameter", locale));
                    } catch (IllegalArgumentException ex) {
                        return trapNode.getMessage();
                    }
                })
                .orElseGet(() -> ResourceUtils.getResourceStringOrDefault(HostMessageDescriptionResolver.class, oid + ".message",
                        ResourceUtils.getResourceString("unknownAlert", locale, oid), locale,
                        messageParams));
    }

    /**
     * The cast passes the String array as the varargs array itself, so each element becomes one
     * format argument for the "<alertType>.message" resource.
     */
    public static String getLocalizedMessage(final String alertType, final String[] messageParams) {
        return ResourceUtils.getOptionalResourceString(HostMessageDescriptionResolver.class, alertType + ".message",
                (Object[]) messageParams);
    }

}
