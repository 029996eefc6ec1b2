/*
 * Cocoon generator that emits an "about" document stamped with the current date and listing
 * version strings for the application, the Java runtime, Cocoon and Jetty. generate opens the
 * document and the root element, then about writes four about-node elements, each holding one
 * about-leaf named "version". The startNode and endNode helpers must be called in matched pairs,
 * because endNode simply closes the most recent about-node. Leaf text is written inside CDATA
 * sections through the lexical handler.
 */
package com.telteno.fspmwr.pages;

import com.telteno.common.lang.ClassUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cocoon.Constants;
import org.apache.cocoon.ProcessingException;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class AboutGenerator extends FspmwrAbstractGenerator {

    public void generate() throws SAXException, ProcessingException {
        contentHandler.startDocument();
        contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");

        AttributesImpl attributes = new AttributesImpl();
        // Local time in the JVM default time zone, pattern year-month-day hour:minute:second on a
        // 24-hour clock.
        attributes.addAttribute("", "date", "date", "CDATA", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        contentHandler.startElement("", "about", "about", attributes);

        about();

        contentHandler.endElement("", "about", "about");

        contentHandler.endPrefixMapping("xml");
        contentHandler.endDocument();
    }

    private void about() throws SAXException {

        // Version
        startNode("fspmwr");
        // The version is taken from this class via FscVersion and placed into the "fullVersion"
        // resource message.
        addLeaf("version", ResourceUtils.getResourceString("fullVersion", new Object[] { FscVersion.versionOf(ClassUtils.thisClass()) }));
        endNode();

        // JRE
        startNode("jre");
        // Joins two system properties as "<runtime name> build <runtime version>"; a missing
        // property is appended as the text "null".
        addLeaf("version", new StringBuilder(64).
            append(System.getProperty("java.runtime.name")).append(" build ").append(System.getProperty("java.runtime.version")).toString());
        endNode();

        // Cocoon
        startNode("cocoon");
        addLeaf("version", Constants.COMPLETE_NAME);
        endNode();
        
        // Jetty
        startNode("jetty");
        addLeaf("version", getJettyVersion());
        endNode();

    }

    private String getJettyVersion() {
        try {
            // Loading the servlet class by name means that a missing Jetty jar surfaces as the
            // ClassNotFoundException caught below. The version comes from the
            // Implementation-Version of that class's package.
            return ResourceUtils.getResourceString("jettyVersion", new Object[] { Class.forName("org.eclipse.jetty.servlet.DefaultServlet").getPackage().getImplementationVersion() });
        } catch (ClassNotFoundException ex) {
        }
        // Reached only when the Jetty class cannot be found.
        return ResourceUtils.getResourceString("unknownJettyVersion");
    }

    private void startNode(String name) throws SAXException {
        startNode(name, null);
    }

    private void startNode(String name, AttributesImpl attributes) throws SAXException {
        if (null == attributes) {
            attributes = new AttributesImpl();
        }
        // The name attribute is added to whatever AttributesImpl is passed, so a caller-supplied
        // instance is modified.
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
