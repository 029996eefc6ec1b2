/*
 * Adapts a stored host Alert and its domain ID to AlertMessage, reading most values straight from
 * the alert. Source and localized text are resolved lazily and cached by the base class; text
 * prefers the alert's MIB node and falls back to the generic resolver. The identifier and custom
 * properties are derived anew on each call from the MIB tree, infection data and the resolved
 * source.
 */
package com.telteno.fspms.alert;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.alert.server.AlertInfo;
import com.telteno.fspms.api.hostmessage.HostMessageDescriptionResolver;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.mib.Mib;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.service.hostmessage.InfectionAlert;
import com.telteno.fspms.utils.AlertMessageFormatter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class HostAlert extends AlertMessageBase {

    private final Alert alert;
    private final long domainId;
    private final AlertSourceResolver alertSourceResolver;
    private final Supplier<Mibs> mibsSupplier;

    public HostAlert(Alert alert, long domainId, AlertSourceResolver alertSourceResolver,
            Supplier<Mibs> mibsSupplier) {
        this.alert = alert;
        this.domainId = domainId;
        this.alertSourceResolver = alertSourceResolver;
        this.mibsSupplier = mibsSupplier;
    }

    public long getId() {
        return alert.getId();
    }

    public long getDomainId() {
        return domainId;
    }

    @Override
    public Severity getSeverity() {
        return alert.getSeverity();
    }

    @Override
    public long getTime() {
        return alert.getTime();
    }

    @Override
    public String getUsername() {
        return alert.getUserName();
    }

    @Override
    public String getOid() {
        return alert.getOid();
    }

    @Override
    protected AlertSourceResolver.AlertSource fetchAlertSource() {
        // The source is resolved from the alert's product OID, not the alert OID.
        return alertSourceResolver.determine(domainId, alert.getProductOid());
    }

    @Override
    @NotNull
    public AlertInfo fetchAlertInfo(Locale locale) {
        // When the MIB tree has no node for the alert OID, the base lookup is used instead, which
        // reads parameters through the overridden getMessageParams.
        return mibsSupplier.get()
                .getOptionalAlertNode(alert.getOid())
                .map(alertNode -> {
                    // Formats the node's message with the alert's own parameters and non-localized
                    // message; the unknownAlert resource text, looked up with the locale and alert
                    // OID, is also passed to the formatter.
                    String messageParams = AlertMessageFormatter.createAlertMessageParamsArray("",
                            alertNode.getMessage(),
                            alert.getMessageParams(),
                            alert.getNonLocalizedMessage(),
                            alert.getOid(),
                            ResourceUtils.getResourceString(HostMessageDescriptionResolver.class, "unknownAlert",
                                    new Object[]{locale, alert.getOid()}));
                    return new AlertInfo(StringUtils.normalizeNullToEmpty(messageParams),
                            StringUtils.normalizeNullToEmpty(alertNode.getName()));
                })
                .orElseGet(() -> super.fetchAlertInfo(locale));
    }

    @Override
    public String getIdentifier() {
        final String componentOid = alert.getProductOid();
        // With a MIB for the product OID, the identifier is its lower-cased code name and the trap
        // number, e.g. code name AB and trap 7 give ab:7; otherwise it is the raw alert OID.
        return mibsSupplier.get()
                .getOptionalNode(Mib.class, componentOid, -1)
                .map(mib -> StringUtils.toLowerCase(mib.getCodeName()) + ":" + alert.getTrapNumber())
                .orElse(alert.getOid());
    }

    @Override
    public Map<String, String> getCustomProperties() {
        Map<String, String> properties = new HashMap<>();
        // Attached infection data takes precedence; without it the alert OID alone decides, and a
        // null result means no infection properties are added.
        InfectionAlert infectionAlert = alert.getInfectionData()
                .map(infectionData -> InfectionAlert.fromInfectionData(alert.getOid(), infectionData))
                .orElseGet(() -> InfectionAlert.isInfectionAlert(alert.getOid()));
        if (infectionAlert != null) {
            String[] params = alert.getMessageParams();
            properties.put("infectedObject",
                    StringUtils.normalizeNullToEmpty(infectionAlert.getObjectDescription(params)));
            properties.put("malwareName",
                    StringUtils.normalizeNullToEmpty(infectionAlert.getInfectionName(params)));
            properties.put("action", StringUtils.normalizeNullToEmpty(infectionAlert.getActionPerformed(params).name()));
        }

        AlertSourceResolver.AlertSource alertSource = getAlertSource();
        // A null source is reported as N/A instead of leaving the key out.
        String domainTreePath = alertSource != null ? alertSource.domainTreePath : "N/A";
        properties.put("domainTreePath", domainTreePath);
        return properties;
    }

    @Override
    public String[] getMessageParams() {
        // Alerts flagged by isDisAlert supply a separate parameter array.
        return alert.isDisAlert() ? alert.getMessageParamsForDisAlert() : alert.getMessageParams();
    }

    @Override
    public String getNonLocalizedMessage() {
        return alert.getNonLocalizedMessage();
    }

}
