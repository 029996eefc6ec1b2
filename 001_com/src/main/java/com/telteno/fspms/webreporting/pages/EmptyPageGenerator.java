package com.telteno.fspms.webreporting.pages;

import java.io.Serializable;

import javax.xml.XMLConstants;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Generator for selected pages that have no output of their own.
 */
public class EmptyPageGenerator extends FspmwrAbstractGenerator {

    @Override
    public Serializable getKey() {
        // EmptyPageGenerator output depends only on the page parameter, which this fixed key does
        // not cover.
        return "0"; // Always the same, return any fixed string
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generate() throws SAXException {
        contentHandler.startDocument();
        contentHandler.startPrefixMapping("xml", XMLConstants.XML_NS_URI);
        // The element name comes straight from the "page" parameter, defaulting to "page", so it
        // must be a valid XML name.
        String pageName = parameters.getParameter("page", "page");
        contentHandler.startElement("", pageName, pageName, new AttributesImpl());
        contentHandler.endElement("", pageName, pageName);
        contentHandler.endPrefixMapping("xml");
        contentHandler.endDocument();
    }
}
