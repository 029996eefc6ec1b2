/*
 * Copies an XML domain-tree description into a DomainTree. First, the children of the first
 * composite-domain element are added level by level under the tree's existing root. Next, the
 * root's own attributes are written onto the root. Last, top-level host elements are added as
 * parentless hosts. Each element becomes a composite domain or a host with its attributes and
 * status entries, and every status oid seen is recorded in importedOids. After each add call, the
 * hosts are rebuilt with the ids the tree returned and passed to updateStatus. This relies on the
 * returned id array following the same order as the domains passed in.
 */
package com.telteno.fspms.tools.xml;

import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.operation.AddDomains;
import com.telteno.fspms.api.domain.operation.UpdateDomains;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import static com.telteno.common.util.FCollections.entry;
import static com.telteno.common.util.ResourceUtils.getCallerResourceOwner;
import static com.telteno.common.util.xml.DomFacade.getAttrValue;
import static com.telteno.common.util.xml.DomFacade.getChildByName;
import static com.telteno.common.util.xml.DomFacade.getChildren;
import static com.telteno.common.util.xml.DomFacade.getChildrenByName;
import static com.telteno.common.util.xml.DomFacade.isAttrPresent;
import static com.telteno.fspms.api.domain.CompositeDomain.compositeDomain;
import static com.telteno.fspms.api.domain.Host.host;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;

public final class XmlDomainTreeImporter extends XmlDomainTree {

    /**
     * Filled by every createDomain call on this instance, including those for the root and new
     * hosts. Repeated oids are stored once.
     */
    private final Set<String> importedOids = new HashSet<>();

    /**
     * The resource is resolved relative to the calling class.
     */
    public static void importDomainTreeFromResource(String resourceName, DomainTree domainTree)
            throws IOException, SAXException {
        importDomainTreeFromResource(getCallerResourceOwner(), resourceName, domainTree);
    }

    public static void importDomainTreeFromResource(Class resourceOwner, String resourceName, DomainTree domainTree)
            throws IOException, SAXException {
        new XmlDomainTreeImporter(resourceOwner.getResource(resourceName)).importDomainTree(domainTree);
    }

    public XmlDomainTreeImporter(URL xmlUrl) throws IOException, SAXException {
        super(xmlUrl);
    }

    /**
     * Expects the document element to have a composite-domain child that describes the tree's
     * existing root. That element's children are added under rootDomainId, while top-level host
     * elements become parentless hosts.
     */
    public void importDomainTree(DomainTree domainTree) {
        long rootDomainId = domainTree.getRootDomainId();
        Element documentElement = getDocument().getDocumentElement();
        Element rootDomainElement = getChildByName(documentElement, "composite-domain");
        importDomainTree(domainTree, rootDomainId, rootDomainElement);
        updateRootDomain(domainTree, rootDomainId, rootDomainElement);
        importNewHosts(domainTree, getChildrenByName(documentElement, "host"));
    }

    public List<String> getImportedOids() {
        // Returns a copy so callers cannot change the internal set. The order follows HashSet
        // iteration and is not fixed.
        return new ArrayList<>(importedOids);
    }

    @SuppressWarnings("unchecked")
    private void importNewHosts(DomainTree domainTree, List<Element> newHostElements) {
        int newHostCount = newHostElements.size();
        // With no host elements, no add call is made at all.
        if (newHostCount > 0) {
            List<Domain> newHosts = newHostElements.stream().map(this::createDomain).collect(toList());
            // new hosts have no parent, so they are added under the null key
            Map<Long, long[]> parentIdsToChildIds =
                    domainTree.add(new AddDomains(FCollections.asMap(new Map.Entry[]{entry(null, newHosts)})));
            // The i-th id in the array under the null key is taken as the id of the i-th new host.
            PrimitiveIterator.OfLong newHostsIds = Arrays.stream(parentIdsToChildIds.get(null)).iterator();
            newHosts.stream()
                    .map(domain -> Host.host().<Host>from((Host)domain).id(newHostsIds.next()).build())
                    .forEach(domainTree::updateStatus);
        }
    }

    /**
     * The element passed here is the root composite-domain, not the document element. After
     * createDomain builds a domain from it, initId sets the tree's root id so the update targets
     * rootDomainId.
     */
    private void updateRootDomain(DomainTree domainTree,
                                  long rootDomainId,
                                  Element documentElement) {
        Domain rootDomain = createDomain(documentElement);
        rootDomain.initId(rootDomainId);
        domainTree.update(new UpdateDomains(singletonList(rootDomain)));
    }

    /**
     * All children of one element go in a single add call. The returned array is indexed like
     * childElements, and the method recurses into each composite child using its new id as the
     * parent.
     */
    private void importDomainTree(DomainTree domainTree, long parentDomainId, Element parentElement) {
        List<Element> childElements = getChildren(parentElement);
        List<Domain> domainsToAdd = childElements.stream().map(this::createDomain).collect(toList());
        Long parentDomainIdKey = parentDomainId;
        @SuppressWarnings("unchecked")
        Map<Long, long[]> parentIdToNewChildId =
                domainTree.add(new AddDomains(FCollections.asMap(new Map.Entry[]{entry(parentDomainIdKey, domainsToAdd)})));
        PrimitiveIterator.OfLong hostsIds = Arrays.stream(parentIdToNewChildId.get(parentDomainIdKey)).iterator();
        // Each domain is paired with its id before filtering so that composites still consume an
        // id. For children [composite, host, host] with ids [10, 11, 12], the hosts get 11 and 12.
        domainsToAdd.stream().map(domain -> entry(domain, hostsIds.next()))
                .filter(entry -> entry.getKey() instanceof Host)
                .map(entry -> Host.host().<Host>from((Host) entry.getKey()).id(entry.getValue()).build())
                .forEach(domainTree::updateStatus);
        for (int i = 0; i < childElements.size(); i++) {
            Element element = childElements.get(i);
            if (element.getNodeName().equals("composite-domain")) {
                // Uses the same position i in the returned array, so in the example above the
                // composite at index 0 becomes parent 10 for its own children.
                long id = parentIdToNewChildId.get(parentDomainIdKey)[i];
                importDomainTree(domainTree, id, element);
            }
        }
    }

    private Domain createDomain(Element element) {
        String nodeName = element.getNodeName();
        String idString = element.getAttribute("id");
        // element.getAttribute returns an empty string for an absent attribute, which becomes -1L
        // here. A non-numeric id throws NumberFormatException.
        long id = idString.isEmpty() ? -1L : Long.parseLong(idString);
        Domain domain;
        switch (nodeName) {
            case "composite-domain":
                domain = compositeDomain().id(id).build();
                break;
            case "host":
                domain = host().id(id).build();
                break;
            default:
                // Any element name other than composite-domain or host stops the import with an
                // exception.
                throw new IllegalArgumentException("unknown element: " + nodeName);
        }
        domain.setName(getAttrValue(element, "name"));
        domain.setComment(getAttrValue(element, "comment"));
        domain.setHostIdentity(getAttrValue(element, "hostIdentity"));
        // lastConnectionTime stays null unless the attribute is present. When present, it must
        // parse as a long.
        domain.setLastConnectionTime(isAttrPresent(element, "lastConnectionTime")
                ? Long.valueOf(Long.parseLong(getAttrValue(element, "lastConnectionTime"))) : null);
        domain.setPolicyCounter(getAttrValue(element, "policyCounter"));
        // Each status child becomes one oid-to-value status entry on the domain, and its oid is
        // also recorded for getImportedOids.
        for (Element statusElement : getChildrenByName(element, "status")) {
            domain.setStatusInfo(getAttrValue(statusElement, "oid"),
                    getAttrValue(statusElement, "value"));
            importedOids.add(getAttrValue(statusElement, "oid"));
        }
        return domain;
    }

}
