/*
 * Produces an XML "about" document with version details for the application, the Java runtime,
 * Cocoon and Jetty. generate() opens a root element stamped with the current date, and about()
 * writes one about-node per component, each holding an about-leaf named "version". The private
 * helpers write these elements to the SAX content handler and wrap leaf text in CDATA through the
 * lexical handler. Each startNode call must be paired with endNode to keep the nesting balanced.
 */
package com.telteno.fspms.webreporting.pages;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.DateUtils;
import com.telteno.commons.java.util.version.FscVersion;

import java.time.Instant;

import javax.xml.XMLConstants;

import org.apache.cocoon.Constants;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class AboutGenerator extends FspmwrAbstractGenerator {

    @Override
    public void generate() throws SAXException {
        contentHandler.startDocument();
        contentHandler.startPrefixMapping("xml", XMLConstants.XML_NS_URI);

        AttributesImpl attributes = new AttributesImpl();
        // The date attribute formats the current instant with DateUtils.yearToSecondsFormatter, so
        // each page shows when it was produced.
        attributes.addAttribute("", "date", "date", "CDATA", DateUtils.yearToSecondsFormatter.format(Instant.now()));
        contentHandler.startElement("", "about", "about", attributes);
        about();
        contentHandler.endElement("", "about", "about");

        contentHandler.endPrefixMapping("xml");
        contentHandler.endDocument();
    }

    private void about() throws SAXException {

        startNode("fspmwr");
        // The application version comes from FscVersion for this class and is formatted through
        // the "fullVersion" resource string.
        addLeaf("version", ResourceUtils.getResourceString("fullVersion",
                new Object[] { FscVersion.versionOf(ClassExtensionsKt.thisClass()) }));
        endNode();

        startNode("jre");
        addLeaf(
                "version",
                new StringBuilder(64).append(System.getProperty("java.runtime.name")).append(" build ")
                        .append(System.getProperty("java.runtime.version")).toString());
        endNode();

        startNode("cocoon");
        addLeaf("version", Constants.COMPLETE_NAME);
        endNode();

        startNode("jetty");
        addLeaf("version", getJettyVersion());
        endNode();
    }

    private String getJettyVersion() {
        try {
            // Jetty is detected by loading its DefaultServlet class by name. Its package's
            // implementation version is null when the jar manifest does not declare one.
            return ResourceUtils.getResourceString("jettyVersion",
                    new Object[] { Class.forName("org.eclipse.jetty.servlet.DefaultServlet").getPackage().getImplementationVersion() });
        } catch (ClassNotFoundException ex) {
            // Without Jetty on the classpath, the page shows the "unknownJettyVersion" resource
            // text instead of failing.
            return ResourceUtils.getResourceString("unknownJettyVersion");
        }
    }

    private void startNode(String name) throws SAXException {
        startNode(name, null);
    }

    private void startNode(String name, AttributesImpl attributes) throws SAXException {
        if (null == attributes) {
            attributes = new AttributesImpl();
        }
        // The name attribute is appended to any AttributesImpl the caller passes, so that object
        // is modified.
        attributes.addAttribute("", "name", "name", "CDATA", name);

        contentHandler.startElement("", "about-node", "about-node", attributes);
    }

    private void endNode() throws SAXException {
        contentHandler.endElement("", "about-node", "about-node");
    }

    private void addLeaf(String name, String value) throws SAXException {
        addLeaf(name, value, null);
    }

    private void addLeaf(String name, String value, AttributesImpl attributes) throws SAXException {

        if (null == attributes) {
            attributes = new AttributesImpl();
        }
        attributes.addAttribute("", "name", "name", "CDATA", name);

        contentHandler.startElement("", "about-leaf", "about-leaf", attributes);

        // A null value produces an empty about-leaf with no CDATA section.
        if (null != value) {
            lexicalHandler.startCDATA();
            contentHandler.characters(value.toCharArray(), 0, value.length());
            lexicalHandler.endCDATA();
        }

        contentHandler.endElement("", "about-leaf", "about-leaf");
    }
}
