/*
 * Renders the path to the requested domain as nested XML. Each domain before the last becomes an
 * open tree-node, and the final one becomes a tree-leaf whose text is the count of hosts below it.
 * The path comes from the domain tree service for getDomainId(); when no path is returned, only an
 * empty tree element is written.
 */
package com.telteno.fspms.webreporting.pages;

import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.webreporting.WebReportingAccessor;

import java.util.List;
import java.util.Optional;

import javax.xml.XMLConstants;

import org.apache.cocoon.caching.CacheableProcessingComponent;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DomainPathGenerator extends FspmwrAbstractGenerator implements CacheableProcessingComponent {
    @Override
    public void generate() throws SAXException {
        contentHandler.startDocument();
        contentHandler.startPrefixMapping("xml", XMLConstants.XML_NS_URI);
        contentHandler.startElement("", "tree", "tree", new AttributesImpl());
        queryTreePath(getDomainId());
        contentHandler.endElement("", "tree", "tree");
        contentHandler.endPrefixMapping("xml");
        contentHandler.endDocument();
    }

    private void queryTreePath(long domainId) {
        Optional<List<Domain>> optionalDomainPath = WebReportingAccessor.getDomainTree().getDomainPath(domainId);
        // SAXException is checked and cannot leave the lambda, so it is wrapped in a
        // RuntimeException.
        optionalDomainPath.ifPresent(domainPath -> {
            try {
                int items = 0;
                AttributesImpl attr = new AttributesImpl();
                for (Domain domain : domainPath) {
                    ++items;
                    long domainPathComponentId = domain.getId();
                    // One attribute set is reused, so it is cleared for each domain to drop the
                    // previous label and info.
                    attr.clear();
                    addAttribute(attr, "label", domain.toString());
                    addAttribute(attr, "info", Long.toString(domainPathComponentId));
                    // items counts the domains handled so far, and only the last one, where items
                    // equals the list size, becomes a leaf.
                    if (items < domainPath.size()) {
                        contentHandler.startElement("", "tree-node", "tree-node", attr);
                    } else {
                        contentHandler.startElement("", "tree-leaf", "tree-leaf", attr);
                        String count = Integer
                                .toString(WebReportingAccessor.getDomainTree().getDescendantHostCount(domainPathComponentId));
                        // The leaf's text is the descendant host count of the final domain, for
                        // example "12".
                        contentHandler.characters(count.toCharArray(), 0, count.length());
                        contentHandler.endElement("", "tree-leaf", "tree-leaf");
                    }
                }
                // Closes the nodes opened above. For a path of 3 domains, 2 tree-nodes were
                // opened, and the loop runs for items 2 and 1 before reaching 0. An empty path
                // leaves items at 0, so nothing is closed.
                while (--items > 0) {
                    contentHandler.endElement("", "tree-node", "tree-node");
                }

            } catch (SAXException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
