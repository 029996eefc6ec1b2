/*
 * Mirrors an Active Directory subtree, fetched over LDAP, into the domain tree under a rule's
 * target domain. process fetches and counts the AD tree outside any transaction, then runs
 * synchronizeDomainTree inside one. That step updates the target domain, then walks the AD tree
 * recursively, matching each AD item to an existing domain or host. It creates composite domains
 * for unmatched containers, moves matched ones under the right parent and records unmatched
 * computers as unmanaged hosts. Finally it deletes every domain or host under the target whose
 * GUID was not seen in the walk, and all changes are reported through one shared AdRuleResults.
 */
package com.telteno.fspms.service.adrules;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fsa.ad.ldap.AdTreeSupplier;
import com.telteno.fsa.ad.ldap.AdTreeSupplierImpl;
import com.telteno.fsa.ad.ldap.Computer;
import com.telteno.fsa.ad.ldap.Credentials;
import com.telteno.fsa.ad.ldap.LdapDirectoryService;
import com.telteno.fsa.ad.ldap.LdapException;
import com.telteno.fsa.ad.ldap.LdapItem;
import com.telteno.fsa.ad.ldap.ObjectGuid;
import com.telteno.fspms.api.adrules.AdRule;
import com.telteno.fspms.api.adrules.RuleExecutionException;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.DomainVisitor;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.NewHostsReader;
import com.telteno.fspms.api.domain.operation.AddDomains;
import com.telteno.fspms.api.domain.operation.MoveDomains;
import com.telteno.fspms.api.domain.operation.UpdateDomains;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

@Component
public class SynchronizationRuleProcessor {
    private final DomainTree domainTree;
    private final AdTreeSupplier treeSupplier;
    private final AdContainerAddressResolver addressResolver;
    private final UnmanagedHostsStorage unmanagedHosts;
    private final DbOperations dbOperations;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Builds the LDAP tree supplier and the container address resolver from one directory service;
     * the package-private constructor lets both be injected instead.
     */
    @Inject
    public SynchronizationRuleProcessor(DomainTree domainTree,
                                        UnmanagedHostsStorage unmanagedHosts,
                                        DbOperations dbOperations,
                                        LdapDirectoryService ldapDirectoryService,
                                        ApplicationEventPublisher eventPublisher) {
        this(domainTree, new AdTreeSupplierImpl(ldapDirectoryService), new AdContainerAddressResolver(ldapDirectoryService), unmanagedHosts, dbOperations, eventPublisher);
    }

    @VisibleForTesting
    SynchronizationRuleProcessor(DomainTree domainTree,
                                 AdTreeSupplier treeSupplier,
                                 AdContainerAddressResolver addressResolver,
                                 UnmanagedHostsStorage unmanagedHosts,
                                 DbOperations dbOperations,
                                 ApplicationEventPublisher eventPublisher) {
        this.treeSupplier = treeSupplier;
        this.domainTree = domainTree;
        this.addressResolver = addressResolver;
        this.unmanagedHosts = unmanagedHosts;
        this.dbOperations = dbOperations;
        this.eventPublisher = eventPublisher;
    }

    /**
     * The AD tree is fetched and counted before the transaction starts, so the LDAP calls run
     * outside it. Checked RuleExecutionExceptions cannot leave the callback, because
     * doInTransactionWithoutResult declares none, so they are wrapped in the unchecked
     * CheckedExceptionWrapper. They are then unwrapped here; any other wrapped cause is rethrown
     * still wrapped.
     */
    public AdRuleResults process(final AdRule rule, final Credentials credentials) throws RuleExecutionException {
        Objects.requireNonNull(rule.getTargetDomainId());
        final AdRuleResults results = new AdRuleResults();
        final Domain targetDomain = getTargetDomain(rule);
        final LdapItem adTree = retrieveAdTree(rule, credentials);
        results.foundAdHosts(calculateComputers(adTree));
        try {
            dbOperations.getTransactionOperations().execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    try {
                        synchronizeDomainTree(rule, targetDomain, adTree, results);
                    } catch (RuleExecutionException e) {
                        throw new CheckedExceptionWrapper(e);
                    }
                }
            });
        } catch (CheckedExceptionWrapper e) {
            e.rethrowIfIs(RuleExecutionException.class);
            throw e;
        }
        return results;
    }

    /**
     * Counts COMPUTER leaves by depth-first recursion; a computer's children are never visited.
     * For example, a root holding one container with two computers plus one computer directly
     * returns 3.
     */
    private int calculateComputers(LdapItem item) {
        if (item.getObjectType() == LdapItem.ObjectType.COMPUTER) {
            return 1;
        }
        int computersCount = 0;
        for (LdapItem child : item.getChildren()) {
            computersCount += calculateComputers(child);
        }
        return computersCount;

    }

    private Domain getTargetDomain(AdRule rule) throws RuleExecutionException {
        Optional<Domain> targetDomain = domainTree.getDomain(rule.getTargetDomainId());
        return targetDomain.orElseThrow(() -> new RuleExecutionException(ResourceUtils.getResourceString("missingTargetDomain")));
    }

    /**
     * The root must not be a computer, because the walk treats the root as a container whose
     * children become subdomains.
     */
    private LdapItem retrieveAdTree(AdRule rule, Credentials credentials) throws RuleExecutionException {
        try {
            LdapItem rootItem = treeSupplier.getTree(addressResolver.getAddress(rule, credentials), credentials, false);
            AssertUtils.checkParam(rootItem.getObjectType() != LdapItem.ObjectType.COMPUTER);
            return rootItem;
        } catch (LdapException e) {
            throw new RuleExecutionException(e);
        }
    }

    /**
     * The order matters: deleteDomains keeps only what createOrMoveDomains reported as seen, so it
     * must run after the walk has collected every GUID.
     */
    private void synchronizeDomainTree(AdRule rule, Domain targetDomain, LdapItem adRootItem, AdRuleResults results) throws RuleExecutionException {
        updateCompositeDomainPropertiesIfNeeded(targetDomain, adRootItem, results);
        Set<ObjectGuid> objectGuids = createOrMoveDomains(adRootItem, rule.getTargetDomainId(), rule.getRuleId(), results);
        deleteDomains(rule.getTargetDomainId(), objectGuids, results);
    }

    /**
     * Loads the whole tree and the current new-hosts list once, both with the same fixed
     * identifier, and gives them to a DomainMatcher shared by the whole recursive walk. The
     * unmanaged-hosts count event is published after every sync, whether or not storage reported a
     * change.
     */
    private Set<ObjectGuid> createOrMoveDomains(LdapItem sourceContainer, long targetDomainId, int ruleId, AdRuleResults results) {
        Domain globalRoot = domainTree.getTree(Collections.singleton("1.3.6.1.4.1.2213.11.2.90.70"));
        Domain targetDomain = globalRoot.findDescendant(targetDomainId);
        // The new-hosts list is read as the system user. NewHostsReader parses what getNewHosts
        // writes to the stream.
        List<Host> newHosts = AuthUtils.getAsSystemUser(() ->
                new NewHostsReader(
                        (Consumer<OutputStream>) out ->
                                domainTree.getNewHosts(out, Collections.singleton("1.3.6.1.4.1.2213.11.2.90.70")))
                        .getList());
        DomainMatcher matcher = new DomainMatcher(globalRoot, targetDomain, newHosts, sourceContainer);
        Set<ObjectGuid> objectGuids = new HashSet<>();
        ArrayList<Computer> foundUnmanagedHosts = new ArrayList<>();
        objectGuids.addAll(createOrMoveDomainsInt(sourceContainer, targetDomainId, matcher, foundUnmanagedHosts, results));

        unmanagedHosts.updateUnmanagedHosts(foundUnmanagedHosts, ruleId, results);
        eventPublisher.publishEvent(UnmanagedHostsCountChangeEvent.INSTANCE);
        notifyNewHostsRegistered(newHosts, results);
        return objectGuids;
    }

    /**
     * Keeps only the new hosts that equal an entry in the moved-domains results, and publishes one
     * event with their count. No event is sent when none of them were moved.
     */
    private void notifyNewHostsRegistered(List<Host> newHosts, AdRuleResults results) {
        List<Host> hosts = new ArrayList<>(newHosts);
        hosts.retainAll(results.getMovedDomains());
        if (hosts.size() > 0) {
            eventPublisher.publishEvent(new NewHostsRegisteredAfterAdSyncEvent(hosts.size()));
        }
    }

    /**
     * Returns the GUID of currentItem plus every GUID found below it. An unmatched computer
     * becomes an unmanaged host, though its GUID still counts as seen. An unmatched non-computer
     * becomes a new composite domain under currentDomainId and is walked with the id the tree
     * assigns it. A matched item is renamed if needed, moved under currentDomainId if needed, and
     * walked with its own id. For example, root R holding an unmatched container C that holds an
     * unmatched computer X yields {R, C, X}: C is created and X is stored as unmanaged.
     */
    private Collection<ObjectGuid> createOrMoveDomainsInt(LdapItem currentItem, long currentDomainId, DomainMatcher matcher,
                                                          List<Computer> unmanagedHosts, AdRuleResults results) {
        List<ObjectGuid> objectGuids = new ArrayList<>();
        objectGuids.add(ObjectGuid.objectGuid(currentItem.getObjectGuid()));
        for (LdapItem childItem : currentItem.getChildren()) {
            String childGuid = childItem.getObjectGuid();
            Optional<Domain> matchedDomain = matcher.match(childItem);
            if (!matchedDomain.isPresent()) {
                if (childItem.getObjectType() == LdapItem.ObjectType.COMPUTER) {
                    unmanagedHosts.add(Computer.newComputer(childItem));
                    objectGuids.add(ObjectGuid.objectGuid(childItem.getObjectGuid()));
                } else {
                    Domain newDomain = createCompositeDomain(childItem);
                    Map<Long, long[]> targetDomainIdToChildrenIdsMap = domainTree.add(
                            new AddDomains(FCollections.asMap(FCollections.entry(currentDomainId, Collections.singletonList(newDomain)))));
                    // Only one domain was added under currentDomainId, so the new id is the first
                    // element of that parent's array.
                    long childDomainId = targetDomainIdToChildrenIdsMap.get(currentDomainId)[0];
                    // Registers the new domain with the matcher so later lookups by this GUID find
                    // it rather than creating it again.
                    matcher.addGuidToDomainMapping(childGuid, newDomain);
                    objectGuids.addAll(createOrMoveDomainsInt(childItem, childDomainId, matcher, unmanagedHosts, results));
                    // Recorded only after the subtree under it has been processed.
                    results.newDomain(newDomain);
                }
            } else {
                Domain childDomain = matchedDomain.get();
                long childDomainId = childDomain.getId();
                updateCompositeDomainPropertiesIfNeeded(childDomain, childItem, results);
                moveDomainIfNeeded(childDomain, currentDomainId, results);
                objectGuids.addAll(createOrMoveDomainsInt(childItem, childDomainId, matcher, unmanagedHosts, results));
            }
        }
        return objectGuids;
    }

    /**
     * Only composite domains change. The name is always taken from AD, and the external reference
     * is filled only when it is null, so an existing reference is never replaced. Nothing is
     * written when the name matches and the reference is set.
     */
    private void updateCompositeDomainPropertiesIfNeeded(Domain domain, LdapItem item, AdRuleResults results) {
        if ((domain instanceof CompositeDomain) && (!Objects.equals(domain.getName(), item.getName()) || (domain.getExternalReference() == null))) {
            Domain updatedDomain = domain.cloneForUpdate();
            updatedDomain.setName(item.getName());
            if (domain.getExternalReference() == null) {
                updatedDomain.setExternalReference(item.getObjectGuid());
            }
            domainTree.update(new UpdateDomains(Collections.singleton(updatedDomain)));
            results.updatedDomain(updatedDomain);
        }
    }

    /**
     * Only CONTAINER and DOMAIN_CONTROLLER items may become composite domains; any other
     * non-computer type that reaches here throws IllegalArgumentException.
     */
    private Domain createCompositeDomain(LdapItem item) {
        if (item.getObjectType() == LdapItem.ObjectType.CONTAINER || item.getObjectType() == LdapItem.ObjectType.DOMAIN_CONTROLLER) {
            return CompositeDomain.compositeDomain().name(item.getName()).externalReference(item.getObjectGuid()).build();
        }
        throw new IllegalArgumentException();
    }

    /**
     * A domain with no parent (a path shorter than two) is always moved. Otherwise it moves only
     * when its current parent id differs from the AD parent's domain id.
     */
    private void moveDomainIfNeeded(Domain domain, long newParentDomainId, AdRuleResults results) {
        Optional<Domain> parentDomain = getParentDomain(domain.getId());
        if (!parentDomain.isPresent() || (parentDomain.get().getId() != newParentDomainId)) {
            domainTree.move(new MoveDomains(ImmutableMap.of(newParentDomainId, new long[]{domain.getId()})));
            results.movedDomain(domain);
        }
    }

    /**
     * The path runs from the root to the domain, so the second-to-last entry is the parent.
     */
    private Optional<Domain> getParentDomain(long domainId) {
        List<Domain> path = domainTree.getDomainPath(domainId).get();
        return path.size() >= 2 ? Optional.of(path.get(path.size() - 2)) : Optional.empty();
    }

    /**
     * Deletes every collected domain or host that has no GUID, or whose GUID was not seen in the
     * AD walk. For example, with seen GUIDs {R, C}, a composite with reference D and a host with
     * no status GUID are both deleted.
     */
    private void deleteDomains(long targetDomainId, Set<ObjectGuid> objectGuids, AdRuleResults results) {
        List<DomainIdAndGuid> existingDomains = getExistingDomainIdAndGuidList(targetDomainId);
        long[] domainIdsToDelete = existingDomains.stream()
                .filter(existingDomain -> !existingDomain.guid.isPresent() || !objectGuids.contains(existingDomain.guid.get()))
                .mapToLong(existingDomain -> existingDomain.id)
                .toArray();
        domainTree.delete(domainIdsToDelete);
        results.deletedDomains(domainIdsToDelete);
    }

    /**
     * Walks the subtree rooted at the target domain. Composite domains contribute their external
     * reference and hosts their status info under the fixed identifier. Plain domains are skipped
     * and so are never deleted.
     */
    private List<DomainIdAndGuid> getExistingDomainIdAndGuidList(long targetDomainId) {
        Domain subTree = domainTree
                .getTree(Collections.singleton("1.3.6.1.4.1.2213.11.2.90.70"))
                .findDescendant(targetDomainId);
        List<DomainIdAndGuid> idAndGuidList = new ArrayList<>();
        subTree.accept(new DomainVisitor() {
            @Override
            public void visitDomain(Domain domain) {
            }

            @Override
            public void visitCompositeDomain(CompositeDomain compositeDomain) {
                idAndGuidList.add(new DomainIdAndGuid(compositeDomain.getId(), compositeDomain.getExternalReference()));
            }

            @Override
            public void visitHost(Host host) {
                idAndGuidList.add(new DomainIdAndGuid(host.getId(), host.getStatusInfo("1.3.6.1.4.1.2213.11.2.90.70")));
            }
        });
        return idAndGuidList;
    }

    /**
     * A null GUID string becomes an empty Optional, which deleteDomains treats as not seen.
     */
    private static class DomainIdAndGuid {
        final long id;
        final Optional<ObjectGuid> guid;

        DomainIdAndGuid(long id, String guid) {
            this.id = id;
            this.guid = guid != null ? Optional.of(ObjectGuid.objectGuid(guid)) : Optional.empty();
        }
    }
}
