/*
 * Writes policy changes to an SLF4J logger chosen by name. Collectors are registered with
 * addPolicyChanges. logPolicyChanges later writes one header naming the user, then one line per
 * recorded change, in collector order and then record order. Nothing is written when no collector
 * holds a change.
 */
package com.telteno.fspms.service.policy;

import com.telteno.common.lang.StringUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PolicyAuditLogger {
    private Logger auditLogger;
    private final List<PolicyAuditCollector> auditCollectors = new ArrayList<>();
    private final String userName;

    public PolicyAuditLogger(String userName, String logFileName) {
        this(userName, LoggerFactory.getLogger(logFileName));
    }

    @VisibleForTesting
    PolicyAuditLogger(String userName, Logger logger) {
        this.userName = userName;
        this.auditLogger = logger;
    }

    public void addPolicyChanges(PolicyAuditCollector collector) {
        auditCollectors.add(Objects.requireNonNull(collector));
    }

    public void logPolicyChanges() {
        if (!isEmpty()) {
            auditLogger.info("User=\"{}\" applied the following policy changes:", userName);

            // Example: collector "firewall" with record {oid=a, value=1} logs type="firewall",
            // oid="a", value="1". The line is collapsed to a single line with single spaces, and
            // fields follow the map's insertion order.
            auditCollectors.forEach(auditCollector -> auditCollector.getAuditValueChanges().forEach(args ->
                                                                                                            auditLogger.info(
                                                                                                                    StringUtils.convertToSingleSpaceAndSingleLine("type=\"" + auditCollector.getName() + "\", " + args.entrySet().stream()
                                                                                                                            .map(entry -> entry.getKey() + "=\"" + entry.getValue() + "\"")
                                                                                                                            .collect(Collectors.joining(", ")))
                                                                                                            )
            ));
        }
    }

    public boolean isEmpty() {
        // allMatch is true on an empty stream, so with no collectors registered this also reports
        // empty.
        return auditCollectors.stream().allMatch(collector -> collector.getAuditValueChanges().isEmpty());
    }
}
