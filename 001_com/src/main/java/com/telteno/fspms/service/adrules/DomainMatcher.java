package com.telteno.fspms.service.adrules;

import com.telteno.common.lang.AssertUtils;
import com.telteno.fsa.ad.ldap.LdapItem;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainVisitor;
import com.telteno.fspms.api.domain.Host;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 *  Matches Domain and CompositeDomain :
 *  1) to LdapItem using mapping between ObjectGuids and domains
 *      (whether LdapItem is a container or a host) - filled from external references and host status info;
 *  2) to LdapItem using mapping between AD name path and domains without an external reference.
 */
public final class DomainMatcher {
    /** Maps ObjectGuids to domains. Filled from external references and host status info */
    private final Map<String, Domain> guidToDomainMap;

    /** Domain name paths mapped to domain with the same AD name path */
    private final Map<NamePath, Domain> namePathToDomainMap;

    /** LDAP guids mapped to LDAP name paths */
    private final Map<String, NamePath> guidToAdNamePathMap;

    public DomainMatcher(Domain globalRoot, Domain syncPointRoot, Iterable<Host> newHosts, LdapItem sourceContainer) {
        // Both roots must be composite because their children are walked; the source must be a
        // container, not a computer.
        AssertUtils.checkParam(globalRoot instanceof CompositeDomain);
        AssertUtils.checkParam(syncPointRoot instanceof CompositeDomain);
        AssertUtils.checkParam(sourceContainer.getObjectType() != LdapItem.ObjectType.COMPUTER);
        guidToDomainMap = createGuidMapping(globalRoot, newHosts);
        namePathToDomainMap = createNamePathMapping(syncPointRoot);
        guidToAdNamePathMap = createGuidToAdNamePathMap(sourceContainer);
    }

    private static Map<String, Domain> createGuidMapping(Domain globalRoot, Iterable<Host> newHosts) {
        // Case-insensitive so the same GUID written in different letter case still matches.
        Map<String, Domain> guidToDomainMap = new CaseInsensitiveMap<>();
        globalRoot.accept(new DomainVisitor() {
            @Override
            public void visitDomain(Domain instance) {
                // don't process simple domains
            }

            @Override
            public void visitCompositeDomain(CompositeDomain domain) {
                String guid = domain.getExternalReference();
                if (guid != null) {
                    guidToDomainMap.put(guid, domain);
                }
            }

            @Override
            public void visitHost(Host host) {
                String guid = host.getStatusInfo("1.3.6.1.4.1.2213.11.2.90.70");
                if (guid != null) {
                    guidToDomainMap.put(guid, host);
                }
            }
        });

        // New hosts are added after the tree walk, so for a GUID present in both, the new host
        // wins.
        newHosts.forEach(host -> {
            String guid = host.getStatusInfo("1.3.6.1.4.1.2213.11.2.90.70");
            if (guid != null) {
                guidToDomainMap.put(guid, host);
            }
        });
        return guidToDomainMap;
    }

    private static Map<NamePath, Domain> createNamePathMapping(Domain syncPointRoot) {
        Map<NamePath, Domain> namePathToDomainMap = new HashMap<>();
        // The sync point root itself maps to the empty path, matching the source container, which
        // is also given the empty path.
        putIfNoExternalReference(syncPointRoot, NamePath.empty(), namePathToDomainMap);
        putChildDomainsNamePaths(syncPointRoot, NamePath.empty(), namePathToDomainMap);
        return namePathToDomainMap;
    }

    private static void putChildDomainsNamePaths(Domain domain, NamePath namePath,
            Map<NamePath, Domain> namePathToDomainMap) {
        for (Domain child : domain.getChildren()) {
            String name;
            // Only named composite domains are followed; a nameless one cuts off its whole subtree
            // from name path matching.
            if (child instanceof CompositeDomain && !Strings.isNullOrEmpty(name = child.getName())) {
                NamePath childNamePath = namePath.append(name);
                putIfNoExternalReference(child, childNamePath, namePathToDomainMap);
                putChildDomainsNamePaths(child, childNamePath, namePathToDomainMap);
            }
        }
    }

    private static void putIfNoExternalReference(Domain domain, NamePath namePath,
            Map<NamePath, Domain> namePathToDomainMap) {
        // Domains already bound to a GUID are left out so they are only matched by that GUID,
        // never by name.
        if (domain.getExternalReference() == null) {
            namePathToDomainMap.put(namePath, domain);
        }
    }

    private static Map<String, NamePath> createGuidToAdNamePathMap(LdapItem targetContainer) {
        Map<String, NamePath> guidToAdNamePathMap = new CaseInsensitiveMap<>();
        guidToAdNamePathMap.put(targetContainer.getObjectGuid(), NamePath.empty());
        putAdNamePaths(targetContainer, NamePath.empty(), guidToAdNamePathMap);
        return guidToAdNamePathMap;
    }

    private static void putAdNamePaths(LdapItem node, NamePath namePath,
            Map<String, NamePath> guidToAdNamePathMap) {
        for (LdapItem child : node.getChildren()) {
            String name = child.getName();
            // Computers are not given name paths, so a computer can only match through its GUID.
            if (child.getObjectType() != LdapItem.ObjectType.COMPUTER && !Strings.isNullOrEmpty(name)) {
                NamePath childNamePath = namePath.append(name);
                guidToAdNamePathMap.put(child.getObjectGuid(), childNamePath);
                putAdNamePaths(child, childNamePath, guidToAdNamePathMap);
            }
        }
    }

    /**
     * Tries to match the given LdapItem (computer or container) to a corresponding Domain or CompositeDomain.
     * @return Matched domain object, if any.
     */
    public Optional<Domain> match(LdapItem item) {

        String guid = item.getObjectGuid();
        // GUID match comes first; name path is only a fallback for items not yet linked to a
        // domain.
        if (guidToDomainMap.containsKey(guid)) {
            return Optional.of(guidToDomainMap.get(guid));
        }

        NamePath path;
        // An item outside the source container has no path, so a null key is looked up; this
        // matches only if a null path was ever stored, which the code above never does.
        if (namePathToDomainMap.containsKey(path = guidToAdNamePathMap.get(guid))) {
            return Optional.of(namePathToDomainMap.get(path));
        }
        return Optional.empty(); // failed to match anything
    }

    /**
     * Add a guid to domain mapping. This can be called to reflect changes in the runtime
     * after domain or host has been created for the guid.
     */
    public void addGuidToDomainMapping(String guid, Domain domain) {
        Objects.requireNonNull(guid);
        Objects.requireNonNull(domain);

        // Replaces any earlier mapping for the same GUID, so later match calls return the new
        // domain.
        guidToDomainMap.put(guid, domain);
    }
}
