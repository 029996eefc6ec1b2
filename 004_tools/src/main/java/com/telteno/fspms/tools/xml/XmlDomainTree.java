/*
 * Loads an XML domain-tree description into a DOM Document once, at construction, and exposes it
 * to subclasses through getDocument. Its entity resolver serves the domainTree DTD from a resource
 * in this package. Every other external entity is answered with empty content.
 */
package com.telteno.fspms.tools.xml;

import com.telteno.common.util.xml.DomFacade;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDomainTree {

    private static final EntityResolver DTD_RESOLVER = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // Any system id ending in /domainTree.dtd maps to the packaged copy, whatever host or
            // path comes before it.
            if (systemId.endsWith("/domainTree.dtd")) {
                return new InputSource(getClass().getResource("domainTree.dtd").toString());
            } else {
                // other external entities are not fetched
                return new InputSource(new StringReader(""));
            }
        }
    };

    private final Document document;

    public static EntityResolver getDtdResolver() {
        return DTD_RESOLVER;
    }

    public XmlDomainTree(URL xmlUrl) throws IOException, SAXException {
        this.document = DomFacade.loadXmlFile(xmlUrl, true, getDtdResolver());
    }

    public Document getDocument() {
        return document;
    }

}
