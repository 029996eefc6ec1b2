/*
 * Generator that writes the chain of domains from the root down to the requested domain as nested
 * tree-node elements. The last domain on the path becomes a tree-leaf whose text is its descendant
 * host count. The domain id comes from the base class, which falls back to the root domain when
 * the requested id is unknown.
 */
package com.telteno.fspmwr.pages;

import com.telteno.fspms.api.domain.CoreDomainProperty;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspmwr.WebReportingContext;

import java.io.IOException;
import java.util.List;

import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.caching.CacheableProcessingComponent;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Generates the path from the root domain to the selected domain as nested tree nodes.
 */
public class DomainPathGenerator extends FspmwrAbstractGenerator implements CacheableProcessingComponent {

    public void generate() throws IOException, SAXException, ProcessingException {
        contentHandler.startDocument();
        contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");
        contentHandler.startElement("", "tree", "tree", new AttributesImpl());

        queryTreePath(getDomainId());

        contentHandler.endElement("", "tree", "tree");
        contentHandler.endPrefixMapping("xml");
        contentHandler.endDocument();
    }

    private void queryTreePath(long domainId) throws SAXException {
        // Only the display-name property is loaded. The code treats the last element of the list
        // as the requested domain.
        List<Domain> domainPath = WebReportingContext.getDomainTree().getDomainPath(domainId, CoreDomainProperty.DISPLAY_NAME.getOids());

        AttributesImpl attr = new AttributesImpl();
        int items = 0;
        for (Domain domainPathComponent : domainPath) {
            items += 1;
            long domainPathComponentId = domainPathComponent.getId();
            
            // One attributes object is reused for every element, so it is cleared first to keep
            // the previous label and info from piling up.
            attr.clear();
            addAttribute(attr, "label", domainPathComponent.toString());
            addAttribute(attr, "info", Long.toString(domainPathComponentId));
            // Each element except the last opens a tree-node that stays open, so every later
            // element nests inside it.
            if (items < domainPath.size()) { // not last

                contentHandler.startElement("", "tree-node", "tree-node", attr);
            } else {
                contentHandler.startElement("", "tree-leaf", "tree-leaf", attr);
                String count = Integer.toString(WebReportingContext.getDomainTree().getDescendantHostCount(domainPathComponentId));
                contentHandler.characters(count.toCharArray(), 0, count.length());
                contentHandler.endElement("", "tree-leaf", "tree-leaf");
            }
        }
        // Closes the items minus one nodes left open. For a path of 3 the loop runs at 2 and 1,
        // giving two end tags; an empty path closes none.
        while (--items > 0) {
            contentHandler.endElement("", "tree-node", "tree-node");
        }
    }

}
