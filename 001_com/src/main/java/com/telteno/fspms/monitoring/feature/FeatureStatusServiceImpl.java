/*
 * Tracks the health of each feature from a stream of feature events, and persists and broadcasts
 * only the events that change its state. On construction it replays the latest stored events into
 * the shared FeatureStatusHolderStorage. After that, saveEvent stamps each event with the clock
 * and lets the storage decide whether it is significant; a significant event is saved and the
 * resulting FeatureStatus is published. All reads and writes synchronize on the storage object, so
 * status queries never see a half-applied event.
 */
package com.telteno.fspms.monitoring.feature;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.spring.transaction.TransactionExtensionsKt;
import com.telteno.fspms.api.monitoring.feature.FeatureEvent;
import com.telteno.fspms.api.monitoring.feature.FeatureEventType;
import com.telteno.fspms.api.monitoring.feature.FeatureStatus;
import com.telteno.fspms.api.monitoring.feature.FeatureStatusService;
import com.telteno.fspms.api.monitoring.feature.FeatureType;
import com.telteno.fspms.api.monitoring.feature.ForwardingConfigStatus;

import java.time.Clock;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionOperations;

@Service("featureStatusService")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Transactional
public class FeatureStatusServiceImpl implements FeatureStatusService {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final FeatureStatusRepository featureStatusRepository;
    private final FeatureStatusHolderStorage featureStatusHolderStorage;
    private final ApplicationEventPublisher eventPublisher;
    private final Clock clock;

    public FeatureStatusServiceImpl(FeatureStatusRepository featureStatusRepository,
                                    FeatureStatusHolderStorage featureStatusHolderStorage,
                                    TransactionOperations transactionOperations,
                                    ApplicationEventPublisher eventPublisher,
                                    Clock clock) {
        this.featureStatusRepository = featureStatusRepository;
        this.featureStatusHolderStorage = featureStatusHolderStorage;
        this.eventPublisher = eventPublisher;
        this.clock = clock;

        // The initial load goes through TransactionOperations because calls on this from the
        // constructor bypass the Spring proxy, so the class-level @Transactional would not apply
        // to them.
        transactionOperations.execute(TransactionExtensionsKt.asTransactionCallback(this::initFeatureStatuses));
    }

    private void initFeatureStatuses() {
        try {
            Set<FeatureEvent> latestFeatureEvents = featureStatusRepository.findLatestFeatureEvents();
            latestFeatureEvents.forEach(featureStatusHolderStorage::update);
        } catch (RuntimeException ex) {
            logger.error("Possible events log table corruption", ex);
        }
    }

    @Override
    public void saveEvent(FeatureType featureType, FeatureEventType featureEventType) {
        saveEvent(featureType, featureEventType, Collections.emptyMap());
    }

    @Override
    public void saveEvent(FeatureType featureType, FeatureEventType featureEventType, Map<String, String> attributes) {
        // Holding the lock across update, save and publish keeps the stored order of significant
        // events the same as the order in which the storage applied them.
        synchronized (featureStatusHolderStorage) {
            FeatureEvent featureEvent = new FeatureEvent(clock.millis(), featureType, featureEventType, attributes);

            boolean significantEvent = featureStatusHolderStorage.update(featureEvent);
            if (significantEvent) {
                featureStatusRepository.save(featureEvent);
                // Publishes the status as it stands after the update; Java monitors are reentrant,
                // so the nested lock in getFeatureStatus does not block here.
                eventPublisher.publishEvent(getFeatureStatus(featureType));
            }
        }
    }

    public FeatureStatus getFeatureStatus(FeatureType featureType) {
        synchronized (featureStatusHolderStorage) {
            return new FeatureStatus(featureType, featureStatusHolderStorage.isHealthy(featureType));
        }
    }

    /**
     * Merges per-domain forwarding health for email and syslog into one record for each domain id
     * found in either map.
     */
    public List<ForwardingConfigStatus> getForwardingConfigStatuses() {
        synchronized (featureStatusHolderStorage) {
            Map<FeatureType, Map<Long, Boolean>> statuses = featureStatusHolderStorage.getForwardingStatusesByDomain();
            Map<Long, Boolean> emailStatuses = statuses.getOrDefault(FeatureType.EMAIL, Collections.emptyMap());
            Map<Long, Boolean> syslogStatuses = statuses.getOrDefault(FeatureType.SYSLOG, Collections.emptyMap());

            return FCollections.joinAsSet(emailStatuses.keySet(), syslogStatuses.keySet())
                    .stream()
                    .map(domainId -> {
                        // A domain known to only one feature counts as healthy for the other. For
                        // example, email {1=false} and syslog {2=false} give (1, false, true) and
                        // (2, true, false).
                        Boolean emailHealthy = emailStatuses.getOrDefault(domainId, Boolean.TRUE);
                        Boolean syslogHealthy = syslogStatuses.getOrDefault(domainId, Boolean.TRUE);

                        return new ForwardingConfigStatus(domainId, emailHealthy, syslogHealthy);
                    })
                    .collect(Collectors.toList());
        }
    }
}
