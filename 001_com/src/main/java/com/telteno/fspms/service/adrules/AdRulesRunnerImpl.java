/*
 * Runs Active Directory rules, either every enabled rule in one batch through runRules or a single
 * rule by id through runRuleNow, and never runs two rules at once. Each rule goes through
 * runRuleInt, which sends notification rules and sync rules to their own processors along with
 * credentials loaded from secure storage. The rule's success or failure time is then recorded on
 * adRules. After a batch, or after a manual run whatever its outcome, the status event is saved
 * and an unmanaged-hosts-count change event is published. Notification rules also receive the
 * GUIDs read from host status rows in the database.
 */
package com.telteno.fspms.service.adrules;

import com.telteno.common.util.NotFoundException;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fsa.ad.ldap.ObjectGuid;
import com.telteno.fspms.api.adrules.AdRule;
import com.telteno.fspms.api.adrules.AdRulesRunner;
import com.telteno.fspms.api.adrules.RuleExecutionException;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.storage.EncryptedCredentials;
import com.telteno.fspms.service.storage.SecureStorage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

/**
 *  The rules runner implementation.
 */
@Service("adRulesRunner")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AdRulesRunnerImpl implements AdRulesRunner {
    private static final Logger logger = LoggerFactory.getLogger("activeDirectoryRules");

    private final AdRulesImpl adRules;

    private final DbOperations dbOperations;

    private final SynchronizationRuleProcessor synchronizationRuleProcessor;

    private final NotificationRuleProcessor notificationRuleProcessor;

    private final TimeSource timeSource;

    private final SecureStorage secureStorage;

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Serializes rule execution: runRules locks once per rule, so a manual run can slip in between
     * two batch rules, while runRuleNow uses tryLock and fails at once instead of waiting.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Constructor.
     */
    public AdRulesRunnerImpl(AdRulesImpl adRules,
            DbOperations dbOperations,
            SynchronizationRuleProcessor synchronizationRuleProcessor,
            NotificationRuleProcessor notificationRuleProcessor,
            TimeSource timeSource,
            SecureStorage secureStorage,
            ApplicationEventPublisher eventPublisher) {
        this.adRules = adRules;
        this.dbOperations = dbOperations;
        this.synchronizationRuleProcessor = synchronizationRuleProcessor;
        this.notificationRuleProcessor = notificationRuleProcessor;
        this.timeSource = timeSource;
        this.secureStorage = secureStorage;
        this.eventPublisher = eventPublisher;
    }

    /**
     * A rule that throws RuleExecutionException is logged and stamped as failed, and the loop goes
     * on to the next rule; any other exception ends the batch.
     */
    public void runRules() {
        adRules.getRules().stream()
                .filter(AdRule::isEnabled)
                .forEach(rule -> {
                    lock.lock();
                    try {
                        logger.info("Starting to process the rule " + rule);
                        runRuleInt(rule);
                        logger.info("Rule was successfully processed");
                    } catch (RuleExecutionException ex) {
                        logger.info("Failed to process the rule " + rule, ex);
                        adRules.setRuleExecutionFailure(rule.getRuleId(), timeSource.getTime());
                    } finally {
                        lock.unlock();
                    }
                });

        // The status is saved once for the whole batch, under the lock so it cannot interleave
        // with a manual run.
        lock.lock();
        try {
            adRules.saveStatusEvent();
            eventPublisher.publishEvent(UnmanagedHostsCountChangeEvent.INSTANCE);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void runRuleNow(int ruleId) throws RuleExecutionException {
        // Fails immediately when any rule, batch or manual, holds the lock, so the caller gets an
        // error instead of blocking.
        if (!lock.tryLock()) {
            throw new RuleExecutionException(ResourceUtils.getResourceString("anotherRuleIsBeingExecuted"));
        }
        AdRule rule = null;
        try {
            rule = adRules.getRule(ruleId);
            logger.info("Starting to process manually triggered rule " + rule);
            runRuleInt(rule);
            logger.info("Rule was successfully processed");
        } catch (RuleExecutionException ex) {
            logger.error("Failed to process the rule " + rule, ex);
            adRules.setRuleExecutionFailure(rule.getRuleId(), timeSource.getTime());
            throw ex;
        } catch (NotFoundException ex) {
            // An unknown id has no rule to stamp, so it only becomes a RuleExecutionException
            // whose message includes the id.
            throw new RuleExecutionException(ResourceUtils.getResourceString("ruleNotFound", new Object[]{ruleId}));
        } finally {
            // Runs on success, failure and unknown id alike, before the unlock, so the status is
            // written while no other rule can start.
            adRules.saveStatusEvent();
            eventPublisher.publishEvent(UnmanagedHostsCountChangeEvent.INSTANCE);

            lock.unlock();
        }
    }

    private void runRuleInt(AdRule rule) throws RuleExecutionException {
        if (rule.isNotificationRule()) {
            runNotificationRule(rule).log(logger);
        } else {
            runSyncRule(rule).log(logger);
        }
        // Reached only when the processor returned without throwing; any failure skips this and is
        // stamped by the caller instead.
        adRules.setRuleExecutionSuccess(rule.getRuleId(), timeSource.getTime());
    }

    private AdRuleResults runNotificationRule(AdRule rule) throws RuleExecutionException {
        EncryptedCredentials credentials = getEncryptedCredentials(rule);
        return notificationRuleProcessor.process(rule, credentials, getManagedAndPendingHostsGuids());
    }

    private EncryptedCredentials getEncryptedCredentials(AdRule rule) throws RuleExecutionException {
        try {
            // A credentials id that secure storage cannot resolve becomes a rule failure instead
            // of escaping as NotFoundException.
            return new EncryptedCredentials(secureStorage, rule.getCredentialsId());
        } catch (NotFoundException ex) {
            // credentials has been not found by the CredentialsId
            throw new RuleExecutionException(
                    ResourceUtils.getResourceString("ruleExecutionFailureSecureStorageProblem"));
        }
    }

    /**
     * Returns the GUIDs stored in the status info of all hosts in the domain tree
     * (i.e. hosts with the managed or pending status).
     */
    Set<ObjectGuid> getManagedAndPendingHostsGuids() {
        Set<ObjectGuid> guids = new HashSet<>();

        // Selects the status values of HOST nodes in the domain tree whose status entry carries
        // the given OID, which is the same OID key that DomainMatcher reads from host status info.
        String query = "SELECT value FROM domain_tree dt "
                + "JOIN status st ON dt.id = st.domain_id "
                + "JOIN oid_dictionary od ON st.oid_id = od.id "
                + "WHERE dt.node_type = 'HOST' AND od.oid = ?";
        Object[] params = {"1.3.6.1.4.1.2213.11.2.90.70"};

        dbOperations.query(query, (RowCallbackHandler) rs -> {
            String value = rs.getString("value");
            // Null values are skipped, and the set drops duplicate GUIDs.
            if (value != null) {
                guids.add(ObjectGuid.objectGuid(value));
            }
        }, params);

        return guids;
    }

    private AdRuleResults runSyncRule(AdRule rule) throws RuleExecutionException {
        List<Integer> overridingRules = adRules.getOverridingRules(rule);
        // A sync rule overridden by any other rule is disabled and reported as a failure, and its
        // processor is never called.
        if (overridingRules.size() > 0) {
            adRules.enableRule(rule.getRuleId(), false);
            throw new RuleExecutionException(ResourceUtils.getResourceString("ruleWasDisabledBecauseItIsOverridden"));
        }

        EncryptedCredentials credentials = getEncryptedCredentials(rule);
        return synchronizationRuleProcessor.process(rule, credentials);
    }
}
