/*
 * Renders the domain tree as nested XML while keeping each session's expand/collapse state and
 * selected domain. generate() finds the requested domain, falling back to the root, loads the
 * proxy host ids, then applies one update: collapse or expand all, toggle one domain, or select a
 * domain and open its path. The tree is walked from the root only after that update, so the output
 * reflects this request. Collapse state is a session map keyed by domain ids as strings, and a
 * composite with no entry counts as collapsed.
 */
package com.telteno.fspms.webreporting.pages;

import com.telteno.fspm.platform.OperatingSystem;
import com.telteno.fspm.platform.OsLabels;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.webreporting.URLConstants;
import com.telteno.fspms.webreporting.WebReportingAccessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DomainTreeGenerator extends FspmwrAbstractGenerator {
    private static final String SELECTED_KEY = "com.telteno.fspms.webreporting.pages.DomainTreeGenerator.selected";
    private static final String COLLAPSED_MAP_KEY = "com.telteno.fspms.webreporting.pages.DomainTreeGenerator.collapsedMap";
    /**
     * Holds ids of hosts that have the policy manager proxy product. getDomainInfo reads it, so it
     * must be filled before rendering.
     */
    private Set<Long> proxyHosts = new HashSet<>();

    @Override
    public Serializable getKey() {
        // The key is the same fixed string for every request and domain.
        return "0";
    }

    @Override
    public void generate() throws SAXException, ProcessingException {
        Domain rootDomain = WebReportingAccessor.getDomainTree().getTree(Collections.emptyList());
        // An id not found under the root falls back to the root itself.
        Domain domain = rootDomain.findDescendant(getDomainId());
        // Proxy hosts are looked up across the whole tree by passing only the root's id.
        proxyHosts = WebReportingAccessor.getProductStatistics()
                .getDomainsForProduct(Product.POLICY_MANAGER_PROXY, new long[] { rootDomain.getId() });

        if (domain == null) {
            domain = rootDomain;
        }

        // The three branches exclude each other: collapseall is checked first, then collapse, and
        // a plain request selects the domain.
        if (URLConstants.isParameterBoolean(parameters, "collapseall")) {
            // Only a composite domain has a subtree to expand; collapsing never reads the domain.
            if (domain instanceof CompositeDomain) {
                collapseAll((CompositeDomain) domain, parameters.getParameterAsBoolean("collapseall", false));
            } else if (parameters.getParameterAsBoolean("collapseall", false)) {
                collapseAll(null, true);
            }
        } else if (URLConstants.isParameterBoolean(parameters, "collapse")) {
            // A collapse request toggles only the requested domain, with no change to the
            // selection.
            updateCollapsed(domain, parameters.getParameterAsBoolean("collapse", false), false);
        } else {
            // The path to the root is opened before the selection is stored, so the selected
            // domain is visible when rendered.
            updateCollapsed(domain, false, true);
            setSelected(domain);
        }

        contentHandler.startDocument();
        contentHandler.startPrefixMapping("xml", XMLConstants.XML_NS_URI);
        contentHandler.startElement("", "tree", "tree", new AttributesImpl());
        // Rendering always starts at the root, whatever domain was requested.
        createTreeItem(rootDomain);
        contentHandler.endElement("", "tree", "tree");
        contentHandler.endPrefixMapping("xml");
        contentHandler.endDocument();
    }

    /*
     * Recursively create tree items ("nodes" and "leaves") under the given
     * domain tree root.
     */
    private void createTreeItem(Domain domain) throws SAXException {
        AttributesImpl attr = new AttributesImpl();

        // Any domain, composite or not, can carry the selected attribute.
        if (isSelected(domain)) {
            addAttribute(attr, "selected", "true");
        }

        if (domain instanceof CompositeDomain) {
            // Looking up the state can store a default of collapsed for a composite seen for the
            // first time.
            boolean collapsed = isCollapsed(domain);
            addAttribute(attr, "collapsed", String.valueOf(collapsed));
            addAttribute(attr, "label", domain.toString());
            addAttribute(attr, "info", getDomainInfo(domain));

            contentHandler.startElement("", "tree-node", "tree-node", attr);

            // Children of a collapsed node are not emitted at all, so the XML holds only the
            // expanded part of the tree.
            if (!collapsed) {
                for (Domain child : domain.getChildren()) {
                    createTreeItem(child);
                }
            }

            contentHandler.endElement("", "tree-node", "tree-node");
        } else {
            // Leaves never get a collapsed attribute.
            addAttribute(attr, "label", domain.toString());
            addAttribute(attr, "info", getDomainInfo(domain));

            contentHandler.startElement("", "tree-leaf", "tree-leaf", attr);
            contentHandler.endElement("", "tree-leaf", "tree-leaf");
        }
    }

    /**
     * Set given domain as "selected".
     *
     * @param domain the newly selected domain
     */
    public void setSelected(Domain domain) {
        // The session keeps one selected id, which replaces any earlier one.
        ObjectModelHelper.getRequest(objectModel).getSession(true).setAttribute(SELECTED_KEY, domain.getId());
    }

    /**
     * Tell whether the given domain was previously marked as "selected".
     *
     * @param domain the possibly selected domain
     * @return true if the domain was "selected"
     */
    public boolean isSelected(Domain domain) {
        Long selectedId = (Long) ObjectModelHelper.getRequest(objectModel).getSession(true).getAttribute(SELECTED_KEY);
        // With no stored selection, no domain is selected.
        return selectedId != null && selectedId == domain.getId();
    }

    /**
     * Tell if a domain is collapsed. A domain with no stored state is marked collapsed.
     *
     * @param domain to check
     * @return collapse state of domain
     */
    public boolean isCollapsed(Domain domain) {
        // This check has a side effect: a domain with no entry gets true stored, so a later
        // collapse-all also covers it.
        Boolean value = getCollapsedMap().get(getDomainId(domain));
        if (value == null) {
            setCollapsed(domain, true);
            return true;
        }
        return value;
    }

    private void setCollapsed(Domain domain, boolean value) {
        getCollapsedMap().put(getDomainId(domain), value);
    }

    public void collapseAll(CompositeDomain domain, boolean collapse) {
        Map<String, Boolean> collapsedMap = getCollapsedMap();
        // Collapsing sets every existing entry to true, for example {"0": false, "5": false}
        // becomes {"0": true, "5": true}. Domains not yet in the map count as collapsed when first
        // checked.
        if (collapse) {
            for (Map.Entry<String, Boolean> entry: collapsedMap.entrySet()) {
                entry.setValue(true);
            }
        } else {
            // Expanding collects the given composite and every composite below it and marks each
            // one expanded. This branch reads the domain, so it needs a non-null one.
            List<CompositeDomain> list = new ArrayList<CompositeDomain>();
            choseAllCompositeDomains(domain, list);

            for (CompositeDomain compositeDomain : list) {
                collapsedMap.put(getDomainId(compositeDomain), false);
            }
        }
    }

    private void choseAllCompositeDomains(CompositeDomain domain, List<CompositeDomain> list) {
        // The walk is depth-first and adds a parent before its children. Non-composite children
        // are skipped because they have no collapse state.
        list.add(domain);
        for (Domain child : domain.getChildren()) {
            if (child instanceof CompositeDomain) {
                choseAllCompositeDomains((CompositeDomain) child, list);
            }
        }
    }

    /*
     * Private getter for collapsed domain IDs
     */
    @SuppressWarnings("unchecked")
    private Map<String, Boolean> getCollapsedMap() {
        Map<String, Boolean> collapsedMap = (Map<String, Boolean>) ObjectModelHelper.getRequest(objectModel).getSession(true)
                .getAttribute(COLLAPSED_MAP_KEY);
        // The map is created once per session with "0" marked expanded and is stored right away,
        // so later puts change the session's map in place.
        if (collapsedMap == null) {
            collapsedMap = new HashMap<String, Boolean>();
            collapsedMap.put("0", false);
            ObjectModelHelper.getRequest(objectModel).getSession(true).setAttribute(COLLAPSED_MAP_KEY, collapsedMap);
        }
        return collapsedMap;
    }

    /*
     * Update map domainId --> boolean "true" for collapsed.
     */
    private void updateCollapsed(Domain domain, boolean collapsed, boolean selected) {
        if (selected) {
            Map<String, Boolean> collapsedMap = getCollapsedMap();

            // On selection, every domain returned by getPathToRoot is marked expanded.
            for (Domain ancestor : domain.getPathToRoot()) {
                collapsedMap.put(getDomainId(ancestor), false);
            }

        } else if (isCollapsed(domain) != collapsed) {
            // Collapsing affects only this domain and leaves its ancestors open.
            if (collapsed) {
                setCollapsed(domain, true);
            } else {
                // Expanding opens the whole path to the root so the domain can be reached in the
                // rendered tree.
                Map<String, Boolean> collapsedMap = getCollapsedMap();

                for (Domain ancestor : domain.getPathToRoot()) {
                    collapsedMap.put(getDomainId(ancestor), false);
                }
            }
        }
    }

    /*
     * Map domains to string IDs.
     */
    private String getDomainId(Domain domain) {
        // The session map uses string keys, so id 42 is stored as "42".
        return Long.toString(domain.getId());
    }

    private String getDomainInfo(Domain domain) {
        // A host gets a compound info string such as "42-3-10-L-client" for host 42 with OS id 3,
        // version "10" and label "L" that is not a proxy. Every other domain gets just its id.
        if (domain instanceof Host) {
            Host host = (Host) domain;
            OperatingSystem os = host.getOperatingSystem();
            int platformId = os.getId();
            String platformVersion = os.getVersion();
            String platformName = OsLabels.osLabelFor(os);

            String isProxy = proxyHosts.contains(host.getId()) ? "proxy" : "client";

            return String.valueOf(host.getId()) + "-" + platformId + "-" + platformVersion + "-" + platformName + "-" + isProxy;
        }
        return Long.toString(domain.getId());
    }
}
