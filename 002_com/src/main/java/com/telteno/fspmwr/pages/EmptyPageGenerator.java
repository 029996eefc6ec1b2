/*
 * Generator that writes a document holding a single empty element named by the "page" sitemap
 * parameter, with "page" as the default name.
 */
package com.telteno.fspmwr.pages;

import java.io.Serializable;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class EmptyPageGenerator extends FspmwrAbstractGenerator {

    /**
     * A constant key means every request shares one cache key, whatever page name it asks for.
     */
    public Serializable getKey() {
        return "0";
    }

    /**
     * Generates an empty element named by the <code>page</code> parameter.
     */
    public void generate() throws SAXException {
        contentHandler.startDocument();
        contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");

        // The parameter value is used unchanged as the element name.
        String pageName = parameters.getParameter("page", "page");
        contentHandler.startElement("", pageName, pageName, new AttributesImpl());

        contentHandler.endElement("", pageName, pageName);
        contentHandler.endPrefixMapping("xml");
        contentHandler.endDocument();
    }


}
