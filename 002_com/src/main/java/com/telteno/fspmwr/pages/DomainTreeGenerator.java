/*
 * Generator for a domain tree in which the user expands and collapses nodes and selects a domain,
 * with that state kept in the session across requests. generate loads the whole tree with
 * display-name and platform properties and finds the requested domain, falling back to the root.
 * It then applies one of three actions: "collapseall", a single "collapse" toggle, or by default
 * expanding the path to the domain and selecting it. After that it writes the tree recursively,
 * descending only into expanded composite domains. Collapsed state lives in a session map keyed by
 * domain id as a string, and any composite looked up for the first time is recorded as collapsed.
 */
package com.telteno.fspmwr.pages;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspm.platform.Platform;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.CoreDomainProperty;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspmwr.URLConstants;
import com.telteno.fspmwr.WebReportingContext;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Generator for domain tree that allows easy selection of domain the user wants to see.
 */
public class DomainTreeGenerator extends FspmwrAbstractGenerator {

    public DomainTreeGenerator() {
    }


    @Override
    public Serializable getKey() {
        // A fixed key replaces the base class's per-URL key, so every request shares one cache
        // key; validity is still null from the base class.
        return "0"; // Just select always the same data
    }

    /**
     * <pre>
     * &lt;tree&gt;
     *  &lt;tree-node collapsed="true" selected="true" label="Example Company"/&gt;
     *  &lt;tree-node label="Site A"/&gt;
     *  &lt;tree-node label="Site B"/&gt;
     *  &lt;tree-node label="Site C"/&gt;
     *  &lt;tree-leaf label="Host D"/&gt;
     * </pre>
     * 
     */
    public void generate() throws IOException, SAXException, ProcessingException {
        try {
            // joinAsList merges the display-name and platform property ids into one list, so host
            // nodes can report platform details in their info attribute.
            Domain rootDomain = WebReportingContext.getDomainTree().getTree(FCollections.joinAsList(new Collection[] { CoreDomainProperty.DISPLAY_NAME.getOids(), CoreDomainProperty.PLATFORM.getOids() }));
            Domain domain = rootDomain.findDescendant(getDomainId());
            if (null == domain) {
                domain = rootDomain;
            }

            // The checks run in this order, so "collapseall" takes precedence over "collapse" when
            // a request carries both.
            if (URLConstants.isParameterBoolean(parameters, "collapseall")) {
                // A host as the chosen domain falls back to the root domain.
                collapseAll((CompositeDomain)(domain instanceof CompositeDomain ? domain : rootDomain), parameters.getParameterAsBoolean("collapseall", false));
            } else if (URLConstants.isParameterBoolean(parameters, "collapse")) {
                // A collapse value of false means expand; the requested domain is not marked
                // selected on this path.
                updateCollapsed(domain, parameters.getParameterAsBoolean("collapse", false), false);
            } else {
                // The default request expands every domain from the chosen one up to the root and
                // then selects it, so the selection is visible.
                updateCollapsed(domain, false, true);
                setSelected(domain);
            }

            contentHandler.startDocument();
            contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");
            contentHandler.startElement("", "tree", "tree", new AttributesImpl());

            createTreeItem(rootDomain);

            contentHandler.endElement("", "tree", "tree");
            contentHandler.endPrefixMapping("xml");
            contentHandler.endDocument();
        } catch (SQLException ex) {
            // Covers SQL failures from loading the tree or from collapseAll.
            throw new ProcessingException(ex);
        }
    }


    private void createTreeItem(Domain domain) throws SAXException {
        AttributesImpl attr = new AttributesImpl();

        // Selection is a match of this domain's id against the single id stored in the session.
        if (isSelected(domain)) {
            addAttribute(attr, "selected", "true");
        }

        if (domain instanceof CompositeDomain) {
            // This lookup also records an unseen composite domain as collapsed in the session map.
            boolean collapsed = isCollapsed(domain);
            addAttribute(attr, "collapsed", String.valueOf(collapsed));
            addAttribute(attr, "label", domain.toString());
            addAttribute(attr, "info", getDomainInfo(domain));
            contentHandler.startElement("", "tree-node", "tree-node", attr);
            // Collapsed nodes are still written, with collapsed="true", but their children are not
            // visited.
            if (!collapsed) {
                for (Domain child : domain.getChildren()) {
                    createTreeItem(child);
                }
            }
            contentHandler.endElement("", "tree-node", "tree-node");
        } else {
            addAttribute(attr, "label", domain.toString());
            addAttribute(attr, "info", getDomainInfo(domain));
            contentHandler.startElement("", "tree-leaf", "tree-leaf", attr);
            contentHandler.endElement("", "tree-leaf", "tree-leaf");
        }
    }

    //
    // Session scope variables
    //

    public void setSelected(Domain domain) {
        // Only one id is kept, so selecting a domain replaces the previous selection.
        ObjectModelHelper.getRequest(objectModel).getSession(true).
            setAttribute("com.telteno.fspmwr.pages.DomainTreeGenerator.selected", LongUtils.asLong(domain.getId()));
    }

    public boolean isSelected(Domain domain) {
        // Null when nothing has been selected yet in this session, in which case no domain is
        // selected.
        Long selectedId = (Long)ObjectModelHelper.getRequest(objectModel).getSession(true).
            getAttribute("com.telteno.fspmwr.pages.DomainTreeGenerator.selected");
        return selectedId != null && selectedId.longValue() == domain.getId();
    }

    public boolean isCollapsed(Domain domain) {
        Boolean value = (Boolean) getCollapsedMap().get(getDomainId(domain));
        // The first lookup of a domain stores true, so new nodes start collapsed and stay that way
        // until something expands them.
        if (value == null) {
            setCollapsed(domain, true);
            value = true;
        }
        return value;
    }

    private void setCollapsed(Domain domain, boolean value) {
        getCollapsedMap().put(getDomainId(domain), value);
    }

    public void collapseAll(CompositeDomain domain, boolean collapse) throws SQLException {
        Map<String, Boolean> collapsedMap = getCollapsedMap();
        if (collapse) {
            // Collapsing touches only ids already in the map; domains not yet seen are collapsed
            // by default on first lookup anyway.
            for (Map.Entry<String, Boolean> entry : collapsedMap.entrySet()) {
                entry.setValue(Boolean.TRUE);
            }
        } else {
            // Expanding gathers the given composite and all its composite descendants and marks
            // each one expanded; hosts are skipped because they have no collapsed state.
            List<CompositeDomain> list = new ArrayList<CompositeDomain>();
            choseAllCompositeDomains(domain, list);
            for (CompositeDomain compositeDomain : list) {
                collapsedMap.put(getDomainId(compositeDomain), Boolean.FALSE);
            }
        }
    }

    private void choseAllCompositeDomains(CompositeDomain domain, List<CompositeDomain> list) {
        list.add(domain);
        for (Domain child : domain.getChildren()) {
            if (child instanceof CompositeDomain) {
                choseAllCompositeDomains((CompositeDomain) child, list);
            }
        }
    }
    

    @SuppressWarnings("unchecked")
    private Map<String, Boolean> getCollapsedMap() {
        Map<String, Boolean> collapsedMap = (Map<String, Boolean>)ObjectModelHelper.getRequest(objectModel).getSession(true).
            getAttribute("com.telteno.fspmwr.pages.DomainTreeGenerator.collapsedMap");
        // The map is created on first use in a session and stored under a fixed session key.
        if (collapsedMap == null) {
            collapsedMap = new HashMap<String, Boolean>();
            collapsedMap.put("0", Boolean.FALSE); // domain "0" starts expanded
            ObjectModelHelper.getRequest(objectModel).getSession(true).
                setAttribute("com.telteno.fspmwr.pages.DomainTreeGenerator.collapsedMap", collapsedMap);
        }
        return collapsedMap;
    }

    private void updateCollapsed(Domain domain, boolean collapsed, boolean toDomain) {
        if (toDomain) {
            Map<String, Boolean> collapsedMap = getCollapsedMap();
            for (Domain d : domain.getPathToRoot()) {
                collapsedMap.put(getDomainId(d), Boolean.FALSE);
            }
        } else {
            // Nothing changes when the domain is already in the requested state; this lookup may
            // first record an unseen domain as collapsed.
            if (isCollapsed(domain) != collapsed) {
                if (collapsed) {
                    setCollapsed(domain, true);
                } else {
                    Map<String, Boolean> collapsedMap = getCollapsedMap();
                    for (Domain d : domain.getPathToRoot()) {
                        collapsedMap.put(getDomainId(d), Boolean.FALSE);
                    }
                }
            }
        }
    }

    private String getDomainId(Domain d) {
        return Long.toString(d.getId());
    }

    private String getDomainInfo(Domain d) {
        if (d instanceof Host) {
            Host host = (Host) d;
            Platform platform = host.getPlatform();
            int platformId = platform.getId();
            String platformVersion = platform.getVersion();
            String platformName = platform.toString();

            StringBuilder builder = new StringBuilder();
            // Host id 42 on platform id 3, version "5.1" and name "p" gives "42-3-5.1-p".
            builder.append(host.getId()).append('-').append(platformId).append('-').append(platformVersion).append('-').append(platformName);
            return builder.toString();
        } else {
            // Non-host domains report only their id.
            return Long.toString(d.getId());
        }
    }
}
