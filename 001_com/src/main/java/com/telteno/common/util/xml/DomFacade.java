/*
 * Loads XML documents into DOM from files, URLs and class resources, and walks child elements and
 * attributes. All loading goes through createSimpleDocumentBuilder, so every document gets the
 * same whitespace, comment and error handling; getResourceAsDocument finds the resource relative
 * to whichever class called it.
 */
package com.telteno.common.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Loading XML documents into DOM and reading elements. Validating builders check the document
 * against its DTD and fail on any error; non-validating builders do not load external DTDs.
 */
public final class DomFacade {

    /**
     * RETAIN_CLASS_REFERENCE is required for StackFrame.getDeclaringClass in
     * getResourceAsDocument, which otherwise throws UnsupportedOperationException.
     */
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * Rethrowing ends parsing at the first error or fatal error, validity errors included;
     * warnings are ignored.
     */
    private static final ErrorHandler STRICT_ERROR_HANDLER = new ErrorHandler() {
        @Override
        public void warning(SAXParseException exception) {
        }

        @Override
        public void error(SAXParseException exception) throws SAXException {
            throw exception;
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }
    };

    private DomFacade() {
    }

    /**
     * Each call makes a new factory and builder, so callers never share a DocumentBuilder, which
     * is not thread-safe. Ignoring element content whitespace only takes effect in validating
     * mode, where the DTD says which elements hold only elements.
     */
    public static DocumentBuilder createSimpleDocumentBuilder(boolean validating) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validating);
        factory.setNamespaceAware(false);
        factory.setIgnoringElementContentWhitespace(true);
        factory.setIgnoringComments(true);
        try {
            if (!validating) {
                // This feature is known to Xerces-based parsers such as the JDK's own; a parser
                // without it throws ParserConfigurationException, reported as
                // IllegalStateException.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(STRICT_ERROR_HANDLER);
            return builder;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("Cannot create an XML parser", e);
        }
    }

    public static Document loadXmlFile(File file, boolean validating) throws IOException, SAXException {
        return createSimpleDocumentBuilder(validating).parse(file);
    }

    /**
     * @param entityResolver resolves the DTD and other external entities
     */
    public static Document loadXmlFile(URL url, boolean validating, EntityResolver entityResolver)
            throws IOException, SAXException {
        DocumentBuilder builder = createSimpleDocumentBuilder(validating);
        // The resolver can supply the DTD and other external entities from elsewhere, such as the
        // classpath.
        builder.setEntityResolver(entityResolver);
        try (InputStream in = url.openStream()) {
            InputSource source = new InputSource(in);
            // The system id lets relative DTD and entity references resolve against the document's
            // URL.
            source.setSystemId(url.toExternalForm());
            return builder.parse(source);
        }
    }

    /**
     * Parses the resource next to the calling class, without validation.
     */
    public static Document getResourceAsDocument(String name) {
        // The first frame whose class is not DomFacade is the caller, so the name resolves as in
        // Class.getResource: relative to the caller's package unless it starts with "/".
        Class<?> owner = STACK_WALKER.walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> c != DomFacade.class)
                .findFirst()
                .orElseThrow(IllegalStateException::new));
        URL url = owner.getResource(name);
        if (url == null) {
            throw new IllegalArgumentException("Resource '" + name + "' of " + owner.getName() + " is not found");
        }
        try (InputStream in = url.openStream()) {
            // The URL as system id resolves relative references; an XML error becomes
            // IllegalArgumentException and a read error UncheckedIOException, so callers handle no
            // checked exceptions.
            return createSimpleDocumentBuilder(false).parse(in, url.toExternalForm());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + url, e);
        } catch (SAXException e) {
            throw new IllegalArgumentException("Invalid XML in " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * The child elements, in document order.
     */
    public static List<Element> getChildren(Element parent) {
        List<Element> children = new ArrayList<>();
        // Walks the siblings directly, skipping text, comment and other non-element nodes.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    public static List<Element> getChildrenByName(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Element child : getChildren(parent)) {
            if (child.getTagName().equals(name)) {
                children.add(child);
            }
        }
        return children;
    }

    /**
     * The first child element with the name, or null.
     */
    public static Element getChildByName(Element parent, String name) {
        for (Element child : getChildren(parent)) {
            if (child.getTagName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    public static boolean isAttrPresent(Element element, String name) {
        // getAttributeNode tells a missing attribute from an empty one; getAttribute returns ""
        // for both.
        return element.getAttributeNode(name) != null;
    }

    /**
     * The value of the attribute, or null when the element has no such attribute.
     */
    public static String getAttrValue(Element element, String name) {
        return isAttrPresent(element, name) ? element.getAttribute(name) : null;
    }
}
